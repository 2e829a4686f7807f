package com.pribedex.jdbc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ByteOrderValues;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;
import org.locationtech.jts.io.WKTWriter;

/**
 * Stand-in (stubs/, see stubs/README.md): the database's geometry functions on H2, with JTS. SqlRequest rewrites
 * NEW ST_Geometry(v[, srid]), col.ST_AsBinary() and col.ST_AsText() into calls of these, which TeraConnection
 * registers as H2 functions. ST_GEOMETRY columns are H2 GEOMETRY columns.
 */
public final class GeoFunctions {

	static final String[] ALIASES = { "NEW_ST_GEOMETRY FOR 'com.pribedex.jdbc.GeoFunctions.newGeometry'",
			"ST_ASBINARY FOR 'com.pribedex.jdbc.GeoFunctions.asBinary'",
			"ST_ASTEXT FOR 'com.pribedex.jdbc.GeoFunctions.asText'" };

	private GeoFunctions() {
	}

	/** A geometry from WKB or WKT; H2 hands a VARBYTE, BLOB, VARCHAR or CLOB argument over as bytes. */
	public static Geometry newGeometry(byte[] value) throws SQLException {
		return newGeometry(value, 0);
	}

	public static Geometry newGeometry(byte[] value, int srid) throws SQLException {
		if (value == null) {
			return null;
		}
		try {
			// WKB starts with its byte order, 0 or 1; WKT with a letter.
			Geometry geometry = value.length > 0 && value[0] <= 1 ? new WKBReader().read(value)
					: new WKTReader().read(new String(value, StandardCharsets.UTF_8));
			geometry.setSRID(srid);
			return geometry;
		} catch (ParseException e) {
			throw new SQLException("Not a geometry: " + e.getMessage(), "22023", e);
		}
	}

	/** Little-endian WKB, with ISO type numbers (1001 to 1007) for geometries with Z. */
	public static byte[] asBinary(Geometry geometry) {
		if (geometry == null) {
			return null;
		}
		byte[] wkb = new WKBWriter(dimension(geometry), ByteOrderValues.LITTLE_ENDIAN).write(geometry);
		// JTS marks Z with the high bit of the type (EWKB).
		ByteBuffer type = ByteBuffer.wrap(wkb).order(ByteOrder.LITTLE_ENDIAN);
		if (type.getInt(1) < 0) {
			type.putInt(1, (type.getInt(1) & 0xFFFF) + 1000);
		}
		return wkb;
	}

	public static String asText(Geometry geometry) {
		return geometry == null ? null : new WKTWriter(dimension(geometry)).write(geometry);
	}

	private static int dimension(Geometry geometry) {
		Coordinate c = geometry.getCoordinate();
		return c != null && !Double.isNaN(c.getZ()) ? 3 : 2;
	}
}
