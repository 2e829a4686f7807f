package com.pribedex.geo;

//****************************
//****************************
//***** LayerDef Class
//****************************
//****************************
//This class encapsulates layer definition information
// - table/view represented by layer, user defined primary index, etc.
public class LayerDef {

	//layer definition information
	private String geomTypeName;
	private String DatabaseName;
	private String UnMappedLayerName;
	private String MappedLayerName;
	private int    numFields;
	private String vecColNames[];
	private String vecColTypeNames[];
	private String userDefinedPI;
	private boolean hasUserDefinedPI;
	private boolean hasGeomColumn;
	private int authSRID;
		
	private int geomSizeForFLoad;//if this drops below zero, it is set to 1, and validGeomSizeForFLoad is set to false
	private boolean validGeomSizeForFLoad;
	
	LayerDef(String dbName, String unMappedLyrName, String mappedLyrName, 
		     int _numFields, boolean _hasUserDefinedPI, boolean _hasGeomColumn, int _authSRID ) {
		geomTypeName = "ST_GEOMETRY";
		numFields = 0;
		geomSizeForFLoad = 0;
		hasUserDefinedPI = false; 
		hasGeomColumn = false;
		authSRID = -1;
		validGeomSizeForFLoad = true;		

		DatabaseName = dbName;
		UnMappedLayerName = unMappedLyrName;
		MappedLayerName = mappedLyrName;
		numFields = _numFields; 
		if (TDGeoImport.TestMode) {
			geomSizeForFLoad = TDGeoImport.MAX_GEOM_VARBYTE_SIZE;
		}
		else {
			geomSizeForFLoad = 64000;
		}
		hasUserDefinedPI = _hasUserDefinedPI; 
		hasGeomColumn = _hasGeomColumn;
		if (hasGeomColumn) {
			// The geometry column takes the extra last slot, and the insert lists below rely on it
			// being last.
			numFields++;
		}
		authSRID = _authSRID;
		
		vecColNames = new String[numFields]; 
		vecColTypeNames = new String[numFields];
	}

	public void addColumn(int colNum, String name, String type,
			  boolean isGeomTypeCol)  {
		// colNum must be below getNumColumns(), which counts the geometry slot.
		vecColNames[colNum] = name;
		vecColTypeNames[colNum] = type;
		// The geometry column itself is never charged against the geometry budget.
		if (!isGeomTypeCol)
			updateGeomSizeForFLoad(type);
	}
	
	public boolean setUserDefinedPI( String piColName) {
		// The name is stored only if the layer was built with a user defined PI.
		if (!hasUserDefinedPI) {
			return false;
		}
		userDefinedPI = piColName;
		return true;
	}
	
	public String getUnMappedLayerName() {
		return UnMappedLayerName;
	}
	
	public String getMappedLayerName() {
		return MappedLayerName;
	}
	
	public String getDatabaseName() {
		return DatabaseName;
	}
	
	public int getNumColumns() {
		return numFields;
	}
	
	public String getColumnName( int colNum ) {
		return vecColNames[ colNum ];
	}
	
	public String getColumnTypeName( int colNum ) {
		return vecColTypeNames[ colNum ];
	}
	
	public int getGeomSizeForFLoad() {
		return geomSizeForFLoad;
	}
	
	public boolean hasUserDefinedPI() {
		return hasUserDefinedPI;
	}
	
	public boolean hasGeomColumn() {
		return hasGeomColumn;
	}
	
	public boolean isValidGeomSizeForFLoad() {
		return validGeomSizeForFLoad;
	}
	
	
	//make DDL columns and types field (no primary indexes yet!)
	public String getColsAndTypesString() {
		String colsAndTypesString = "(";
		for (int i = 0; i < vecColNames.length; i++ ) {
			if (i > 0) {
				colsAndTypesString += ",";
			}
			colsAndTypesString += " " + vecColNames[ i ] + " " + vecColTypeNames[ i ];
		}
		colsAndTypesString += ")";
		return colsAndTypesString;
	}
	
