/*
 * Runs TDGeoImport and TDGeoExport end to end in child JVMs against a database kept in a temporary
 * folder, then checks what they printed, what the tables hold and what the exported files read
 * back as. Each test starts from a fresh folder, so no test sees another's tables. The child
 * processes and this JVM open the same folder through the dbstub.dir property, which lets the test
 * query what a child wrote.
 */
package com.pribedex.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TDGeoImport and TDGeoExport run as users run them, each in a JVM of its own (their main ends in System.exit),
 * on the stand-in database. Exported files are read back through the import side of TDGeoJNI.
 */
public class GeoProgramsTest {

	/**
	 * TemporaryFolder gives each test a new root and deletes it afterwards, so the db folder and
	 * the input files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Shared by run, which passes it to the child JVM, and by connect, which opens it here.
	 */
	private File db;
	private File places;

	@BeforeClass
	public static void loadGeojni() {
		// readBack calls TDGeoJNI in this JVM, so the native library must load once before any
		// test; run passes the same java.library.path on to the child JVMs.
		System.loadLibrary("geojni");
	}

	@Before
	public void writeGeoJson() throws Exception {
		db = tmp.newFolder("db");
		places = tmp.newFile("places.geojson");
		// Three features: Alpha has a point, Beta a polygon and Gamma a null geometry, which gives
		// the expected "null geometry: 1". The field name select is what
		// stopsAtAnInvalidFieldNameWithoutAMapping rejects.
		Files.write(places.toPath(), ("{ \"type\": \"FeatureCollection\", \"name\": \"places\", \"features\": [\n"
				+ feature("{ \"num\": 1, \"name\": \"Alpha\", \"area\": 12.5, \"founded\": \"2001-02-03\", \"select\": \"x\" }",
						"{ \"type\": \"Point\", \"coordinates\": [ -81.5, 41.25 ] }") + ",\n"
				+ feature("{ \"num\": 2, \"name\": \"Beta\", \"area\": 7.25, \"founded\": \"1999-12-31\", \"select\": \"y\" }",
						"{ \"type\": \"Polygon\", \"coordinates\": [ [ [0,0], [1,0], [1,1], [0,1], [0,0] ] ] }") + ",\n"
				+ feature("{ \"num\": 3, \"name\": \"Gamma\", \"area\": 1.5, \"founded\": \"2020-06-30\", \"select\": \"z\" }", "null")
				+ "] }").getBytes(StandardCharsets.UTF_8));
	}

	private static String feature(String properties, String geometry) {
		return "{ \"type\": \"Feature\", \"properties\": " + properties + ", \"geometry\": " + geometry + " }";
	}

