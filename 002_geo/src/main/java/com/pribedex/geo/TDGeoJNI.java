package com.pribedex.geo;

/**
 * The GDAL/OGR calls of TDGeoImport and TDGeoExport, done natively by the library geojni
 * (002_geo/src/main/c/geojni.c). The library holds the GDAL objects itself, one of each at a time: the driver, the
 * data source, the layer, its feature definition, the current field definition, the current feature and the
 * spatial reference. The boolean results say whether the object was found or made.
 */
public class TDGeoJNI {

	/** The database's maximum row size in bytes, set by the programs once connected. */
	static int MAX_ROW_SIZE;

	static native boolean intJNI();

	static native void OGRRegisterAll();

	/** Sets the encoding GDAL uses for attribute text (SHAPE_ENCODING), e.g. "UTF-8". */
	static native void CPLSetConfigOption(String encoding);

	// ---------------------------------------------------------------- import

	static native boolean OGRSFDriverRegistrar_Open(String dataSourceName, boolean update);

	static native int GetOGRDataSource_GetLayerCount();

	static native boolean poDS_GetLayer(int index);

	static native boolean poDS_GetLayerByName(String layerName);

	static native boolean poLayer_GetLayerDefn();

	static native String poLayer_GetLayerDefn_GetName();

	static native String GetOGRLayer_GetGeometryColumn();

	static native String OGRFeatureDefn_GetName();

	static native int OGRFeatureDefn_GetFieldCount();

	/** The layer's geometry type, 2.5D flag dropped: 100 no geometry, 1 point, ... */
	static native int OGRFeatureDefn_GetGeomType();

	static native boolean OGRFeatureDefn_GetFieldDefn(int index);

	static native String OGRFieldDefn_GetNameRef();

	/** The current field's column type: INTEGER, FLOAT, VARCHAR(n), DATE, TIME, TIMESTAMP(0) or VARBYTE(n). */
	static native String OGRFieldDefn_GetSQLColTypeFromOGRFieldDefn();

	/**
	 * Reads the next feature of the current layer into row: field i at row[i] as Integer, Double, String or byte[]
	 * (null when unset), and, when row has a slot after the fields, the geometry there as WKB (wkb) or WKT, null
	 * when missing. isValid[0] is false when the geometry could not be given.
	 *
	 * @return false at the end of the layer
	 */
	static native boolean ReadNextFeature(Object[] row, boolean[] isValid, boolean wkb);

	static native void GeoLayerImportHelper_CloseDataSource();

	// ---------------------------------------------------------------- export

	static native boolean OGRSFDriverRegistrar_GetRegistrar_GetDriverByName(String driverName);

	/** @param options a creation option such as "VERSION=n", or null */
	static native boolean poDriver_CreateDataSource(String dataSourceName, String options);

	/**
	 * @param coordinateSystem NAD83, NAD27, WGS84, WGS72 or EPSG:n
	 * @param geomType 100 none, 0 unknown, 1 to 7, or -1 to -7 for the 2.5D forms
	 */
	static native boolean poDS_CreateLayer(String layerName, String coordinateSystem, int geomType);

	static native void poDS_CreateField(String fieldName, int ogrFieldType, int width, int precision);

	static native boolean OGRFeature_CrtFeature();

	/** The poFeature_SetField forms set the field named fieldName when it is not null, else field index. */
	static native void poFeature_SetField(String fieldName, int index, int value);

	static native void poFeature_SetField(String fieldName, int index, double value);

	static native void poFeature_SetField(String fieldName, int index, String value);

	static native void poFeature_SetField(String fieldName, int index, int length, byte[] value);

	static native void poFeature_SetField(String fieldName, int index, int year, int month, int day, int hour,
			int minute, int second, int timeZoneFlag);

	/** Sets the geometry from WKT; null makes an empty geometry of the type. */
	static native void poFeature_SetGeometry(int geomType, String wkt);

	static native void poFeature_SetGeometry(int geomType, byte[] wkb, int length);

	static native boolean poLayer_CreateFeature();

	static native void OGRFeature_DestroyFeature();

	static native void OGRDataSource_DestroyDataSource();

	/** The name of the coordinate system of the named layer, or null. */
	static native String OGRSpatialReference_GetAttrValue(String layerName);

	/** The TIGER/Line version of the data source; -1 as GDAL does not report it (nor write TIGER files). */
	static native int OGRDataSource_GetVersion();
}
