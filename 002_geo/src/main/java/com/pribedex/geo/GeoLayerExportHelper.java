package com.pribedex.geo;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Sets up connection to OGR data source for export to file formats 
 * and writes row data on current feature
 * @ingroup GeoExport
 *
 */
// ******************************************************************************************       	        
// GeoLayerExportHelper - Calls the JNI C++ wrapper C functions to export                 
// Geospatial layers                                                                      
// ****************************************************************************************** 
public  class  GeoLayerExportHelper                                
{ 
  //Instance variables
  boolean                        poDriver_;
  /**
   * These flags only record whether the matching TDGeoJNI step succeeded, because the objects
   * themselves are held on the native side. Each later step checks the flag set by the step before
   * it: CrtLayer and OGRCrtFeature need poDS_, CrtFields needs poLayer_, and SetFeatureFlds needs
   * poFeatureDefn_.
   */
  boolean                        poDS_;
  boolean                        poLayer_;
  boolean                        poFeatureDefn_;

  static String                         lclDataSourceName = null;
  /**
   * This field is static, so constructing another helper replaces the driver name that every
   * instance sees.
   */
  static String                         DriverName = null;
  /**
   * Holds the values of one row, filled by readRowData. The non-geometry columns come first in
   * column order, then the geometry entries. SetFeatureFlds reads the list back using the same
   * layout.
   */
  ArrayList<Object>             rowData = new ArrayList<Object>();