	/** Runs a program in a new JVM with the test's class path, checks its exit status and returns what it printed. */
	private String run(int status, String program, String... args) throws Exception {
		// Uses the java binary and class path of this JVM, then the program's class and the logon
		// localhost/geo,pw; the test's own arguments follow.
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Ddbstub.dir=" + db.getPath(),
				"-cp", System.getProperty("java.class.path"), "com.pribedex.geo." + program,
				"-l", "localhost/geo,pw"));
		command.addAll(Arrays.asList(args));
		// Standard error is merged so stack traces land in the output. All output is read before
		// waitFor, so the child cannot stall on a full pipe.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the assertion message, so a wrong exit status shows what the program
		// printed.
		assertEquals(output, status, process.waitFor());
		return output;
	}

	private Connection connect() throws Exception {
		// Must be set before the connection opens, so the driver in this JVM finds the folder the
		// child wrote.
		System.setProperty("dbstub.dir", db.getPath());
		Class.forName("com.pribedex.jdbc.TeraDriver");
		return DriverManager.getConnection("jdbc:teradata://localhost/", "geo", "pw");
	}

	/** The features of an exported file: their attribute values, as the import side reads them, and geometry. */
	private static List<List<Object>> readBack(String file, String layer, String... fields) throws Exception {
		GeoLayerImportHelper helper = new GeoLayerImportHelper();
		helper.SetDataSourceName(file);
		helper.SetLayerName(layer);
		// index[f] ends up holding the layer position of fields[f]; a requested name that is not
		// in the layer keeps position 0.
		int[] index = new int[fields.length];
		for (int i = 0; i < TDGeoJNI.OGRFeatureDefn_GetFieldCount(); i++) {
			TDGeoJNI.OGRFeatureDefn_GetFieldDefn(i);
			int f = Arrays.asList(fields).indexOf(TDGeoJNI.OGRFieldDefn_GetNameRef());
			if (f >= 0) {
				index[f] = i;
			}
		}
		List<List<Object>> features = new ArrayList<List<Object>>();
		// One slot per field plus a last slot, which readBack takes as the geometry (WKT text, or
		// null when the feature has none).
		Object[] row = new Object[TDGeoJNI.OGRFeatureDefn_GetFieldCount() + 1];
		// ReadNextFeature refills the same row for each feature and returns false when none is
		// left.
		while (TDGeoJNI.ReadNextFeature(row, new boolean[1], false)) {
			List<Object> values = new ArrayList<Object>();
			for (int i : index) {
				values.add(row[i]);
			}
			values.add(row[row.length - 1]);
			features.add(values);
		}
		// Closes the data source so the next readBack starts from a new one.
		helper.CloseDataSource();
		return features;
	}

	@Test
	public void importsAFileAndExportsItsTableToEachFormat() throws Exception {
		// -k SELECT=CHOICE renames the invalid field SELECT to the column CHOICE.
		String out = run(0, "TDGeoImport", "-f", places.getPath(), "-k", "SELECT=CHOICE");
		assertTrue(out, out.contains("Importing layer places to table PLACES... (total: 3, null geometry: 1)"));
		try (Connection c = connect()) {
			// ST_AsText returns WKT; Gamma's null geometry becomes the string "null" when
			// concatenated.
			ResultSet rs = c.createStatement().executeQuery(
					"SELECT NUM, NAME, AREA, FOUNDED, CHOICE, GEOM.ST_AsText() FROM geo.places ORDER BY NUM");
			List<String> rows = new ArrayList<String>();
			while (rs.next()) {
				rows.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getDouble(3) + " " + rs.getDate(4) + " "
						+ rs.getString(5) + " " + rs.getString(6));
			}
			// The database's WKT separates points with ", ", while the exported files read back as
			// "0 0,1 0", as the next assertions expect.
			assertEquals(Arrays.asList("1 Alpha 12.5 2001-02-03 x POINT (-81.5 41.25)",
					"2 Beta 7.25 1999-12-31 y POLYGON ((0 0, 1 0, 1 1, 0 1, 0 0))", "3 Gamma 1.5 2020-06-30 z null"),
					rows);
		}

		String mif = tmp.getRoot() + "/mif";
		out = run(0, "TDGeoExport", "-t", "places", "-f", "MapInfo File", "-o", mif);
		assertTrue(out, out.contains("(total: 3, null geometry: 1)"));
		assertEquals(Arrays.asList(Arrays.asList(1, "Alpha", 12.5, "2001-02-03", "x", "POINT (-81.5 41.25)"),
				Arrays.asList(2, "Beta", 7.25, "1999-12-31", "y", "POLYGON ((0 0,1 0,1 1,0 1,0 0))"),
				Arrays.asList(3, "Gamma", 1.5, "2020-06-30", "z", null)),
				readBack(mif, "places", "NUM", "NAME", "AREA", "FOUNDED", "CHOICE"));

		String kml = tmp.getRoot() + "/kml";
		// -n Places names the file, so the KML layer is read from Places.kml; its Name field holds
		// the feature names.
		out = run(0, "TDGeoExport", "-t", "places", "-f", "KML", "-o", kml, "-n", "Places");
		assertTrue(out, out.contains("(total: 3, null geometry: 1)"));
		List<List<Object>> features = readBack(kml + "/Places.kml", "Places", "Name", "NUM", "AREA", "CHOICE");
		assertEquals(Arrays.asList("Alpha", 1, 12.5, "x", "POINT (-81.5 41.25)"), features.get(0));
		assertEquals(Arrays.asList("Gamma", 3, 1.5, "z", null), features.get(2));

		// A point shapefile takes the points only; the polygon is left out with ONLY.
		String shp = tmp.getRoot() + "/shp";
		// Beta's polygon does not match the point type and is counted as the single mismatch;
		// Gamma, with no geometry, is still exported.
		out = run(0, "TDGeoExport", "-t", "PLACES", "-s", "geo", "-f", "ESRI Shapefile", "point", "ONLY", "-o", shp);
		assertTrue(out, out.contains("Rows not exported due to shape type mismatch: 1"));
		features = readBack(shp, "places", "NUM", "NAME", "CHOICE");
		assertEquals(2, features.size());
		assertEquals(Arrays.asList(1, "Alpha", "x", "POINT (-81.5 41.25)"), features.get(0));
		assertEquals(Arrays.asList(3, "Gamma", "z", null), features.get(1));
	}

	@Test
	public void handsFullStagingTablesToTheFastLoadThread() throws Exception {
		StringBuilder json = new StringBuilder("{ \"type\": \"FeatureCollection\", \"name\": \"many\", \"features\": [");
		// Forty points with v = 1 to 40, so SUM(V) is 40 * 41 / 2 = 820.
		for (int i = 1; i <= 40; i++) {
			json.append(i > 1 ? "," : "").append(feature("{ \"v\": " + i + " }",
					"{ \"type\": \"Point\", \"coordinates\": [ " + i + ", " + i + " ] }"));
		}
		File many = tmp.newFile("many.geojson");
		Files.write(many.toPath(), json.append("] }").toString().getBytes(StandardCharsets.UTF_8));

		String out = run(0, "TDGeoImport", "-f", many.getPath(), "-BSIZE", "200");
		// The log must show the setStatement hand-off to oneFLoad and all 40 of 40 rows loaded.
		assertTrue(out, out.contains("Step 1 (setStatement)") && out.contains("(40/40)"));
		try (Connection c = connect()) {
			ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*), SUM(V) FROM many");
			rs.next();
			assertArrayEquals(new int[] { 40, 820 }, new int[] { rs.getInt(1), rs.getInt(2) });
		}
	}

	@Test
	public void stopsAtAnInvalidFieldNameWithoutAMapping() throws Exception {
		// Without -k the field SELECT has no mapping, so validation fails and the program exits
		// with status 1.
		String out = run(1, "TDGeoImport", "-f", places.getPath());
		assertTrue(out, out.contains("Field name: SELECT is invalid"));
		assertTrue(out, out.contains("Validation errors previously reported must be corrected"));
		assertFalse(out, out.contains("Importing layer"));
		try (Connection c = connect()) {
			// getColumns finding no column shows the table places was never created; lower-case
			// names match because the driver's metadata upper-cases them.
			assertFalse(c.getMetaData().getColumns(null, "geo", "places", null).next());
		}
	}

	@Test
	public void exportsTheGeometryOfASingleRowToMapInfo() throws Exception {
		File one = tmp.newFile("one.geojson");
		Files.write(one.toPath(), ("{ \"type\": \"FeatureCollection\", \"name\": \"one\", \"features\": ["
				+ feature("{ \"v\": 1 }", "{ \"type\": \"Point\", \"coordinates\": [ 2, 3 ] }") + "] }")
						.getBytes(StandardCharsets.UTF_8));
		run(0, "TDGeoImport", "-f", one.getPath());
		String mif = tmp.getRoot() + "/one";
		run(0, "TDGeoExport", "-t", "one", "-f", "MapInfo File", "-o", mif);
		// One feature: V is 1 and the point (2, 3) comes back as WKT.
		assertEquals(Arrays.asList(Arrays.asList(1, "POINT (2 3)")), readBack(mif, "one", "V"));
	}
}
