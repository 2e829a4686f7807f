package com.pribedex.geo;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The definition of a table to export, from the database's metadata: its columns as OGR fields, in 1-based
 * arrays, with the ST_GEOMETRY column, if any, placed last (GeometryFldID == numFields), as the export query and
 * readRowData expect. Columns of other types that OGR has no field type for are left out.
 */
public class TabDef {

	/** OGR field types, as SetFeatureFlds switches on them. */
	static final int OFT_INTEGER = 0, OFT_REAL = 2, OFT_STRING = 4, OFT_BINARY = 8, OFT_DATE = 9, OFT_TIME = 10,
			OFT_DATETIME = 11;

	String TableName;
	boolean isKML;
	int numFields;
	String[] vecColNames;
	String[] vecOFTNames;
	int[] vecOFTTypes;
	int[] vecFieldLens;
	int[] vecFieldPrecision;
	boolean hasGeometryFld;
	/** The geometry column's number, numFields; 0 when there is none. */
	int GeometryFldID;
	/** The bytes that a row's other columns take. */
	int rowSize;

	TabDef(DatabaseMetaData dbmd, String database, String table, boolean isKML) throws SQLException {
		this.TableName = table;
		this.isKML = isKML;
		List<Object[]> fields = new ArrayList<Object[]>();
		String geometry = null;
		ResultSet rs = dbmd.getColumns(null, database, table, null);
		while (rs.next()) {
			String name = rs.getString("COLUMN_NAME");
			if ("ST_GEOMETRY".equalsIgnoreCase(rs.getString("TYPE_NAME"))) {
				geometry = geometry == null ? name : geometry;
				continue;
			}
			int size = rs.getInt("COLUMN_SIZE");
			int type = oftType(rs.getInt("DATA_TYPE"));
			if (type >= 0) {
				// Only text and binary fields take the column's width; OGR picks the others'.
				int width = type == OFT_STRING || type == OFT_BINARY ? size : 0;
				fields.add(new Object[] { name, type, width, type == OFT_REAL ? rs.getInt("DECIMAL_DIGITS") : 0 });
				rowSize += bytes(type, size);
			}
		}
		rs.close();
		if (fields.isEmpty() && geometry == null) {
			throw new SQLException("Table " + database + "." + table + " was not found");
		}

		hasGeometryFld = geometry != null;
		numFields = fields.size() + (hasGeometryFld ? 1 : 0);
		vecColNames = new String[numFields + 1];
		vecOFTNames = new String[numFields + 1];
		vecOFTTypes = new int[numFields + 1];
		vecFieldLens = new int[numFields + 1];
		vecFieldPrecision = new int[numFields + 1];
		for (int i = 1; i <= fields.size(); i++) {
			Object[] field = fields.get(i - 1);
			vecColNames[i] = vecOFTNames[i] = (String) field[0];
			vecOFTTypes[i] = (Integer) field[1];
			vecFieldLens[i] = (Integer) field[2];
			vecFieldPrecision[i] = (Integer) field[3];
		}
		if (hasGeometryFld) {
			GeometryFldID = numFields;
			vecColNames[numFields] = vecOFTNames[numFields] = geometry;
			vecOFTTypes[numFields] = -1;
		}
	}

	/** The OGR field type of a JDBC type, -1 for none. */
	private static int oftType(int jdbcType) {
		switch (jdbcType) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BOOLEAN:
		case Types.BIT:
			return OFT_INTEGER;
		case Types.BIGINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.DECIMAL:
		case Types.NUMERIC:
			return OFT_REAL;
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.CLOB:
			return OFT_STRING;
		case Types.BINARY:
		case Types.VARBINARY:
		case Types.LONGVARBINARY:
		case Types.BLOB:
			return OFT_BINARY;
		case Types.DATE:
			return OFT_DATE;
		case Types.TIME:
			return OFT_TIME;
		case Types.TIMESTAMP:
			return OFT_DATETIME;
		default:
			return -1;
		}
	}

	private static int bytes(int oftType, int size) {
		switch (oftType) {
		case OFT_INTEGER:
		case OFT_DATE:
			return 4;
		case OFT_REAL:
			return 8;
		case OFT_TIME:
			return 6;
		case OFT_DATETIME:
			return 10;
		default:
			return size + 2;
		}
	}

	/** Prints each column with its OGR field type, width and precision (TDGeoExport -v). */
	void showTableDef() {
		System.out.println("Table " + TableName + ": " + numFields + " columns");
		for (int i = 1; i <= numFields; i++) {
			if (i == GeometryFldID) {
				System.out.println("  " + i + " " + vecColNames[i] + " -> geometry");
			} else {
				System.out.println("  " + i + " " + vecColNames[i] + " -> OGR field " + vecOFTNames[i] + ", type "
						+ vecOFTTypes[i] + ", width " + vecFieldLens[i] + ", precision " + vecFieldPrecision[i]);
			}
		}
	}
}