  // --------------------------------------------------------------------------------- 
  /**
   * Conxtructor to create an OGR driver for the named file format 
   * @param driverName    : file format name (ESRI, MAPINFO, etc)
   */
  public GeoLayerExportHelper( String driverName) throws IOException  
  {                                                                     
    DriverName = driverName;
    // A null driverName fails here with a NullPointerException rather than an IOException.
    if (DriverName.equals(""))
        throw new IOException("Cannot get driver: "
      + "No file format is sepecified.");  

    // Register all formats
    TDGeoJNI.OGRRegisterAll();
    // Retrieves a pointer to the driver with the provided name.
    poDriver_ = TDGeoJNI.OGRSFDriverRegistrar_GetRegistrar_GetDriverByName(DriverName);
    if (! poDriver_)
    {
      throw new IOException("OGRSFDriverRegistrar::failed for format '"
         + DriverName+ "'");                                   
    }         
  }                                                                     
  // ------------------------------------------------------------------------   
  /**
   * Create a data source and open it on specified path
   * @param dataSourceName  : full path to the output file
   * @param dataSrcOptions  : options to be passed to OGRSFDriver::CreateDataSource
   */
  void CrtDataSource( String dataSourceName, String dataSrcOptions)
    throws IOException
  {                                                                     
    if (dataSourceName.equals(""))
      throw new IOException("Cannot open or create data source: "
         + "No data source name set."); 

      // An existing data source is opened first (the import side passes false for the same flag).
      // A new one is created with dataSrcOptions only when that open fails.
      poDS_ = TDGeoJNI.OGRSFDriverRegistrar_Open(dataSourceName,true);
    if (! poDS_)
    {
      poDS_ = TDGeoJNI.poDriver_CreateDataSource(dataSourceName,dataSrcOptions); 
    }
    if (! poDS_)
    { 
      throw new IOException(
           "OGRCreateDataSource::Create failed for data source '"
           + dataSourceName+ "'");                                   
    }                                                               

  } 
  // ------------------------------------------------------------------------   
  /**
   * Create a new layer on a data source
   * @param       layerName       : name to be given layer in new file
   * @param       layerOptions    : options to be passed to OGRSFDriver_CreateLayer
   * @param esriType: the geometry type of the ESRI layer to be created
   * @param def: the definition of some fields of this layer 
   * @param overwriteSameLayer    : true - reuses an existing layer of the same name
                        false - always creates a new layer
   * @return whether a new layer was created
   */
  boolean CrtLayer( String layerName, String layerOptions, int esriType, TabDef def, boolean overwriteSameLayer)
    throws IOException  
  {

    boolean createLayer = true;
    if (layerName.equals(""))
      throw new IOException("Cannot create layer: "
        + "No layer name set.");

    if (! poDS_)
      throw new IOException("Cannot create layer: "
         + "Must set data source first.");

    // Reuse the existing layer of the same name if there is one
    if (overwriteSameLayer && 
      TDGeoJNI.poDS_GetLayerByName(layerName))
    {
      // The existing layer is used as it is, so no geometry type is chosen and the method returns
      // false.
      poLayer_ = true;
      createLayer = false;
    }

    if (createLayer)
    {
	  // Outside ESRI the type is 0 when the table has a geometry column and 100 when it has none.
	  // ESRI always takes the caller's esriType.
	  int geomType = (def.hasGeometryFld)?0:100;
	  if (TDGeoExport.outFileFormat == TDGeoExport.FileFormat.ESRI)
		  geomType = esriType;
      poLayer_ = TDGeoJNI.poDS_CreateLayer( layerName, layerOptions, geomType);
    }

    if (! poLayer_)
    {
      // Test 3 expects the failure text in its output before the exception propagates.
      if ((TDGeoExport.TestMode) && (TDGeoExport.TestNumber == 3)) {
        if (TDGeoExport.OutFile != null) {                          
          TDGeoExport.OutFile.write("Export Failure.\n");
        } else {                                            
          System.out.println("Export Failure.");              
        }                                                   
      }
      throw new IOException("CrtLayer failed for "
         + layerName);
    }   

    return createLayer;
  }
  // ------------------------------------------------------------------  
  /**
   * Create a new defn on Name:Value pairs
   * @param  def  : table definition
   */
  void CrtFields(TabDef def) throws IOException  
  {

    if (! poLayer_)
     throw new IOException("Cannot create field:: "
         + "Must create layer first.");

    // Columns are numbered from 1 to numFields to match the TabDef vectors. The geometry column
    // gets no attribute field because it is written through SetGeometry.
    for (int iCol = 1; iCol < def.numFields + 1; iCol++)                  
    {     
      if (def.GeometryFldID != iCol)  
      {          
        // Create a feature definition on this layer
        TDGeoJNI.poDS_CreateField(
            def.vecOFTNames[iCol],def.vecOFTTypes[iCol], 
  		    def.vecFieldLens[iCol],def.vecFieldPrecision[iCol]);
      }                                                       
    }
  }       
  // ------------------------------------------------------------------  
  /**
   * Create a new OGR feature
   * @param  layerName  : data source name = file name
   */
  void OGRCrtFeature(String layerName) throws IOException  
  {

    if (layerName.equals(""))
      throw new IOException("Cannot create feature: "
        + "No layer name set.");

    if (! poDS_)
      throw new IOException("Cannot create feature: "
         + "Must set data source first.");

    // Create a feature object
    poFeatureDefn_ = TDGeoJNI.OGRFeature_CrtFeature();
    if (! poFeatureDefn_)
      throw new IOException("Create feature failed for "
         + layerName);                        
  }        
  // ------------------------------------------------------------------  
  /**
   * Delete a feature 
   * @param  layerName  : data source name = file name
   */
  void OGRDestroyFeature(String layerName) throws IOException  
  {

    if (! poFeatureDefn_)
      throw new IOException("Cannot destroy feature: "
         + "feature doesn't exist.");

      TDGeoJNI.OGRFeature_DestroyFeature();
  }          
  // ------------------------------------------------------------------   
  /**
   * Delete the data source 
   */
  void DestroyDataSource() throws IOException  
  {

    if (! poDS_)
      throw new IOException("Cannot destroy data source: "
      + "Must create it first.");

      TDGeoJNI.OGRDataSource_DestroyDataSource();
  }        
  // ------------------------------------------------------------------  
  /**
   * Set new values to the feature fields
   * @param def         : table definitoin
   * @return bHasGeomData: whether the feature has geometry data or not
   */
  boolean SetFeatureFlds(TabDef def) 
    throws IOException, java.sql.SQLException
  {

    boolean bHasGeomData = false;
    if (! poFeatureDefn_)
      throw new IOException("Cannot set field layer: "
          + "Must create feature first.");

    // The index iCol-1 assumes every column before iCol has a slot in rowData. readRowData adds no
    // slot for the geometry column or for unsupported types, so those are expected after the
    // attribute columns.
    for (int iCol = 1; iCol < def.numFields + 1; iCol++)
    {
      if (def.GeometryFldID != iCol) 
      {                                  
        String thisName = null;
        // A name is passed only for KML; for other formats thisName stays null.
        if ( def.isKML ) thisName = def.vecColNames[iCol];
        switch (def.vecOFTTypes[iCol])
        { 
          // readRowData stores getInt results, which JDBC returns as 0 for SQL NULL, so this
          // unboxing never meets null.
          case TabDef.OFT_INTEGER:
            // Set the field with a value. Note that JDK automatically
            // boxes int into Object and vice versa. So this statement
            // does work
            if (((Integer)rowData.get(iCol-1)) == 0) 
            {
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, 0);
            } 
            else 
            {
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, 
                  (Integer)rowData.get(iCol-1));
            }
            break;
          // As with integers, getDouble returns 0 for SQL NULL, so this entry is never null.
          case TabDef.OFT_REAL:
            // This statement works, because the JDK automatically
            // extracts the double value out of Object
            if (((Double)rowData.get(iCol-1)) == 0) 
            {
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, 0);
            } 
            else 
            {
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, 
                  (Double)rowData.get(iCol-1));
            }
            break;
          case TabDef.OFT_STRING:
            if (rowData.get(iCol-1) == null)
            {// the value is null
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, "");
            } 
            else 
            {           
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, 
                  (String)rowData.get(iCol-1));
            }
            break;
          case TabDef.OFT_BINARY:
            // A null array leaves the field unset.
            byte[] thisByteValue = ((byte[])rowData.get(iCol-1));
            if (thisByteValue != null)
              TDGeoJNI.poFeature_SetField(thisName, iCol-1, thisByteValue.length, thisByteValue);
            break;
          case TabDef.OFT_DATE:
            if (rowData.get(iCol-1) == null)
            {// 0000-01-01
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  0, 1, 1, 0, 0, 0, 0);
            } 
            else 
            {
              Date dtValue = (Date)rowData.get(iCol-1);
              Calendar dValue = Calendar.getInstance();
              dValue.setTime(dtValue);
              // Calendar.MONTH is zero-based, so March (2) is sent as 3. The fields are read in
              // the JVM default time zone.
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  
                  dValue.get(Calendar.YEAR),
                  dValue.get(Calendar.MONTH)+1,
                  dValue.get(Calendar.DATE),
                  0,0,0,0);
            }
            break;
          case TabDef.OFT_TIME:
            if (rowData.get(iCol-1) == null)
            {// all zero
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  0, 0, 0, 0, 0, 0, 0);
            } 
            else 
            {
              Time tValue = (Time)rowData.get(iCol-1);
              Calendar tTime = Calendar.getInstance();
              tTime.setTime(tValue);
              // Only the time of day is kept. The date part is fixed to 1970-01-01.
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  
                  1970,1,1,
                  tTime.get(Calendar.HOUR_OF_DAY), 
                  tTime.get(Calendar.MINUTE),
                  tTime.get(Calendar.SECOND),0);
            }
            break;
          case TabDef.OFT_DATETIME:
            if (rowData.get(iCol-1) == null)
            {// all zero
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  0, 0, 0, 0, 0, 0, 0);
            } 
            else 
            {
              Timestamp tsValue = (Timestamp)rowData.get(iCol-1);
              Calendar tsTime = Calendar.getInstance();
              tsTime.setTime(tsValue);
              // Milliseconds and nanoseconds are not sent, because the last argument is always 0.
              TDGeoJNI.poFeature_SetField(thisName, iCol-1,  
                tsTime.get(Calendar.YEAR),
                tsTime.get(Calendar.MONTH)+1,
                tsTime.get(Calendar.DATE),
                tsTime.get(Calendar.HOUR_OF_DAY), 
                tsTime.get(Calendar.MINUTE),
                tsTime.get(Calendar.SECOND),0);
            }
            break;
          default:     // Unsupported objects
            break;
        }                                                   
      } 
    }

    // Set the geometry of the feature
    if (def.hasGeometryFld && rowData.size() > def.numFields - 1)
    {
      // Any entry past the attributes counts as geometry data, even a type with no shape.
      bHasGeomData = true;

      // numFields includes the geometry column, so the attributes fill numFields-1 slots. With
      // numFields 5, a size of 5 means a type alone, 6 means type plus WKT, and 7 means type, WKB
      // bytes and length.
      if (rowData.size() == def.numFields) // geometry type only, no geometry data
        TDGeoJNI.poFeature_SetGeometry((Integer)rowData.get(rowData.size() - 1), null);
      else if (rowData.size() == def.numFields + 1)// WKT feature
        TDGeoJNI.poFeature_SetGeometry((Integer)rowData.get(rowData.size() - 2),
            (String)rowData.get(rowData.size() - 1));
      else if (rowData.size() == def.numFields + 2)// WKB feature
        TDGeoJNI.poFeature_SetGeometry((Integer)rowData.get(rowData.size() - 3),
            (byte[])rowData.get(rowData.size() - 2), (Integer)rowData.get(rowData.size() - 1));
    }

    return bHasGeomData;

  }
  // ----------------------------------------------------------------------------  
  /**
   * Read one row of data from the open table (resultset)
   * @param  def               : table definitoin
   * @param  geom_type         : geometry type of the layer
   * @param  resultSet         : The resultset to read from
   * @param  bBinary           : Binary read
   * @param  bReadBlob         : use ResultSet.getBLOB
   * @return bSameGeometryType : Whether the geometry type of the current
   *                        feature is the same as the layer 
   */
  public boolean readRowData(TabDef def, int geom_type, ResultSet resultSet,
    boolean bBinary,  boolean bReadBlob)
    throws IOException, java.sql.SQLException
  { 

    boolean bSameGeometryType = true;

    // The list is cleared for each row, so SetFeatureFlds must run before the next readRowData.
    rowData.clear();


    // An unsupported type adds nothing here, which shifts every later slot in rowData.
    for (int jCol = 1; jCol < def.numFields + 1; jCol++)
    {
      if (def.GeometryFldID != jCol) 
      {
        switch (def.vecOFTTypes[jCol]) 
        {
          case TabDef.OFT_INTEGER:
            rowData.add(Integer.valueOf(resultSet.getInt(jCol)));
            break;
          case TabDef.OFT_REAL:
            rowData.add(Double.valueOf(resultSet.getDouble(jCol)));
            break;
          case TabDef.OFT_STRING:
            rowData.add(resultSet.getString(jCol));
            break;
          case TabDef.OFT_DATE:
            rowData.add(resultSet.getDate(jCol));
            break;
          case TabDef.OFT_TIME:
            rowData.add(resultSet.getTime(jCol));
            break;
          case TabDef.OFT_DATETIME:
            rowData.add(resultSet.getTimestamp(jCol));
            break;
          case TabDef.OFT_BINARY:
            rowData.add(resultSet.getBytes(jCol));
            break;
          default:  // Unsupported objects
            break;
        }
      }          
    }

    if (def.hasGeometryFld) 
    {
      int geomType = 0; // unknown

      if (bBinary) 
      {
        byte[] thisGeom = null;
        InputStream geomBlob = null;
        if (! bReadBlob) 
        {
          thisGeom = resultSet.getBytes(def.GeometryFldID);
        } 
        else 
        {
          Blob geomBlobLoc = resultSet.getBlob(def.GeometryFldID);
          if (geomBlobLoc != null) 
          {
            geomBlob = geomBlobLoc.getBinaryStream();
            thisGeom = new byte[(int)geomBlobLoc.length()];
          }
          if (geomBlob != null)
          {
            // read may return fewer bytes than asked for, so the array is filled in as many reads as it takes
            geomBlob.readNBytes(thisGeom, 0, thisGeom.length);
            geomBlob.close();
          } 
          else 
          {
            thisGeom = null;
          }
        }                       
        // A type-only entry is added only for MapInfo, only on the last row, only while no
        // geometry data has been seen, and only when that row has no geometry of its own. This
        // lets SetFeatureFlds pass the layer type with null data.
        boolean bSendNull = ((!TDGeoExport.hasGeomData) 
            && (TDGeoExport.outFileFormat == TDGeoExport.FileFormat.MAPINFO));
            if (bSendNull && (!resultSet.isLast())) bSendNull = false;

            if (thisGeom != null)
            {
              // getWKBType needs at least five bytes: the byte-order flag and the 32-bit type.
              int wkbDataType = getWKBType(thisGeom);
              // check if the geometry type returned is valid (2D or negated 2.5D types).
              if (wkbDataType >= -7 && wkbDataType <= 7) 
              {
                // Each WKB geometry adds three entries (type, bytes, length), matching the
                // numFields+2 case in SetFeatureFlds.
                rowData.add(Integer.valueOf(wkbDataType));
                rowData.add(thisGeom);
                rowData.add(thisGeom.length);
                // The row has its geometry, so no type-only entry follows.
                bSendNull = false;
                // A negated 2.5D type differs from its 2D layer type, so -3 against a layer of 3
                // counts as a mismatch.
                if (geom_type != wkbDataType) bSameGeometryType = false; 
              } 
              else 
              {
                // Any other code, such as 2001, is counted in numNull and adds no geometry entry.
                TDGeoExport.numNull++;
              }
            }
            else 
            {
              TDGeoExport.numNull++;
            }                       

            if (bSendNull)
              rowData.add(Integer.valueOf(geom_type));              
      }
      else  // not BINARY
      {
        Clob geomClob = resultSet.getClob(def.GeometryFldID);
        if (geomClob != null)
        {
          // The whole CLOB is read. getSubString is 1-based, and the length is cast to int.
          String wktValue = geomClob.getSubString(1,(int)geomClob.length());
          // Determine Geometry Type
          if (wktValue.startsWith("GEOMETRYCOLLECTION"))
            geomType = 7;
          else if (wktValue.startsWith("MULTIPOLYGON"))
            geomType = 6;
          else if (wktValue.startsWith("MULTILINESTRING"))
            geomType = 5;
          else if (wktValue.startsWith("MULTIPOINT"))
            geomType = 4;
          else if (wktValue.startsWith("POLYGON"))
            geomType = 3;
          else if (wktValue.startsWith("LINESTRING"))
            geomType = 2;
          else if (wktValue.startsWith("POINT"))
            geomType = 1;

          // An unrecognised prefix leaves the type at 0. Matching is case-sensitive and needs the
          // keyword at position 0, so leading blanks also give 0.
          rowData.add(Integer.valueOf(geomType));
          rowData.add(wktValue);

          if (geom_type != geomType) bSameGeometryType = false; 
        }
        else 
        {

          // This follows the same MapInfo last-row rule as the binary path: a type-only entry with
          // no WKT.
          if (resultSet.isLast() && (!TDGeoExport.hasGeomData) 
              && (TDGeoExport.outFileFormat == TDGeoExport.FileFormat.MAPINFO))
            rowData.add(Integer.valueOf(geom_type));              

          TDGeoExport.numNull++;
        }
      }
    }
    return bSameGeometryType;
  }         
  /**
   * Returns WKB type for the data passed in <code>wkb</code> array. 
   * 2.5D types (1001-1007) are returned negated (-1 to -7).
   *
   * @param  wkb array that contains only WKB encoded geometry.
   * @return    WKB type for the data passed in <code>wkb</code> array. 
   */
  private static int getWKBType(byte[] wkb) {
    int type = 0;
    int offset = 0;

    // Byte 0 of WKB is the byte-order flag: 0 means big-endian (XDR) and 1 means little-endian
    // (NDR).
    boolean bBigEndian = (wkb[0] == 0);

    if(bBigEndian){
      // The most significant byte comes first, e.g. 00 00 00 03 gives 3.
      for(int i = 1; i < 5; i++){
        type += ((wkb[i] & 0xff) << ((4 - i) * 8));
      }
    }
    else{
      // This skips the flag. The next four bytes are the type in little-endian order, e.g. 03 00
      // 00 00 gives 3.
      offset += 1;
      type = ((wkb[offset+0] & 0xff) << 0)
          |  ((wkb[offset+1] & 0xff) << 8)
          |  ((wkb[offset+2] & 0xff) << 16)
          |  ((wkb[offset+3] & 0xff) << 24);
    }
    // For example, 1003 becomes -3, which passes the -7..7 check in readRowData.
    if ((type >= 1001) && (type <= 1007))
      type = -(type - 1000);
    return type;
  }
  //-------------------------------------------------------------------------------------
  public boolean CreateFeature()
  {
	  return TDGeoJNI.poLayer_CreateFeature();
  }
  public int GetOGRDataSource_GetLayerCount()
  { 
    return TDGeoJNI.GetOGRDataSource_GetLayerCount(); 
  }
  public int getVersion(TDGeoExport.FileFormat format)
  {
	  // Only TIGER reports a version; every other format gets -1.
	  if (format != TDGeoExport.FileFormat.TIGER)
		  return -1;
	  return TDGeoJNI.OGRDataSource_GetVersion(); 
  }
  
  public boolean GetOGRLayer() 
  { 
    return poLayer_; 
  }
  public String GetCoordinateSystem(String param)
  {
	  return TDGeoJNI.OGRSpatialReference_GetAttrValue(param);
  }
  public String GetOGRLayer_GetGeometryColumn()
  { 
    return TDGeoJNI.GetOGRLayer_GetGeometryColumn(); 
  }
  public boolean GetOGRFeatureDefn() 
  { 
    return poFeatureDefn_; 
  }
  public void CloseDataSource()
  { 
    // This closes through the import helper's native entry point, which the import class also
    // calls.
    TDGeoJNI.GeoLayerImportHelper_CloseDataSource(); 
  }
}