	//make DDL columns and types field for temp tables
	public String getTempColsAndTypesString(boolean isBlobTemp) {
		String colsAndTypesString = "(";
		for (int i = 0; i < vecColNames.length; i++ ) {
			if (i > 0) {
				colsAndTypesString += ",";
			}
			// The geometry column is found by an exact, case-sensitive match of its type name.
			if (vecColTypeNames[ i ].equals( geomTypeName ) && isBlobTemp) {
				colsAndTypesString +=  " " + vecColNames[ i ] + " BLOB(" + 16000000 + ")";
			}
			else if (vecColTypeNames[ i ].equals( geomTypeName ) && !isBlobTemp) {
				colsAndTypesString += " " + vecColNames[ i ] + " VARBYTE(" + geomSizeForFLoad + ")";
			}
			else {
				colsAndTypesString += " " + vecColNames[ i ] + " " + vecColTypeNames[ i ];
			}
		}
		colsAndTypesString += ")";
		return colsAndTypesString;
	}
	
	//get column names for prepared insert (as a single string field, columns separated by ", ")
	public String getColNamesForPrepInsert() {
		String colNamesForInsert = "";
		int endIndex = vecColNames.length - 1;
		// All but the last column are added here; the last is added after the loop.
		for (int i = 0; i < endIndex; i++ ) {
			if (i > 0) {
				colNamesForInsert += ", ";
			}
			colNamesForInsert += vecColNames[ i ];
		}
		//last column (geom column if present)
		if (hasGeomColumn) {
			// An SRID of 0 or more is passed to the constructor, and -1 means no SRID.
			if (authSRID >=0) {
				colNamesForInsert += (", NEW ST_Geometry(" + vecColNames[ vecColNames.length-1] + "," + authSRID + ")");
			}
			else {
				colNamesForInsert += (", NEW ST_Geometry(" + vecColNames[ vecColNames.length-1] + ")");
			}
		}
		else {
			colNamesForInsert += (", " + vecColNames[ vecColNames.length-1]);
		}
		return colNamesForInsert;
	}
	
	//get column question marks (to be used as place holders in
	//a PreparedStatement for inserts)
	public String getEmptyColNamesForPrepInsert() {
		String emptyColNamesForInsert = "";
		int endIndex = vecColNames.length;
		for (int i = 0; i < endIndex; i++ ) {
			// There is one placeholder per column, the geometry column included, matching
			// getColNamesForPrepInsert.
			emptyColNamesForInsert += "?";
			if (i < (endIndex - 1)) {
				emptyColNamesForInsert += ",";
			}
		}
		return emptyColNamesForInsert;
	}
	
	//returns null if no user defined PI, and returns string "PRIMARY INDEX (colName)" if exists
	public String getUserDefinedPIString() {
		if (!hasUserDefinedPI) {
			return null;
		}
		return ("PRIMARY INDEX (" + userDefinedPI + ")");
	}
	
	//reduce the space left for the geometry by the size (in bytes) of a non-geometry column type
	private void updateGeomSizeForFLoad(String type) {
		int newSize = 0;

		int startParenIndex = type.indexOf("(");
		if (startParenIndex >= 0 ) {
			int endParenIndex = type.indexOf(")");
			try {
				// A size like "10,2" fails to parse and keeps the default.
				newSize = Integer.valueOf(type.substring(startParenIndex+1, endParenIndex));
				String typeStr = type.substring(0,startParenIndex);
				if (typeStr.compareToIgnoreCase("VARCHAR")==0) {
					// A VARCHAR or VARBYTE value carries a 2-byte length, so VARCHAR(50) takes 52
					// bytes off.
					newSize = newSize + 2;
				}
				else if (typeStr.compareToIgnoreCase("VARBYTE")==0) {
					newSize = newSize + 2;
				}
			}
			catch (NumberFormatException nfe) {
				//size could not be parsed; keep the default
			}
		}
		else {
			if (type.compareToIgnoreCase("INTEGER")==0) {
				newSize = 4;
			}
			else if (type.compareToIgnoreCase("FLOAT")==0) {
				newSize = 8;
			}
		}
		
		
		// Budget example: from 64000, INTEGER and VARCHAR(100) leave 64000 - 4 - 102 = 63894 bytes
		// for the geometry.
		geomSizeForFLoad = geomSizeForFLoad - newSize;

		// The size is floored at 1 so the VARBYTE DDL stays positive, and the layer is marked as
		// not fitting.
		if (geomSizeForFLoad < 0) {
			geomSizeForFLoad = 1;
			validGeomSizeForFLoad = false;
		}
	}
	
}
