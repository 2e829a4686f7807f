/*
 * Checks two rules the programs build on: how UserSetting parses its NAME=VALUE pairs, and how
 * TabDef reads a table's columns from the database's metadata.
 */
package com.pribedex.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of UserSetting and TabDef that the import and export rest on. */
public class GeoRulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void userSettingUpperCasesNamesAndKeepsValuesAsGiven() {
		Map<String, String> expected = new LinkedHashMap<String, String>();
		expected.put("SELECT", "sel_col");
		expected.put("ROADS", "NAME, ID");
		// The name " " keeps its space, since nothing is trimmed.
		expected.put(" ", "_");
		assertEquals(expected, new UserSetting("select=sel_col;roads=NAME, ID; =_").getmap());
		// "" splits into one empty piece with no '=', so nothing is added.
		assertTrue(new UserSetting("").getmap().isEmpty());
	}

	@Test
	public void tabDefMapsTheColumnsAndPutsTheGeometryLast() throws Exception {
		System.setProperty("dbstub.dir", tmp.getRoot().getPath());
		Class.forName("com.pribedex.jdbc.TeraDriver");
		// DATABASE=demo makes demo the default, so mixed is created there and TabDef finds it
		// under "demo".
		try (Connection c = DriverManager.getConnection("jdbc:teradata://localhost/DATABASE=demo", "u", "p")) {
			c.createStatement().executeUpdate("CREATE MULTISET TABLE mixed (A INTEGER, G ST_GEOMETRY, B VARCHAR(20),"
					+ " C FLOAT, D DATE, E TIMESTAMP(0), F VARBYTE(10)) NO PRIMARY INDEX;");
			TabDef def = new TabDef(c.getMetaData(), "demo", "mixed", false);
			assertEquals(7, def.numFields);
			assertTrue(def.hasGeometryFld);
			assertEquals(7, def.GeometryFldID);
			// Names are indexed from 1, with slot 0 null; the geometry column G moves to the last
			// slot, 7, while the other columns keep their order.
			assertEquals(Arrays.asList(null, "A", "B", "C", "D", "E", "F", "G"), Arrays.asList(def.vecColNames));
			// Only slots 0 to 6 are compared, so the geometry slot is not checked.
			assertArrayEquals(new int[] { 0, 0, 4, 2, 9, 11, 8 }, Arrays.copyOf(def.vecOFTTypes, 7));
			assertEquals(20, def.vecFieldLens[2]);
			// Six terms, one for each of the non-geometry columns A to F.
			assertEquals(4 + 22 + 8 + 4 + 10 + 12, def.rowSize);

			try {
				new TabDef(c.getMetaData(), "demo", "missing", false);
				// AssertionError is not an SQLException, so it escapes the catch and fails the
				// test.
				throw new AssertionError("a missing table gave a definition");
			} catch (SQLException expectedError) {
			}
		}
	}
}
