package com.pribedex.geo;

/**
 * OGR constants of TDGeoExport.
 */
public class OGRCONST {

	/**
	 * The shape types that "-f "ESRI Shapefile" type" takes, with their geometry types in ShapeTypes: 1 point to 6
	 * multipolygon as in WKB, negative for the 2.5D forms (as readRowData compares them).
	 */
	static final String[] ShapeNames = { "Point", "LineString", "Polygon", "MultiPoint", "MultiLineString",
			"MultiPolygon", "Point25D", "LineString25D", "Polygon25D", "MultiPoint25D", "MultiLineString25D",
			"MultiPolygon25D" };

	static final int[] ShapeTypes = { 1, 2, 3, 4, 5, 6, -1, -2, -3, -4, -5, -6 };

	/** The TIGER/Line versions, indexed by the version a TIGER data source reports. */
	static final String[] TigerVersionNames = { "TIGER_1990_Precensus", "TIGER_1990", "TIGER_1992", "TIGER_1994",
			"TIGER_1995", "TIGER_1997", "TIGER_1998", "TIGER_1999", "TIGER_2000_Redistricting", "TIGER_2000_Census",
			"TIGER_UA2000", "TIGER_2002", "TIGER_2003", "TIGER_2004", "TIGER_Unknown" };
}
