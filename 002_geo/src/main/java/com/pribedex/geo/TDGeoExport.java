/*
 * Exports one database table or view into a geospatial file layer through a native export helper.
 * main loads the native library and then runs GrabParameters, initJNI, makeConnection and
 * Processtable in that order, recording a stage so that a failure can be reported with a matching
 * message. GrabParameters fills the static fields from the command line, and makeConnection opens
 * the shared connection and statement and sets the maximum row size and the language mode.
 * Processtable reads those fields to build one or two SELECT statements and writes each fetched
 * row as a feature.
 */
package com.pribedex.geo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TDGeoExport
{
  /**
   * Set by -v. It turns on the mapping dump, the SQL echo and the progress lines in Processtable.
   */
  static public boolean ENABLE_LOG_INFO = false;
  /**
   * Passed unchanged to CrtLayer when the layer is created.
   */
  static public boolean APPEND_MODE = true;
  static public long JVM_TOTAL_MEM = 0;
  /**
   * Chooses how the geometry column is selected: ST_AsBinary when true, ST_AsText when false.
   */
  static public boolean wkbmode = true;
  /**
   * When true and a geometry column is in binary mode, rows are fetched in two passes split by the
   * size of their binary geometry.
   */
  static public boolean dualmode = true;//default is true, set with flag -dualmode
  /**
   * Set by makeConnection from dbc.dbcinfo. It lowers the cap on the varbyte cast size in
   * Processtable.
   */
  static public boolean bisJapanese = false;

  static DatabaseMetaData dbsMetaData = null;

  /**
   * Raw -l value. GrabParameters splits it into the host, user and password fields below.
   */
  static public String LogonString = "";
  static public String LogonDBName = "";
  static public String LogonUSRName = "";
  static public String LogonPASSWD = "";
  /**
   * Qualifies the table in every query. It is upper-cased on input and defaults to the logon user
   * name.
   */
  static public String DatabaseName = "";
  static public String TableName = "";
  /**
   * Kept as typed (trimmed) and also passed to the export helper's constructor, so its spelling
   * must be one the helper accepts.
   */
  static public String FileFormatName = "";
  static public String LayerName = "";
  static public String outputDir = "";
  static public String outputFileKML = "";
  static public String CoordinateSystem = "";
  /**
   * Test mode skips the overwrite prompt. TestNumber 3 reports the layer's coordinate system and 8
   * stops after reporting the TIGER version.
   */
  static public boolean TestMode = false;
  static public int TestNumber = -1;
  static public String OutputFileName = "";
  /**
   * Opened only when both -test and -testOut are given. Test reports go here when it is non-null
   * and to standard output otherwise.
   */
  static public FileWriter OutFile = null;
  /**
   * Holds "VERSION=<code>" for TIGER and stays null for other formats. It is passed to
   * CrtDataSource.
   */
  static public String Version = null;
  /**
   * After the second pass it holds the SetFeatureFlds result of the last exported row, or whether
   * the first pass exported anything when the second pass returns no rows.
   */
  static public boolean hasGeomData = false;

  static enum FileFormat {
    ESRI,
    TIGER,
    MAPINFO,
    KML
  };

  static public FileFormat outFileFormat;
  /**
   * Numeric shape code taken from OGRCONST.ShapeTypes at the same index as the matched ShapeNames
   * entry. It stays 0 unless ESRI is chosen.
   */
  static public int ShapeType = 0;
  static public String ShapeTypeName = "";
  /**
   * Set by the optional ONLY token after the ESRI shape type. Rows that readRowData rejects are
   * then counted in shapesSkipped instead of being written.
   */
  static public boolean ExportOnlyOneShapeType = false;
  /**
   * Reset at the start of Processtable and incremented once per feature written, across both
   * passes.
   */
  static public int totalRow = 0;
  static public int numNull = 0;
  static public int shapesSkipped = 0;

  /**
   * The statement and connection are opened in makeConnection and reused by Processtable. main
   * closes them in its finally block.
   */
  static ResultSet rs = null;
  static TabDef curTabDef = null;
  static Connection con= null;
  static Statement stmt= null;
  static Clob dbClob = null;
  static Blob dbBlob = null;
  static String tempLOBtbl = "tdgeo_temp_lob";
  static long startTime = 0;

  static String charSet=null;
  static boolean bCharSet=false;
  static public String LogMech = "";
  static public String LogData = "";
  static public boolean useLogMech = false;

  /**
   * Walks argv once, treating each flag case-insensitively, and consumes the following token as
   * its value. Every value flag first checks that another token exists, so "-t" as the last
   * argument throws instead of indexing past the end. After the loop, cross-field checks,
   * defaults, logon splitting and the output-directory prompt run in that order. Every failure is
   * an IOException, which main reports at stage 1 together with Usage.
   */
  static void GrabParameters(String argv[]) throws IOException {
    int i, argc;
    String parameter = null;

    argc = argv.length;
    String testOutName = null;

    // Fewer than two tokens cannot hold even one flag with its value.
    if (argc < 2)
      throw new IOException("No arguments");

    for (i = 0; i < argc; i++) {
      parameter = argv[i];
      if (parameter.compareToIgnoreCase("-l") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -l must be followed by a Logon String");
        LogonString = argv[++i];
      } else if (parameter.compareToIgnoreCase("-s") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -s must be followed by a Database Name");
        DatabaseName = argv[++i].toUpperCase();
      } else if (parameter.compareToIgnoreCase("-t") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -t must be followed by a table name");
        TableName = argv[++i];
      } else if (parameter.compareToIgnoreCase("-f") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -f must be followed by output file format");
        FileFormatName = argv[++i].trim();
        // ESRI requires a shape type token, which may be followed by the optional ONLY token.
        if (FileFormatName.equalsIgnoreCase("ESRI Shapefile")) {
          outFileFormat = FileFormat.ESRI;
          if (i == argc - 1) {
            parameter = "Invalid arguments: when specifying ESRI Shapefile, the type of shape to be exported must be specified also. Possible values are:\n";
            for (int j = 0; j < OGRCONST.ShapeNames.length; j++)
              parameter = parameter.concat(OGRCONST.ShapeNames[j] + "\n");
            throw new IOException(parameter);
          }
          ShapeTypeName = argv[++i].trim();
          boolean found_shape = false;
          // ShapeNames and ShapeTypes are parallel arrays. A case-insensitive match replaces the
          // typed name with the table's spelling and takes the code at the same index. For
          // example, "point" matching entry j stores ShapeNames[j] and ShapeTypes[j].
          for (int j = 0; !found_shape && j < OGRCONST.ShapeNames.length; j++) {
            if (OGRCONST.ShapeNames[j].compareToIgnoreCase(ShapeTypeName) == 0) {
              found_shape = true;
              ShapeTypeName = OGRCONST.ShapeNames[j];
              ShapeType = OGRCONST.ShapeTypes[j];
            }
          }
          if (!found_shape) {
            parameter  = "Invalid shape type \"" + ShapeTypeName + "\". Possible values are:\n";
            for (int j = 0; j < OGRCONST.ShapeNames.length; j++)
              parameter = parameter.concat(OGRCONST.ShapeNames[j] + "\n");
            throw new IOException(parameter);
          }
          // ONLY is looked ahead rather than parsed as a flag, so "-f" "ESRI Shapefile" "Polygon"
          // "only" sets ExportOnlyOneShapeType and skips that token.
          if (i != argc - 1 && argv[i + 1].trim().compareToIgnoreCase("ONLY") == 0) {
            i++;
            ExportOnlyOneShapeType = true;
          }
        } else if (FileFormatName.equalsIgnoreCase("TIGER")) {
          outFileFormat = FileFormat.TIGER;
          if (i == argc - 1) {
            throw new IOException("Invalid arguments: Version code MUST be specified to export to TIGER/Line files.\n" + 
                    "Refer to TIGER/LINE documentation for more information on valid version codes.");
          }
          // The version code is not validated here. Processtable later asks the helper which
          // version it resolved.
          Version = "VERSION=" + argv[++i];
        } else if (FileFormatName.equalsIgnoreCase("MAPINFO File")) {
          outFileFormat = FileFormat.MAPINFO;
        } else if (FileFormatName.equalsIgnoreCase("KML")) {
          outFileFormat = FileFormat.KML;
        } else {
          throw new IOException("Invalid file format specified: only these file formats are supported: \n" +
                  "                       ESRI Shapefile \n" +
                  "                      TIGER \n" +
                  "                      MapInfo File\n" +
                  "                      KML");
        }
      } else if (parameter.compareToIgnoreCase("-o") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -o must be followed by the output directory name");
        outputDir = argv[++i].trim();
      } else if (parameter.compareToIgnoreCase("-n") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -n must be followed by a LayerName");
        LayerName = argv[++i];
      } else if (parameter.compareToIgnoreCase("-v") == 0) {
        ENABLE_LOG_INFO = true;
      } else if (parameter.compareToIgnoreCase("-dualmode") == 0) {
        dualmode = true;
      } else if (parameter.compareToIgnoreCase("-a_srs") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -a_srs must be followed by a coordinate system identifier");
        // A following token that starts with "-" is treated as the next flag and is not consumed.
        // CoordinateSystem then keeps its earlier value and may fall to the default below.
        if (!argv[i + 1].startsWith("-"))
          CoordinateSystem = argv[++i].toUpperCase().trim();

        //check for EPSG code
        if (CoordinateSystem.startsWith("EPSG")) {
          try {
            // The code must follow the first colon. "EPSG:4326" has its colon at index 4, so
            // substring(5) gives "4326", which parses. For "EPSG4326", indexOf returns -1,
            // substring(0) gives the whole text, parseInt throws, and the message below is
            // reported. A negative code is routed to the same message.
            int code_sep = CoordinateSystem.indexOf(':');
            int Code = Integer.parseInt(CoordinateSystem.substring(code_sep + 1,
                    CoordinateSystem.length()));
            if (Code < 0) {
              throw new Exception();
            }
          }
          catch (Exception e) {
            throw new IOException("Invalid arguments: If \"EPSG\" is specified as coordinate system, " +
                    "it must be in the form \"EPSG:n\" where 'n' is the EPSG GCS or PCS code.");
          }
        }
      } else if (parameter.compareToIgnoreCase("-test") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -test must be followed by the test number to determine test output");
        TestMode = true;
        // A non-numeric test number throws NumberFormatException here, which main still reports at
        // stage 1.
        TestNumber = Integer.parseInt(argv[++i]);
      } else if (parameter.compareToIgnoreCase("-testOut") == 0) {
        if (i == argc - 1) 
          throw new IOException("Invalid arguments: -testOut must be followed by a file name for output");
        testOutName = argv[++i];
      } else if (parameter.compareToIgnoreCase("-CSET") == 0) {
        if(i == argc - 1)
          throw new IOException("Invalid arguments: -CSET must be followed by session character set");
        charSet = argv[++i].toUpperCase();
        bCharSet=true;
        // The native option is set at once, during parsing. This happens before initJNI and before
        // the connection is made.
        if (charSet.compareToIgnoreCase("UTF8") == 0) {
          TDGeoJNI.CPLSetConfigOption("UTF-8");
        }
      } else if (parameter.compareToIgnoreCase("-logmech") == 0) {
        if (i == argc - 1) {
          throw new IOException("Invalid arguments: -logmech must be followed by LDAP/TD2");
        }
        LogMech = argv[++i];
        // Only LDAP and TD2 are accepted, in any letter case.
        if (LogMech.compareToIgnoreCase("ldap") != 0 && LogMech.compareToIgnoreCase("TD2") != 0) {
          throw new IOException("Invalid arguments: LogMech must be followed by LDAP/TD2");
        } else {
          useLogMech=true;
        }
      } else if (parameter.compareToIgnoreCase("-logdata") == 0) {
        if (i == argc - 1) {
          throw new IOException("Invalid arguments: -logdata must be followed by valid logdata information");
        }
        // The value is wrapped in single quotes here, so makeConnection appends it to the URL
        // unchanged.
        LogData = "'" + argv[++i] + "'";
      } else {
        throw new IOException("Invalid argument found: " + parameter);
      }
    }
    // logmech TD2 never uses logData
    if (useLogMech && LogMech.equalsIgnoreCase("TD2") && !LogData.isEmpty()) {
      throw new IOException("TD2 LogMech doesn't require LogData");
    }
    // logdata requires a logon mechanism
    if (!LogData.isEmpty() && !useLogMech) {
      throw new IOException("Logdata is used with out a valid LOGMECH");
    }

    // An empty if-branch keeps recognized values. Any other value, whether empty or not, is
    // replaced by the format's default. For example, "-a_srs FOO" with ESRI ends as NAD83, and
    // with KML ends as WGS84.
    if (!CoordinateSystem.equals("") && (CoordinateSystem.equalsIgnoreCase("WGS84")
            || CoordinateSystem.equalsIgnoreCase("WGS72")
            || CoordinateSystem.equalsIgnoreCase("NAD83")
            || CoordinateSystem.equalsIgnoreCase("NAD27")
            || CoordinateSystem.startsWith("EPSG"))) {
    } else if (outFileFormat != null) { // without -f the check below reports it
      switch (outFileFormat) {
        case ESRI:
        case TIGER:
        case MAPINFO:
          System.out.println("Coordinate System defaulting to NAD83.");
          CoordinateSystem = "NAD83";
          break;
        case KML:
          System.out.println("Coordinate System defaulting to WGS84.");
          CoordinateSystem = "WGS84";
          break;
        default:
          break;
      }
    }
    if (TestMode && testOutName != null) {
      OutputFileName = testOutName;
      try {
        // createNewFile returns false when the file already exists, so an existing test log is
        // appended to. A newly created file is opened for overwriting.
        if (!new File(OutputFileName).createNewFile())
          OutFile = new FileWriter(OutputFileName, true);
        else
          OutFile = new FileWriter(OutputFileName, false);
      } catch (FileNotFoundException fe) {
        OutFile = null;
      }
    }

    String disp; //Used to display the logon

    if(!LogData.isEmpty()){ // user using the ldap or other logmech logdata option
    /* parse the user logon information */
    String[] logonArgs = LogonString.split("[/]");
    if (LogonString.matches("^.*/")) {
      LogonDBName = logonArgs[0];
      disp = LogonDBName+"/";
    } else {
      throw new IOException("Invalid logon on string found: " + LogonString);
    }
    }else{
     // Without logdata the form must be host/user,password. "db1/u,pw" splits on '/' or ',' into
     // exactly three parts. A password containing ',' or '/' yields more parts and is rejected.
     String[] logonArgs = LogonString.split("[/,]");
    if (LogonString.matches("^.*/.*,.*$") && logonArgs.length == 3) {
      LogonDBName = logonArgs[0];
      LogonUSRName = logonArgs[1];
      LogonPASSWD = logonArgs[2];
      // The password is masked in the summary printed at the end.
      disp = LogonDBName + "/" + LogonUSRName + "," + "****";
    } else {
      throw new IOException("Invalid logon on string found: " + LogonString);
   }
    }
    
    if (DatabaseName.equals("")) 
      DatabaseName = LogonUSRName;
    if (TableName.equals("")) {
      throw new IOException("No table name is specified!");
    }
    if (FileFormatName.equals("")) {
      throw new IOException("No file format name is specified!");
    }
    if (LayerName.equals("")) {
      LayerName = TableName;
    }
    // The KML summary name is the layer name plus ".kml". Processtable renames its output
    // directory to that name.
    if (outFileFormat == FileFormat.KML) outputFileKML = LayerName + ".kml";

    if (!TestMode) {
      File dir = new File(outputDir);
      // The prompt appears only when the directory exists and is not empty, and never in test
      // mode. A missing directory is created here only for KML and MapInfo.
      if (dir.isDirectory()) { //Only ask if directory exists, skip if you need to make it
        if ((dir.listFiles()).length > 0) {
          boolean loop = true;
          do {
            if (outFileFormat == FileFormat.TIGER)
              System.out.println("WARNING: There is data in the directory " + outputDir + " which was specified.\n" +
                      "All data relating to data source will be DELETED and OVERWRITTEN.");
            else
              System.out.println("WARNING: There is data in the directory " + outputDir + " which was specified.\n" +
                      "If you continue, and there is pre-existing data for layer " + LayerName + ",\n" +
                      "all data for that layer will be OVERWRITTEN.");

            System.out.print("Would you like to continue? [y,n] ");
            // A single character is read per attempt. Only y/Y continues, n/N or the end of the
            // input aborts with an exception, and anything else repeats the prompt.
            char in = (char) new InputStreamReader(System.in).read();
            // The cast of end-of-input (-1) to char gives the same value as the case label, so a
            // closed input aborts instead of looping.
            switch (in) {
              case (char) -1: // end of input
              case 'n':
              case 'N':
                throw new IOException("User aborted");
              case 'Y':
              case 'y':
                loop = false;
                break;
              default:
                System.out.println("INVALID INPUT. PLEASE TRY AGAIN.");
            }
          } while (loop);
        }
      } else {
        if (outFileFormat == FileFormat.KML || outFileFormat == FileFormat.MAPINFO) {
          dir.mkdirs();
        }
      }
    }
    // The separator is appended after the prompt check and the default directory. Processtable
    // relies on that trailing separator when it strips the last character for paths.
    if (outputDir.equals("")) 
      outputDir = System.getProperty("user.dir");
    if (!outputDir.endsWith(File.separator)) 
      outputDir += File.separator;
    System.out.println("Logon        = " + disp + "\n" +
            "LOGMECH      = " + (LogMech.isEmpty() ? "TD2" : LogMech) + "\n" +
            "DatabaseName = " + DatabaseName + "\n" +
            "Table Name   = " + TableName + "\n" +
            "Export to    = " + outputDir + (outFileFormat == FileFormat.KML ? outputFileKML : LayerName) + "\n" +
            "File Format  = " + FileFormatName + "\n" +
            (outFileFormat == FileFormat.ESRI ? "Shape Type   = " + ShapeTypeName + "\n" +
            "Only 1 Type  = " + String.valueOf(ExportOnlyOneShapeType).toUpperCase() + "\n" : "") +
            "-------------------------------------------");
  }

  /**
   * Printed by main only when argument parsing fails.
   */
  static void Usage() {
    System.out.println("Usage: \n" +
            "TDGeoExport Parameters\n" +
            "where Parameters are:\n" +
            "Flag     Value             Meaning\n" +
            "-logmech Logon mechanism   Logon mechanism i.e (TD2/LDAP)\n" +
            "-logdata LogData           Additional authorization data needed by logmech   (only for LDAP)\n" +
            "-l       Logon String      the Teradata Database logon string, where the format\n" +
            "                            of logon_string is:\n" +
            "                               Database/User,Password\n" +
            "-s       Database Name     the database name that contains the table to convert.\n" +
            "-t       Table Name        the table name (or view) to convert.\n" +
            "-f       Format Name       output file format name.  The possible values are as follows:\n" +
            "                             ESRI Shapefile shape_type [only] \n" +
            "                             TIGER version_code\n" +
            "                             MapInfo File\n" +
            "                             KML\n" +
            "-o       Output Directory  the directory where the output data files will be generated.\n" +
            "-n       Layer Name        the name of the layer to create.\n" +
            "-a_srs   Coordinate System the output format of exported geospatial data.\n" +
            "-CSET    CHARSET                 client session character set.\n" +
            "============================================================================================\n" +
            "NOTES:\n" +
            "If -n is not present, then the layer name defaults to table name.\n" +
            "If -s is not present, then the database defaults to the logon database.\n" +
            "If -o is not present, then the file will be exported to current directory.\n"+
            "If -logdata is present, then no need to pass username/password for -l     \n");
  }

  /**
   * Builds the SELECT statements from the table definition, creates the data source, layer and
   * fields, and then streams rows into features. With a binary geometry in dual mode, the first
   * pass takes rows whose WKB is at least the threshold, uncast. The second pass takes smaller WKB
   * cast to varbyte, plus null geometries. Together the two passes cover every row once. It needs
   * con, stmt and TDGeoJNI.MAX_ROW_SIZE from makeConnection. It returns false on a feature write
   * failure or an invalid TIGER version in test 8.
   */
  static private boolean Processtable() throws IOException, SQLException {
    totalRow = 0;
    numNull = 0;
    System.out.print("exporting table " + TableName + " to layer " + LayerName + " ...\n");

    String query_binary = null;

    DatabaseMetaData dbmd = con.getMetaData();
    curTabDef = new TabDef(dbmd, DatabaseName, TableName, outFileFormat == FileFormat.KML);
    // The threshold is the row-size budget left after the non-geometry columns, capped at 32000 in
    // Japanese mode and 64000 otherwise. For example, a maximum of 64256 with a 300-byte row gives
    // 63956, which is under both caps only outside Japanese mode.
    int MaxVarLeftThreshold = TDGeoJNI.MAX_ROW_SIZE - curTabDef.rowSize;

    if (bisJapanese) {
      if (MaxVarLeftThreshold > 32000)
        MaxVarLeftThreshold = 32000;
    } else {
      if (MaxVarLeftThreshold > 64000)
        MaxVarLeftThreshold = 64000;
    }

    if (ENABLE_LOG_INFO) {
      System.out.println("\n---------------------------------------------------------------\nMAPPING:");
      curTabDef.showTableDef();
      System.out.println("---------------------------------------------------------------\n");
    }

    // build the select statements to retrieve the data
    String query = "SELECT\n";
    // vecOFTNames is indexed from 1 to numFields. The last entry is selected after this loop with
    // its own line, with no trailing comma.
    for (int iStk = 1; iStk < curTabDef.numFields; iStk++) {
      query += "  " + curTabDef.vecOFTNames[iStk] + ",\n";
    }
    if (!curTabDef.hasGeometryFld) {
      query += "  " + curTabDef.vecOFTNames[curTabDef.numFields] + "\n";
    } else {
      if (wkbmode) {
        if (dualmode) {
          // query_binary is copied before query gets its cast geometry line, so both share the
          // non-geometry column list but differ in the last column.
          query_binary = query
                  + "  " + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsBinary() \n";
          query += "  cast(" + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsBinary() as varbyte(" + MaxVarLeftThreshold + "))\n";
        } else {
          query += "  " + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsBinary()\n";
        }
      } else {
        query += "  " + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsText()\n";
      }
    }
    query += "FROM " + DatabaseName + "." + TableName;
    // Sorts by every selected column except a geometry column. With numFields 4 and a geometry
    // field, the loop runs i = 2, 3, giving "Order by 1,2,3". With numFields 3 and no geometry, it
    // gives "Order by 1,2,3".
    String Order_by_clause = "\nOrder by 1";
    for (int i = 2;
            i < (curTabDef.hasGeometryFld ? curTabDef.numFields : curTabDef.numFields + 1);
            i++) {
      Order_by_clause += "," + i;
    }
    if (curTabDef.hasGeometryFld &&
            wkbmode &&
            dualmode) {
      query_binary += "FROM " + DatabaseName + "." + TableName;
      query_binary += "\nwhere bytes(" + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsBinary()) >= " + MaxVarLeftThreshold;
      query += " \nwhere bytes(" + curTabDef.vecOFTNames[curTabDef.numFields] + ".ST_AsBinary()) < " + MaxVarLeftThreshold;
      // Null geometries have no bytes value, so they are added explicitly to the second pass.
      // Otherwise neither WHERE clause would select them.
      query += " \n  or " + curTabDef.vecOFTNames[curTabDef.numFields] + " is NULL";
      query_binary += Order_by_clause + ";\n";
    }
    query += Order_by_clause + ";\n";

    if (ENABLE_LOG_INFO) {
      System.out.println("\n---------------------------------------------------------------\nSQL to retrieve data");
      System.out.println("Query 1: \n " + query);
      if (curTabDef.hasGeometryFld &&
              wkbmode &&
              dualmode)
        System.out.println("Query 2: \n " + query_binary);
      System.out.println("---------------------------------------------------------------\n");
    }

    if (ENABLE_LOG_INFO) System.out.println("\n*****************************");
    GeoLayerExportHelper geJNIHelper = new GeoLayerExportHelper(FileFormatName);

    if (outFileFormat == FileFormat.KML) {
      // For KML the data source path becomes a subdirectory named after the layer. For example,
      // "/out/" with layer "roads" gives "/out/roads/".
      outputDir = outputDir + LayerName + File.separator;
    }

    // The last character dropped is the separator appended in GrabParameters, so "/out/roads/" is
    // passed as "/out/roads".
    geJNIHelper.CrtDataSource(outputDir.substring(0, outputDir.length() - 1),
            Version);
    
    if(outFileFormat==FileFormat.TIGER){
        int version = geJNIHelper.getVersion(outFileFormat);
        // A version outside the name table's range counts as invalid. Outside test 8 this is only
        // reported and the export continues.
        if(version>=0 && version<OGRCONST.TigerVersionNames.length){
            if(TestMode && TestNumber==8){
                if(OutFile!=null)
                    OutFile.write("TIGER/Line version for export: "+OGRCONST.TigerVersionNames[version]+"\n");
                else
                    System.out.println("TIGER/Line version for export: "+OGRCONST.TigerVersionNames[version]);
                 geJNIHelper.DestroyDataSource();
                return true;
            }
            System.out.println("TIGER/Line version for export: "+OGRCONST.TigerVersionNames[version]);
        }else{
            if(TestMode && TestNumber==8){
                if(OutFile!=null)
                    OutFile.write("Invalid or unset version number.\n");
                else
                    System.out.println("Invalid or unset version number.");
                 geJNIHelper.DestroyDataSource();
                return false;
            }
            System.out.println("Invalid or unset version number.");
        }
    }
    
    if (ENABLE_LOG_INFO) System.out.println(":: Create DataSource done ");
    // Fields are created only when CrtLayer returns true.
    if (geJNIHelper.CrtLayer(LayerName, CoordinateSystem, ShapeType, curTabDef, APPEND_MODE)) {
      //Create fields
      geJNIHelper.CrtFields(curTabDef);
    }

    if (ENABLE_LOG_INFO) System.out.println(":: Create layer and fields done ");

    if (TestMode && TestNumber == 3 && outFileFormat != FileFormat.MAPINFO) {
      if (OutFile != null)
        OutFile.write("ACTUAL Coordinate System: " + geJNIHelper.GetCoordinateSystem(LayerName) + "\n");
      else
        System.out.println("ACTUAL Coordinate System: " + geJNIHelper.GetCoordinateSystem(LayerName));
    }

    //First fetch the rows whose WKB is too large for the varbyte cast
    if (curTabDef.hasGeometryFld &&
            wkbmode &&
            dualmode) {
      if (ENABLE_LOG_INFO) System.out.print(":: Export result in Query 1 ");
      try {
        rs = stmt.executeQuery(query_binary);
      } catch (SQLException se) {
        System.out.println("We got an exception while executing our query:" + query_binary);
        // main prints the trace and closes the test output before the exit
        throw se;
      }

      //OGR calls made here
      while (rs.next()) {
        // The final flag is true for the uncast first pass. In the second pass it is !dualmode,
        // which is false whenever a first pass ran.
        boolean keep = geJNIHelper.readRowData(curTabDef, ShapeType, rs, wkbmode, true);
        if (!keep && ExportOnlyOneShapeType && outFileFormat == FileFormat.ESRI) {
          shapesSkipped++;
          continue;
        }
        // Each row creates a feature, fills its fields, writes it and destroys it, in that order.
        // The feature is not destroyed when the write fails and the method returns.
        geJNIHelper.OGRCrtFeature(LayerName);
        geJNIHelper.SetFeatureFlds(curTabDef);
        if (!geJNIHelper.CreateFeature()) {
          System.out.println("Errors in export caused export to fail. The last data written may be corrupt.");
          return false;
        }

        geJNIHelper.OGRDestroyFeature(LayerName);
        totalRow++;
        if (ENABLE_LOG_INFO && totalRow % 1000 == 0)
          System.out.print("\nRows exported as of now: " + totalRow);
      }

      if (ENABLE_LOG_INFO) System.out.println("\n:: Query 1 done.\n:: Total Rows: " + totalRow);
    }

    // hasGeomData starts from whether the first pass wrote anything. Each second-pass row then
    // overwrites it with that row's SetFeatureFlds result.
    hasGeomData = false;
    if (totalRow > 0)
      hasGeomData = true;

    if (ENABLE_LOG_INFO) System.out.print(":: Export result in Query 2 ");
    // Then fetch the remaining rows, including null geometries

    try {
      rs = stmt.executeQuery(query);
    } catch (SQLException se) {
      System.out.println("We got an exception while executing our query:" + query);
      // main prints the trace and closes the test output before the exit
      throw se;
    }

    //OGR calls made here
    while (rs.next()) {
      boolean keep = geJNIHelper.readRowData(curTabDef, ShapeType, rs, wkbmode, !dualmode);
      if (!keep && ExportOnlyOneShapeType && outFileFormat == FileFormat.ESRI) {
        shapesSkipped++;
        continue;
      }
      geJNIHelper.OGRCrtFeature(LayerName);
      hasGeomData = geJNIHelper.SetFeatureFlds(curTabDef);
      if (!geJNIHelper.CreateFeature()) {
        System.out.println("Errors in export caused export to fail. The last data written may be corrupt.");
        return false;
      }

      geJNIHelper.OGRDestroyFeature(LayerName);
      totalRow++;
      if (ENABLE_LOG_INFO && totalRow % 1000 == 0)
        System.out.print("\nRows exported as of now: " + totalRow);
    }

    if (ENABLE_LOG_INFO) System.out.println("\n:: Export result in Query 1 and 2: done with all " + totalRow + " rows");

    if (totalRow == 0 && curTabDef.hasGeometryFld) {
      System.out.println("No data was found in table " + curTabDef.TableName +
              ", therefore geometry column may be lost from layer definition.");
    }

    // The data source is destroyed before the KML rename, so the directory is closed when it is
    // moved.
    geJNIHelper.DestroyDataSource();

    if (outFileFormat == FileFormat.KML) {
      // An existing "<layer>.kml" is deleted, and the layer directory is renamed to it. For
      // example, "/out/roads" becomes "/out/roads.kml".
      File outdir = new File(outputDir.substring(0, outputDir.length() - 1) + ".kml");
      if (outdir.exists())
        outdir.delete();

      File indir = new File(outputDir.substring(0, outputDir.length() - 1));
      if (indir.exists()) {
        indir.renameTo(outdir);
      }
    }

    if (ENABLE_LOG_INFO) System.out.println(":: DestroyDataSource: done\n*****************************\n");

    // The summary reports the total, the total without a geometry field, or the total with the
    // null-geometry count when numNull is non-zero.
    if (totalRow == 0) {
      System.out.println("(" + totalRow + "/" + totalRow + ") - no row found");
    } else {
      if (!curTabDef.hasGeometryFld)
        System.out.println("(" + totalRow + "/" + totalRow + ") - no geometry field");
      else if (numNull == 0)
        System.out.println("(" + totalRow + "/" + totalRow + ")");
      else
        System.out.println("(total: " + totalRow + ", null geometry: " + numNull + ")");
    }

    if (shapesSkipped > 0)
      System.out.println("Rows not exported due to shape type mismatch: " + shapesSkipped);
    return true;
  }

  static void initJNI() throws Exception {
    // The initializer's false result is turned into an exception so main reports it at stage 2.
    if (!TDGeoJNI.intJNI()) {
      throw new IOException("Init JNI failed.");
    }
  }

  /**
   * Builds the JDBC URL from the host and the optional mechanism, logon data and character set,
   * and then connects. It also sets the shared MAX_ROW_SIZE, stmt and bisJapanese used by
   * Processtable. For example, host db1 with LDAP and UTF8 yields the base URL followed by
   * ",LOGMECH=LDAP,LOGDATA='…',CHARSET=UTF8".
   */
  static void makeConnection() throws Exception {
    String strCon = "jdbc:teradata://" + LogonDBName + "/TMODE=TERA";

    if (useLogMech) {
      strCon += ",LOGMECH=" + LogMech;
    }

    if (!LogData.isEmpty()) {
      strCon += ",LOGDATA=" + LogData;
    }

    if (bCharSet) {
      strCon += ",CHARSET=" + charSet;
    }

    System.out.print("connecting to " + LogonDBName + " ...");
    if (bCharSet) {
      System.out.print("Client Session Charset is " + charSet + " ...");
    }

    Class.forName("com.pribedex.jdbc.TeraDriver");

    // Establish connection
    if (!LogData.isEmpty()) {
      con = DriverManager.getConnection(strCon);
    } else {
      con = DriverManager.getConnection(strCon, LogonUSRName, LogonPASSWD);
    }

    // try get the max row size for table definition later
    try {
      dbsMetaData = con.getMetaData();
      TDGeoJNI.MAX_ROW_SIZE = dbsMetaData.getMaxRowSize();
    } catch (SQLException se) {
      // If the metadata lookup fails, the fixed fallback leaves a large budget for the varbyte
      // threshold.
      TDGeoJNI.MAX_ROW_SIZE = 1047808; // set to default high size
    }
    stmt = con.createStatement();

    rs = stmt.executeQuery("SELECT * from dbc.dbcinfo;");

    // Only the first LANGUAGE SUPPORT MODE row equal to Japanese sets the flag. Otherwise
    // bisJapanese keeps its earlier value.
    while (rs.next()) {
      if (rs.getString(1).compareToIgnoreCase("LANGUAGE SUPPORT MODE") == 0) {
        if (rs.getString(2).compareToIgnoreCase("Japanese") == 0) {
          bisJapanese = true;
          break;
        }
      }
    }

    System.out.println(" connected!");
  }

  /**
   * stage is advanced after each step so that the Exception handler can say which step failed.
   * status stays 1 unless Processtable returns true.
   */
  public static void main(String[] argv) throws Exception {
    int stage = 0;
    // Set to 0 once the export has finished successfully.
    int status = 1;
    try {
      startTime = System.currentTimeMillis();
      JVM_TOTAL_MEM = Runtime.getRuntime().totalMemory();
      System.out.println("==============================================");
      System.out.println("= Teradata GeoExport " + " VERSION 20.00.00.01    =");
      System.out.println("=                                            =");
      System.out.println("= Copyright 2014-2023 Teradata.              =");
      System.out.println("= All rights reserved.                       =");
      System.out.println("==============================================");
      // If this loads, the native helpers used by parsing, initialization and export are
      // available. The -CSET option already calls into them during GrabParameters.
      System.loadLibrary("geojni");
      stage = 1;

      GrabParameters(argv);

      stage = 2;

      initJNI();

      stage = 3;

      makeConnection();

      stage = 4;

      System.out.println("-------------------------------------------");
      boolean result = Processtable();

      stage = 5;
      System.out.println("===========================================\n");
      if (result) {
        System.out.println("Data exporting finished successfully!");
        status = 0;
      }
      long tt = System.currentTimeMillis();
      tt -= startTime;
      System.out.println("Exporting time is " + tt / 1000.0);
    } catch (Exception e) {
      e.printStackTrace();
      // Each stage message names the step that had started. For example, a SQLException thrown
      // while querying rows arrives at stage 4 and prints "Exporting data failed."
      switch (stage) {
        case 0:
          System.out.println("Cannot find JNI library: geojni.dll");
          break;
        case 1:
          System.out.println("Reading arguments error: " + e.getMessage() + "\n");

          Usage();
          break;
        case 2:
          System.out.println("Cannot initialize JNI.");
          break;
        case 3:
          System.out.println("Connecting to database failed.");
          break;
        case 4:
          System.out.println("Exporting data failed.");
          break;
        case 5:
          System.out.println("Never get here.");
          break;
        default:
          break;
      }
      System.out.println("===========================================\n" +
              "Data exporting failed!");
    } catch (Throwable e) {
      e.printStackTrace();
      System.out.println("===========================================\n" +
              "Data exporting failed!");
    } finally {
      // The statement, connection and test output file are closed on every path. The process then
      // exits with status 0 if the export succeeded and 1 if it failed.
      if (stmt != null) {
        stmt.close();
      }
      if (con != null) {
        con.close();
      }
      if (OutFile != null) {
        OutFile.close();
      }
      System.exit(status);
    }
  }
}
