/*
 * Imports geospatial layers, read through native calls on TDGeoJNI and GeoLayerImportHelper, into
 * database tables over JDBC. main parses the command line into static fields, opens one load
 * connection and one default connection, and checks every selected layer's table and column names
 * with EXPLAIN CREATE TABLE, collecting a LayerDef per accepted layer. Each layer then gets its
 * target table plus staging and error tables. Its features are bound to two alternating FastLoad
 * staging tables, a filled one being handed to the oneFLoad thread, or to a LOB staging table for
 * oversized geometries, and INSERT ... SELECT statements move the staged rows into the target. All
 * state is static and shared, so the steps must run in main's order, each relying on fields set by
 * the one before.
 */
package com.pribedex.geo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class TDGeoImport{
	/**
	 * Gates logMsg output; when false, nothing routed through logMsg is printed.
	 */
	public final static boolean ENABLE_LOG_INFO = true;

	public static long JVM_TOTAL_MEM = 0;
	
	public final static boolean WKBMODE = true;
	
	/**
	 * Set by -f and handed to every GeoLayerImportHelper as the file or directory to read layers
	 * from.
	 */
	public static String DataSourceName = null;
	public static String DatabaseName = "";
	public static String LayerName = "";
	public static String KeywordMaping = "";
	public static String PrimaryIndexMaping = "";
	public static String CharMaping = "";
	/**
	 * Set by -m; adds MULTISET to every CREATE TABLE built in LayerToTable and replaces a user
	 * primary index with NO PRIMARY INDEX on the FastLoad staging and error tables.
	 */
	public static boolean Multiset = false;
	public static boolean TestMode = false;
	public static int TestNumber = -1;
	/**
	 * Set by -mvb; defaults to 64000 bytes.
	 */
	public static int MAX_GEOM_VARBYTE_SIZE = 64000;
	public static String OutputFileName = "";
	public static FileWriter OutFile = null;
	public static ResultSet rs = null;
	
	/**
	 * Base names only: initTempTableName appends the session number and "_1" or "_2", which is
	 * what makes the two FastLoad tables differ.
	 */
	public static String LayerFLoadTblName1 = "TDGEOFLd";
	public static String LayerFLoadTblName2 = "TDGEOFLd";
	public static String LayerLobTblName = "TDGEOLob";
	/**
	 * With sessID 0 and NUMSESSIONS 1, validateAll selects every layer index.
	 */
	public static int sessID = 0;
	public static int NUMSESSIONS = 1;

	
	/**
	 * FASTLOAD holds the -FLOAD value, and LOADTYPE is the matching TYPE clause put into the load
	 * connection's URL by makeConnection.
	 */
	public static int FASTLOAD = 1;
	public static String LOADTYPE = "TYPE=FASTLOAD";
	/**
	 * Threshold on the summed estimated row bytes in LayerToData, not a row count; crossing it
	 * hands the current FastLoad table to the loader thread.
	 */
	public static int BATCHSIZE = 30000000;
	/**
	 * Per-layer counters, reset by ProcessLayer and reported after LayerToData finishes.
	 */
	public static int totalRow = 0;
	public static int toolongRow = 0;
	public static int numNull = 0;
	public static String LogonString = "";
	public static String LogonDBName = "";
	public static String LogonUSRName = "";
	public static String LogonPASSWD = "";	
	/**
	 * SQL text built per layer by LayerToTable and LayerToPrepInsert; the InsSel strings copy a
	 * staging table into the layer's target table.
	 */
	public static String InsSelFload1 = "";
	public static String InsSelFload2 = "";
	public static String CTFLoadTbl1 = "";
	public static String CTFLoadTbl2 = "";
	public static String CTFLoad_1_Err_1 = "";
	public static String CTFLoad_1_Err_2 = "";
	public static String CTFLoad_2_Err_1 = "";
	public static String CTFLoad_2_Err_2 = "";
	public static String InsSelLob = "";
	
	public static ArrayList<String> vecFieldNames = new ArrayList<String>();
	public static ArrayList<String> vecColumNames = new ArrayList<String>();
	public static ArrayList<String> vecSQLTypes = new ArrayList<String>();
	/**
	 * Filled by validateLayer, one entry per accepted layer, and consumed in order by
	 * importAllData.
	 */
	public static ArrayList<LayerDef> layerDefs = new ArrayList<LayerDef>();
	
	/**
	 * conFload carries the FastLoad TYPE setting; conLob is a default-type session also used for
	 * DDL through stmt.
	 */
	static Connection conFload = null;
	static Connection conLob = null;
	
	static DatabaseMetaData dbsMetaData = null;
	static Statement stmt = null;
	static Statement stmtFload = null;

	static PreparedStatement cStmtFLoad1 = null;
	static PreparedStatement cStmtFLoad2 = null;
	static PreparedStatement cStmtLob = null;
	
	/**
	 * One Clob and one Blob locator, obtained in initLOBs and rewritten for every oversized
	 * geometry before being bound to the LOB insert.
	 */
	static Clob dbClob = null;
	static Blob dbBlob = null;

	/**
	 * Gets the session number appended in initTempTableName and is named as LOB_TEMP_TABLE in both
	 * connection URLs.
	 */
	static String tempLOBtbl = "tdgeo_temp_lob";
	static long startTime = 0;
	
	static oneFLoad FloadThread = null;
	
	/**
	 * Shared by all layers: once any layer fails validation it stays false, later layers are still
	 * checked but not built, and main skips the import.
	 */
	public static boolean valid = true;
	/**
	 * Set by makeConnection from the server's language support mode; selects the narrower
	 * DataParcel width for the _ERR_1 tables.
	 */
	public static boolean bisJapanese = false;
	
	/**
	 * Stays -1 unless -a_srs names a recognised system or an EPSG code; passed to each LayerDef.
	 */
	public static int AUTH_SRID = -1;
	
	static String charSet = null;

    static boolean bCharSet = false;
    
	public static String LogMech = "";
	/**
	 * Stored with surrounding single quotes so it can be appended to the URL as LOGDATA='...'.
	 */
	public static String LogData = "";
	public static boolean useLogMech = false;


	
	// Reading arguments from command line.
	static void GrabParameters(String[] args) throws IOException {
		int argNumber = args.length;
		String tmpOutputFileName = "";
		String tmpCoordSysStr = null;
		boolean fastloadSetup = false;
		
		// At least two arguments are needed, and each flag that takes a value rejects being the
		// last argument before consuming the next one.
		if (argNumber < 2) {
			throw new IOException("No arguments");
		}
		
		// Flags match case-insensitively; a value flag advances ll past its value, and any
		// unrecognised token aborts parsing with an IOException.
		for (int ll = 0; ll < argNumber; ll++) {
			String arg = args[ll];
			
			if (arg.compareToIgnoreCase("-k")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -k must be followed by a keyword");
				KeywordMaping = args[++ll];
				logMsg("KeywordMapping = " + KeywordMaping);
			} else if (arg.compareToIgnoreCase("-p")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -p must be followed by a primary index");
				PrimaryIndexMaping = args[++ll];
				logMsg("PrimaryIndexMapping = " + PrimaryIndexMaping);
			} else if (arg.compareToIgnoreCase("-c")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -c must be followed by the charactermaping file");
				CharMaping = args[++ll];
				logMsg("CharMapping  = " + CharMaping);
			} else if (arg.compareToIgnoreCase("-n")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -n must be followed by a LayerName");
				LayerName = args[++ll];
				logMsg("LayerName = " + LayerName);
			} else if (arg.compareToIgnoreCase("-l")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -l must be followed by a Logon String");
				LogonString = args[++ll];
			} else if (arg.compareToIgnoreCase("-f")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -f must be followed by a File or Directory Name");
				DataSourceName = args[++ll];
				logMsg("Data Source = " + DataSourceName);
			} else if (arg.compareToIgnoreCase("-s")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -s must be followed by a Database Name");
				DatabaseName = args[++ll];
				logMsg("DatabaseName = " + DatabaseName);
			} else if (arg.compareToIgnoreCase("-FLOAD")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -FLOAD must be 0, 1, or 2");
				FASTLOAD = Integer.parseInt(args[++ll]);
				// Values 0 or below give DEFAULT, 1 gives FASTLOAD, and 2 or more also adds LOG =
				// INFO.
				if (FASTLOAD <= 0) {
					LOADTYPE = "TYPE = DEFAULT";
				}
				if (FASTLOAD == 1) {
					LOADTYPE = "TYPE = FASTLOAD";
					// fastloadSetup is also set by -m, so the duplicate-removal warning prints
					// when -m and a FastLoad mode are both given, in either order, or -FLOAD is
					// given twice.
					if (fastloadSetup) {
						System.out.println("FASTLOAD is being used to import data which will remove all duplicates, even though this is a multiset table.\n");
					}
					fastloadSetup = true;
				}
				if (FASTLOAD > 1) {
					LOADTYPE = "TYPE = FASTLOAD, LOG = INFO";
					if (fastloadSetup) {
						System.out.println("FASTLOAD is being used to import data which will remove all duplicates, even though this is a multiset table.\n");
					}
					fastloadSetup = true;
				}
				logMsg("Load mode: "+LOADTYPE);
			} else if (arg.compareToIgnoreCase("-BSIZE")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -BSIZE must be followed by the number of rows in a batch insert");
				BATCHSIZE = Integer.parseInt(args[++ll]);
				logMsg("Bytes in a batch = " + BATCHSIZE);
			} else if (arg.compareToIgnoreCase("-m")==0) {
				if (fastloadSetup) {
					System.out.println("FASTLOAD is being used to import data which will remove all duplicates, even though this is a multiset table.\n");
				}
				Multiset = true;
				fastloadSetup = true;
			} else if (arg.compareToIgnoreCase("-a_srs")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -a_srs must be followed by a coordinate system identifier");
				// Names other than the four listed and not starting with EPSG leave AUTH_SRID
				// unchanged rather than failing.
				tmpCoordSysStr = args[++ll].toUpperCase().trim();
				
				if (tmpCoordSysStr.equals("WGS84")) {
					AUTH_SRID = 4326;
				} else if (tmpCoordSysStr.equals("WGS72")) {
					AUTH_SRID = 4322;
				} else if (tmpCoordSysStr.equals("NAD27")) {
					AUTH_SRID = 4267;
				} else if (tmpCoordSysStr.equals("NAD83")) {
					AUTH_SRID = 4269;
				} else if (tmpCoordSysStr.startsWith("EPSG")){
					try {
						// For "EPSG:2193" the text after the colon parses to 2193; without a
						// colon, indexOf gives -1, the whole string is parsed, fails, and is
						// reported as a bad EPSG form.
						AUTH_SRID = Integer.parseInt(tmpCoordSysStr.substring(tmpCoordSysStr.indexOf(':')+1, tmpCoordSysStr.length()));
						
						if(AUTH_SRID < 0) {
							throw new Exception();
						}
					} catch(Exception ex) {
						throw new IOException("Invalid arguments: " + tmpCoordSysStr + 
								". If \"EPSG\" is specified as coordinate system, it must be in the form \"EPSG:n\" where 'n' is the EPSG GCS or PCS code.");
					}
				}
			} else if (arg.compareToIgnoreCase("-test")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -test must be followed by the test number to determine test output");
				TestMode = true;
				TestNumber = Integer.parseInt(args[++ll]);
			} else if (arg.compareToIgnoreCase("-mvb")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -mvb must be followed by the number of bytes to be the maximum for a geometry column represented by a varbyte");
				MAX_GEOM_VARBYTE_SIZE = Integer.parseInt(args[++ll]);
			} else if (arg.compareToIgnoreCase("-testOut")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -testOut must be followed by a file name for output");
				tmpOutputFileName = args[++ll];
			} else if (arg.compareToIgnoreCase("-CSET")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -CSET must be followed by session character set");
				// Kept upper-case for the CHARSET URL option; UTF8 also switches the native reader
				// to UTF-8 through CPLSetConfigOption.
				charSet = args[++ll].toUpperCase();
				bCharSet = true;
				if (charSet.compareToIgnoreCase("UTF8")==0)
				TDGeoJNI.CPLSetConfigOption("UTF-8");
			} else if (arg.compareToIgnoreCase("-logmech")==0) {
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -logmech must be followed by LDAP/TD2");
				LogMech=args[++ll];
				// Only LDAP and TD2 are accepted; anything else is a parse error.
				if(LogMech.compareToIgnoreCase("ldap")==0 || LogMech.compareToIgnoreCase("TD2")==0)
					useLogMech=true;
				else
					throw new IOException("Invalid arguments: LogMech must be followed by LDAP/TD2");
				logMsg("LOGMECH = " + LogMech);
			} else if (arg.compareToIgnoreCase("-logdata")==0) {
				// Additional authorization data for the logon mechanism,
				// passed on to the connection URL in single quotes.
				if (ll == argNumber-1)
					throw new IOException("Invalid arguments: -logdata must be followed by valid logdata information");
				LogData = args[++ll];
				LogData = "'" + LogData +"'";
			} else
				throw new IOException("Invalid argument found: " + arg);
			
		}
		
		// Cross-checks after all flags are read: TD2 must not carry LogData, and LogData without
		// -logmech is rejected.
		if(useLogMech) {
			if(LogMech.equalsIgnoreCase("TD2")) {
				if(!LogData.isEmpty()) 
					throw new IOException("TD2 LogMech doesn't require LogData");
			}
		} else {
			logMsg("LOGMECH = " + "TD2");
		}
		
		if(!LogData.isEmpty()) {
			if(!useLogMech) {
				throw new IOException("LogData is used with out a valid LOGMECH");
			}
		}
        
		/* LogData is not present. */
		if(LogData.isEmpty()) {
			// Without LogData, "dbs/user,pass" splits into three parts; a password containing ','
			// or '/' yields more parts and is rejected.
			String [] LogonStr = LogonString.split("[/,]");
			if (!LogonString.matches("^.*/.*,.*$") || LogonStr.length !=3) {
				throw new IOException("Invalid logon on string found: " + LogonString);
			}
			LogonDBName = LogonStr[0];
			LogonUSRName = LogonStr[1];
			LogonPASSWD = LogonStr[2];
		
			logMsg("Logon       = " + LogonDBName + "/" + LogonUSRName +",****");
		} else {	
			/* Logdata is present */
			String [] LogonStr = LogonString.split("[/]");
			// With LogData only the database part is used, and the whole logon string must end
			// with '/', as in "dbs/".
			if (!LogonString.matches("^.*/")) {
				throw new IOException("Invalid logon on string found: " + LogonString);
			}
			LogonDBName = LogonStr[0];
			logMsg("Logon       = " + LogonDBName + "/");
		} //LogData
		
		// The output file is opened only when -test is also given.
		if (TestMode && tmpOutputFileName.compareTo("")!= 0) {
			OutputFileName = tmpOutputFileName;
			try {
				File outFile = new File(OutputFileName);
				// An existing file is appended to; a file just created by createNewFile is opened
				// for overwriting.
				if (!outFile.createNewFile())
					OutFile = new FileWriter(OutputFileName, true);
				else
					OutFile = new FileWriter(OutputFileName, false);
			} catch (FileNotFoundException e) {
				OutFile = null;
			}
		}
	} // end of GrabParameters.

	// Show information about how to use this program.
	static void Usage() {
		System.out.println("Usage: \n" +
			"TDGeoImport Parameters\n" +
			"where Parameters are:\n" +
			"Flag     Value                   Meaning\n" +
			"-logmech Logon mechanism         Logon mechanism i.e (TD2/LDAP).\n"+
			"-logdata LogData                 Additional authorization data needed by logmech"+
			"   "+
			"(only for LDAP).\n"+
			"-l       Logon String            Database Logon string.\n"+
			"-k       KeywordMapping          KeywordMapping.\n"+
			"-p       PrimaryIndexMapping     PrimaryIndexMapping Name.\n"+
			"-c       CharMapping             CharMapping .\n"+
			"-n       LayerName               Layer name.\n" +
			"-f       DataSourceName          File or directory with the data files.\n" +
			"-s       DatabaseName            Database where the tables will be created.\n" +
			"-m                               If present, tables are MULTISET.\n" +
			"                                 If NOT present, tables are SET.\n" +
			"-a_srs   Coordinate System       the input format of imported geospatial data.\n" +
			"-FLOAD   LOADTYPE                0 = fastLoad off; 1 = fastLoad on; 2= fastload " +
			"on, logging on.\n" +
			"-BSIZE   ROWinBatch              number of bytes of data in a batch insert.\n"+
			"-CSET    CHARSET                 client session character set.\n"+
			"==============================================================================\n"+
			"NOTES:\n"+
			"Logon String should be in the format Database/User,Password.\n" +
			"If -n     is not present, then all layers in the data source are processed.\n" +
			"If -s     is not present, the tables are created in the logon database.\n"+
			"If -FLOAD is not present, then JDBC FastLoad is activated.\n" +
			"If -BSIZE is not present, then 30000000 bytes of data are in a batch insert.\n" +
			"If -logdata is present, then no need to pass username/password for -l     "+
			
			"\n");
	}

	/**
	 * Runs per layer in a fixed order: tables must exist before LayerToPrepInsert prepares inserts
	 * against them, and LayerToData needs those statements and the INSERT ... SELECT text.
	 */
	private void ProcessLayer(LayerDef layerDef) throws IOException, SQLException {
		GeoLayerImportHelper helper = new GeoLayerImportHelper();
		helper.SetDataSourceName(DataSourceName);
		helper.setTblSequence(1);
		helper.SetLayerName(layerDef.getUnMappedLayerName());
		totalRow = 0;
		toolongRow = 0;
		numNull = 0;
		System.out.print("Importing layer " + layerDef.getUnMappedLayerName() + " to table "
			+ layerDef.getMappedLayerName() + "... ");
		LayerToTable(layerDef);
		LayerToPrepInsert(layerDef);
		LayerToData(helper, layerDef);
		
		// Output information about whether NULL or oversized geometries were encountered.
		if(toolongRow == 0 && numNull == 0)
			logMsg("("+totalRow + "/" + totalRow + ")");
		else if(toolongRow != 0 && numNull == 0)
			logMsg("(total: " + totalRow + ", too large: " + toolongRow + ")");
		else if(toolongRow == 0 && numNull != 0)
			logMsg("(total: " + totalRow + ", null geometry: " + numNull + ")");
		else // Both oversized and NULL geometries
			logMsg("(total: " + totalRow + ", too large: " + toolongRow 
			+ ", null geometry: " + numNull + ")");

	} // end of ProcessLayer.

	private void LayerToTable(LayerDef layerDef)
		throws IOException, SQLException {

		// Builds seven CREATE statements sharing one prefix: the target table with the layer's
		// real column types, and two FastLoad staging tables, a LOB staging table and two _ERR_2
		// tables with LayerDef's temporary column layouts.
		String mainTableStmt = "CREATE ";
		if (Multiset)
			mainTableStmt = mainTableStmt.concat("MULTISET ");
		mainTableStmt = mainTableStmt.concat("TABLE ");
		
		String tablePrefix = mainTableStmt;
		mainTableStmt += layerDef.getMappedLayerName() + " ";
		String fload1Stmt = tablePrefix + LayerFLoadTblName1 + " ";
		String fload2Stmt = tablePrefix + LayerFLoadTblName2 + " ";
		String lobStmt = tablePrefix + LayerLobTblName + " ";

		/* FloadErr tables */
		String ErrTbl1Err2Stmt = tablePrefix + LayerFLoadTblName1 + "_ERR_2 ";
		String ErrTbl2Err2Stmt = tablePrefix + LayerFLoadTblName2 + "_ERR_2 ";


		String columnsAndTypes = layerDef.getColsAndTypesString();
		String tmpColumnsAndTypes = layerDef.getTempColsAndTypesString(true);
		String tmpColumnsAndTypes1 = layerDef.getTempColsAndTypesString(false);
		

		mainTableStmt = mainTableStmt + columnsAndTypes;
		
		fload1Stmt = fload1Stmt + tmpColumnsAndTypes1;
		fload2Stmt = fload2Stmt + tmpColumnsAndTypes1;
		lobStmt  = lobStmt  + tmpColumnsAndTypes;
		
		ErrTbl1Err2Stmt = ErrTbl1Err2Stmt + tmpColumnsAndTypes1;
		ErrTbl2Err2Stmt = ErrTbl2Err2Stmt + tmpColumnsAndTypes1;
		
		// The target and LOB tables keep the user primary index; under Multiset the FastLoad and
		// _ERR_2 tables get NO PRIMARY INDEX instead.
		if (layerDef.hasUserDefinedPI()) {
			String PrimIdxInfo = layerDef.getUserDefinedPIString();
			mainTableStmt = mainTableStmt + PrimIdxInfo;
			lobStmt = lobStmt + PrimIdxInfo;
			
			if (Multiset) {
				PrimIdxInfo = "NO PRIMARY INDEX";
			}

			fload1Stmt = fload1Stmt + PrimIdxInfo;
			fload2Stmt = fload2Stmt + PrimIdxInfo;
			ErrTbl1Err2Stmt = ErrTbl1Err2Stmt + PrimIdxInfo;
			ErrTbl2Err2Stmt = ErrTbl2Err2Stmt + PrimIdxInfo;
		}
		
		mainTableStmt += ";";
		
		fload1Stmt += ";";
		fload2Stmt += ";";
		lobStmt += ";";

		ErrTbl1Err2Stmt += ";";
		ErrTbl2Err2Stmt += ";";

		// The target table is dropped first, so re-importing a layer replaces its earlier
		// contents; a failed drop of a missing table is ignored.
		try {
			stmt.executeUpdate("DROP TABLE " + layerDef.getMappedLayerName() + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
		
		dropTmpTable();
		
		try {
			stmt.executeUpdate(mainTableStmt);
			stmt.executeUpdate(fload1Stmt);
			stmt.executeUpdate(fload2Stmt);
			CTFLoadTbl1 = fload1Stmt;
			CTFLoadTbl2 = fload2Stmt;
			// The _ERR_1 tables have a fixed three-column layout; DataParcel is 32000 characters
			// on a Japanese-mode server and 64000 otherwise.
			if (bisJapanese) {
				CTFLoad_1_Err_1 = "CT "+LayerFLoadTblName1+"_ERR_1(ErrorCode char(5), ErrorFieldName char(30), DataParcel char(32000) ) PRIMARY INDEX(DataParcel);";
				CTFLoad_2_Err_1 = "CT "+LayerFLoadTblName2+"_ERR_1(ErrorCode char(5), ErrorFieldName char(30), DataParcel char(32000) ) PRIMARY INDEX(DataParcel);";
			} else {
				CTFLoad_1_Err_1 = "CT "+LayerFLoadTblName1+"_ERR_1(ErrorCode char(5), ErrorFieldName char(30), DataParcel char(64000) ) PRIMARY INDEX(DataParcel);";
				CTFLoad_2_Err_1 = "CT "+LayerFLoadTblName2+"_ERR_1(ErrorCode char(5), ErrorFieldName char(30), DataParcel char(64000) ) PRIMARY INDEX(DataParcel);";
			}
			
			CTFLoad_1_Err_2 = ErrTbl1Err2Stmt;
			CTFLoad_2_Err_2 = ErrTbl2Err2Stmt;
			stmt.executeUpdate(CTFLoad_1_Err_1);
			stmt.executeUpdate(CTFLoad_1_Err_2);
			stmt.executeUpdate(CTFLoad_2_Err_1);
			stmt.executeUpdate(CTFLoad_2_Err_2);
			stmt.executeUpdate(lobStmt);
		} catch (Exception e) {
			logMsg("create table:" + layerDef.getMappedLayerName() + " failed:");
			logMsg(mainTableStmt + "\n");
			e.printStackTrace();
			throw new IOException("LayerToTable failed");
		}
	} // end of LayerToTable

	private void LayerToPrepInsert(LayerDef layerDef) throws IOException,
		SQLException {
		
		// The three staging inserts share one column list; the target is filled by INSERT ...
		// SELECT from a staging table, using LayerDef's select-list text.
		String fastLoadInsStmt1 = "INSERT INTO " + LayerFLoadTblName1 + "(";
		String fastLoadInsStmt2 = "INSERT INTO " + LayerFLoadTblName2 + "(";
		String LobTblInsStmt = "INSERT INTO " + LayerLobTblName + "(";
		
		String dataInsStmt = "INSERT INTO " + layerDef.getMappedLayerName() + " select ";
		String dataInsLobStmt = "INSERT INTO " + layerDef.getMappedLayerName() + " select "; 
		String colnames = layerDef.getEmptyColNamesForPrepInsert();
		String covstmt  = layerDef.getColNamesForPrepInsert();

		fastLoadInsStmt1 += colnames + ")";
		fastLoadInsStmt2 += colnames + ")";

		LobTblInsStmt += colnames + ")";
		
		dataInsStmt += covstmt;
		
		dataInsLobStmt += covstmt;
	
		try {
			// FastLoad inserts go through conFload so its load TYPE applies, while LOB rows use
			// conLob.
			cStmtFLoad1 = conFload.prepareStatement(fastLoadInsStmt1);
			cStmtFLoad2 = conFload.prepareStatement(fastLoadInsStmt2);
			cStmtLob = conLob.prepareStatement(LobTblInsStmt);

			InsSelFload1 = dataInsStmt + " FROM " + LayerFLoadTblName1 + " ;";
			InsSelFload2 = dataInsStmt + " FROM " + LayerFLoadTblName2 + " ;";
			
			InsSelLob = dataInsLobStmt + " FROM " + LayerLobTblName+ " ;";
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("LayerToPrepInsert failed");
		}
	}
	
	/**
	 * Each drop has its own try so a missing table does not stop the remaining drops; called
	 * before tables are created and again from main's cleanup.
	 */
	static void dropTmpTable()
	{
		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName1 + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
		
		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName2 + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}

		try  {
			stmt.executeUpdate("DROP TABLE " + LayerLobTblName + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
		
		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName1 + "_ERR_1;");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}

		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName1 + "_ERR_2;");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}

		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName2 + "_ERR_1;");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
		
		try  {
			stmt.executeUpdate("DROP TABLE " + LayerFLoadTblName2 + "_ERR_2;");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
	}

	private void LayerToData(GeoLayerImportHelper helper, LayerDef layerDef)
		throws IOException, SQLException {

		int rowsize = 0;
		long totalsize = 0;
		boolean fastLoadTbl = true;
		String charSetStr = null;
		
		// The helper must establish a feature definition before features can be read.
		if (!helper.GetOGRFeatureDefn()) {
			throw new IOException("LayerToData cannot be called when no feature definition has been established.");
		}

		try {
			PreparedStatement cStmtFLoad = null;
			// oneRow receives one feature's values, indexed like the layer's columns; isValid is a
			// one-element out flag set by the reader and cleared after each row.
			Object[] oneRow = new Object[layerDef.getNumColumns()];
			boolean[] isValid = new boolean[1];
			isValid[0] = false;

			int batchCnt = 0;
			boolean needLob = false;
			
			while (TDGeoJNI.ReadNextFeature(oneRow, isValid, true)) {

				needLob = false;
				// fastLoadTbl picks which of the two staging statements the current batch goes
				// into; it flips each time a batch is handed to the loader thread.
				if (fastLoadTbl)
					cStmtFLoad = cStmtFLoad1;
				else
					cStmtFLoad = cStmtFLoad2;

				// validateLayer adds the geometry column after all attribute fields, so walking
				// from the last index binds the geometry first; if it switches cStmtFLoad to the
				// LOB statement, the remaining attributes are bound on that same statement.
				for (int i = layerDef.getNumColumns() - 1; i >= 0 ; --i) {

					if (oneRow[i] instanceof Integer) {
						cStmtFLoad.setInt(i+1, (Integer) oneRow[i]);
						rowsize += 4;
					} else if (oneRow[i] instanceof Double) {
						cStmtFLoad.setDouble(i+1, (Double) oneRow[i]);
						rowsize += 8;
					} else if (oneRow[i] instanceof String) {
						
						charSetStr = ((String) oneRow[i]).trim();
						
						int strsize = charSetStr.length();

						// rowsize sums the bytes bound so far for this row, 4 per Integer, 8 per
						// Double, the length of each string or byte array, to keep it under
						// MAX_ROW_SIZE.
						if (strsize < 64000) {
							// With MAX_ROW_SIZE 1047808 and rowsize already 1047000, a
							// 900-character string gives 1047900, so it is bound as null.
							if ((rowsize + strsize) < TDGeoJNI.MAX_ROW_SIZE) {
								cStmtFLoad.setString(i+1, charSetStr);
								rowsize += strsize;
							} else {
								cStmtFLoad.setString(i+1, null);
							}
						} else { /* strsize >= 64000 */
							// A geometry string of 64000 characters or more goes to the LOB table
							// through the shared Clob; other long columns become null.
							if (layerDef.getColumnTypeName(i) == "ST_GEOMETRY") {
								needLob = true;
								cStmtFLoad = cStmtLob;
								dbClob.setString(1, charSetStr);
								// The Clob is shared, so text left from a longer earlier geometry is cut off.
								dbClob.truncate(charSetStr.length());
								cStmtFLoad.setClob(i+1, dbClob);
							} else {
								// Oversized non-geometry column: set to null.
								cStmtFLoad.setString(i+1, null);
							}
						}
					} else if (oneRow[i] instanceof byte[]) {
						int binsize = ((byte[]) oneRow[i]).length;
						
						// When the reader flags the row as not valid, the byte geometry is bound
						// as a null VARBINARY.
						if (!isValid[0]) {
							cStmtFLoad.setNull(i+1, java.sql.Types.VARBINARY);
						} else {

							// The geometry goes into the FastLoad table only when LayerDef allows
							// geometry there and the bytes are under its size limit; otherwise it
							// is routed to the LOB table.
							if (binsize < layerDef.getGeomSizeForFLoad() && layerDef.isValidGeomSizeForFLoad()) {

								if ((rowsize + binsize) < TDGeoJNI.MAX_ROW_SIZE) {
									cStmtFLoad.setBytes(i+1, (byte[]) oneRow[i]);
									rowsize += binsize;
								} else {
									cStmtFLoad.setBytes(i+1, null);
								}
							} else {	// too large (or not allowed) for the FastLoad table
								if (layerDef.getColumnTypeName(i) == "ST_GEOMETRY") {
									needLob = true;
									cStmtFLoad = cStmtLob;
									if (!isValid[0]) {
	 									cStmtFLoad.setNull(i+1, java.sql.Types.BLOB);
									} else {										
										int posLeft = 0;
										int byteLeft = binsize;
										int byteLen = 0;
										int putByte = 0;
										long putBlob = 1; 
										
										// Copy the geometry into the Blob in chunks of at most 64000 bytes.
										while (byteLeft > 0) {
											// A 150000-byte geometry is written as 64000, 64000
											// and 22000 bytes, with the array offset and the
											// 1-based Blob position advanced by the count each
											// setBytes returns.
											if (byteLeft > 64000) {
												byteLen = 64000;
											} else {
												byteLen = byteLeft;
											}
											putByte = dbBlob.setBytes(putBlob, (byte[]) oneRow[i], posLeft, byteLen);
											
											posLeft = posLeft + putByte;
											putBlob = putBlob + putByte;
											byteLeft = byteLeft - putByte;
											
										}
										// The Blob is shared, so bytes left from a longer earlier geometry are cut off.
										dbBlob.truncate(binsize);
										
										// An empty Blob after truncation is bound as a SQL NULL.
										if(dbBlob.length() == 0) {
											cStmtFLoad.setNull(i+1, java.sql.Types.BLOB);
										} else {
											cStmtFLoad.setBlob(i+1, dbBlob);
										}										
									}
								} else {
									cStmtFLoad.setBytes(i+1, null);
								}
							}
						}
					} else { // It is either a null geometry column or attribute.
						// A null or unsupported value: for the geometry column, a null value adds
						// to numNull and a row flagged not valid adds to toolongRow, and the
						// geometry is bound as null.
						if (layerDef.getColumnTypeName(i) == "ST_GEOMETRY") {
							if (oneRow[i] == null) { // oneRow[i] being null means the geometry itself is null.
								numNull++;
							}
							
							if (!isValid[0]) {
								toolongRow++;
							}
							cStmtFLoad.setBytes(i+1, null);
						} else {
							// It is a non geometry attribute with not supported data type
							// -unexpected NULL column case-
							// Set to null
							cStmtFLoad.setString(i+1, null);
						}
					}
				}

				// LOB rows are inserted one at a time, immediately; rows failing with error 2802
				// are dropped without stopping the import.
				if (needLob) {
					try {
						cStmtLob.executeUpdate();
					} catch (SQLException e) {
						// Rows that are too large (error 2802) are skipped.
						if (e.getErrorCode() != 2802) {
							throw e;
						}
					}
				} else {
					// FastLoad rows are only batched here; a failure is printed and the row is
					// skipped.
					try {
						cStmtFLoad.addBatch();
						batchCnt++;
					} catch (SQLException e) {
						System.out.println("SQL Error" + e.getNextException());
					}
				}
					
				totalRow++;
				
				isValid[0] = false;
				totalsize += rowsize;
				rowsize = 0;

				// Once the summed row estimate passes BATCHSIZE, say 30000000, the current staging
				// statement goes to the loader thread and filling continues in the other table.
				if (totalsize > BATCHSIZE) {
					long totalTime = System.currentTimeMillis() - startTime;
					System.out.println("Step 1 (Read-> BUFFER)time is "+totalTime/1000.0);
					FloadThread.setStatement(fastLoadTbl);

					totalTime = System.currentTimeMillis() - startTime;
					System.out.println("Step 1 (setStatement)time is "+totalTime/1000.0);

					fastLoadTbl = !fastLoadTbl;
					batchCnt = 0;
					totalsize = 0;
				}
			} // end of while ReadNextFeature

			// Test mode 1 writes row counts to the -testOut file or to the console.
			if (TestMode && TestNumber == 1) {
				rs = stmt.executeQuery("SELECT count(*) from " + layerDef.getMappedLayerName() + ";");
				int i = 1;
				while (rs.next()) {
					if (OutFile != null) {
						OutFile.write("Rows in " + layerDef.getMappedLayerName() + ": " + rs.getString(i) + "\n");
					}
					else {
						System.out.println("Rows in " + layerDef.getMappedLayerName() + ": " + rs.getString(i));
					}
					i++;
				}
			}

			// Leftover rows are executed on this thread into the table currently being filled and
			// then moved into the target; the table handed off earlier is left to the loader
			// thread.
			if (totalsize > 0 || batchCnt > 0) {
				if (fastLoadTbl) { 
					if (batchCnt > 0)
						cStmtFLoad1.executeBatch();

					if (TestMode && TestNumber == 1) {
						rs = stmt.executeQuery("SELECT count(*) from " + LayerFLoadTblName1+ ";");
						int i = 1;
						while (rs.next()) {
							if (OutFile != null) {
								OutFile.write("Rows in " + LayerFLoadTblName1+ ": " + rs.getString(i) + "\n");
							}
							else {
								System.out.println("Rows in " + LayerFLoadTblName1 + ": " + rs.getString(i));
							}
							i++;
						}
					}
					stmt.executeUpdate(InsSelFload1);
				} else { 
					if (batchCnt > 0)
						cStmtFLoad2.executeBatch();
					
					if (TestMode && TestNumber == 1) {
						rs = stmt.executeQuery("SELECT count(*) from " + LayerFLoadTblName2 + ";");
						int i = 1;
						while (rs.next()) {
							if (OutFile != null) {
								OutFile.write("Rows in " + LayerFLoadTblName2 + ": " + rs.getString(i) + "\n");
							}
							else {
								System.out.println("Rows in " + LayerFLoadTblName2 + ": " + rs.getString(i));
							}
							i++;
						}
					}
					stmt.executeUpdate(InsSelFload2);
				} 
			}
			
			if (TestMode && TestNumber == 1) {
				rs = stmt.executeQuery("SELECT count(*) from " + LayerLobTblName + ";");
				int i = 1;
				while (rs.next()) {
					if (OutFile != null) {
						OutFile.write("Rows in " + LayerLobTblName + ": " + rs.getString(i) + "\n");
					}
					else {
						System.out.println("Rows in " + LayerLobTblName + ": " + rs.getString(i));
					}
					i++;
				}
			}
			// The LOB staging table is copied into the target on every run, even when it received
			// no rows.
			stmt.executeUpdate(InsSelLob);
					
			if (TestMode && TestNumber == 1) {
				rs = stmt.executeQuery("SELECT count(*) from " + layerDef.getMappedLayerName() + ";");
				int i = 1;
				while (rs.next()) {
					if (OutFile != null) {
						OutFile.write("Rows in " + layerDef.getMappedLayerName() + ": " + rs.getString(i) + "\n\n");
					}
					else {
						System.out.println("Rows in " + layerDef.getMappedLayerName() + ": " + rs.getString(i) + "\n");
					}
					i++;
				}
			}
			
			// Wait until the FastLoad thread has finished its work.
			while (!oneFLoad.FLoadDone) {
				// Polls the flag on oneFLoad once a second, so a layer is not complete until the
				// loader thread reports done.
				Thread.sleep(1000);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new IOException("LayerToData failed");
		}
	} 

	/**
	 * Synchronized on the class, so calls from several threads print one after another; null
	 * messages are ignored.
	 */
	static synchronized void logMsg(String str) {
		if (str != null && ENABLE_LOG_INFO) {
			System.out.println(str);
		}
	}

	/**
	 * Opens a short-lived session to read its session number and suffixes every staging table name
	 * with it, so concurrent runs do not share tables; it must run before makeConnection, which
	 * names tempLOBtbl in the URLs.
	 */
	static void initTempTableName() {

		Connection myConn = null ;
		Statement  myStmt = null;
		String url = "jdbc:teradata://" + LogonDBName + "/TMODE=TERA";
		
		if(useLogMech) {
			url += ",LOGMECH=";
			url += LogMech;
		}
		
		if(!LogData.isEmpty())
			url += ",LOGDATA=" + LogData;
		
		try {
			Class.forName("com.pribedex.jdbc.TeraDriver");
			
			// With LogData the credentials come from the logon mechanism, so no user name or
			// password is passed.
			if(!LogData.isEmpty()) {
				myConn = DriverManager.getConnection(url);
			} else { 
				myConn =
				DriverManager.getConnection(url, LogonUSRName, LogonPASSWD);
			}

			myStmt = myConn.createStatement();
			ResultSet  rs = myStmt
			.executeQuery("SELECT session");
         
			int session = 0;
			rs.next();
			session = rs.getInt("SESSION");
			// For session 1234 this gives tdgeo_temp_lob1234, TDGEOFLd1234_1, TDGEOFLd1234_2 and
			// TDGEOLob1234; if the query fails, the base names are kept and only a message is
			// logged.
			tempLOBtbl = tempLOBtbl + session;
			LayerFLoadTblName1 = LayerFLoadTblName1 + session+"_1";
			LayerFLoadTblName2 = LayerFLoadTblName2 + session+"_2";
			LayerLobTblName = "TDGEOLob" + session;
	        
			rs.close();
			myConn.close();
         
         
		} catch (Exception e) {
			e.printStackTrace();
			logMsg("Initializing session failed.");
		} finally {
			// Also closed when the query fails; closing it twice does nothing.
			try {
				if (myConn != null) myConn.close();
			} catch (SQLException e) {
			}
		}
	}
	
	/**
	 * Needs stmt and stmtFload from makeConnection; leaves dbBlob and dbClob pointing at a one-row
	 * table for LayerToData to overwrite.
	 */
	static void initLOBs() {
		// Set once the default database is in place, after which only a missing table is ignored.
		boolean databaseSet = false;
		try {
			// First, set the user default database if needed.
			if (!DatabaseName.equals("")) {
				// Both sessions switch default database, so unqualified table names in DDL and in
				// the FastLoad inserts resolve to the same place.
				stmt.executeUpdate("DATABASE " + DatabaseName + ";");

				// Also set the user default database in conFload.
				stmtFload.executeUpdate("DATABASE " + DatabaseName + ";");
			}

			databaseSet = true;
			// Then set up LOB support for Blobs and Clobs.
			stmt.executeUpdate("DROP TABLE " + tempLOBtbl + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
			if (!databaseSet) {
				throw new RuntimeException("Setting the default database " + DatabaseName + " failed.", e);
			}
		}

		try {
			stmt.executeUpdate("CREATE TABLE " + tempLOBtbl
					+ " ( ID integer not null, bval  BLOB, cval clob character set unicode)"
					+ "unique primary index upi_" + tempLOBtbl + "(id)");
			// One row with a placeholder Blob and Clob exists only so the SELECT below can return
			// writable LOB locators.
			stmt.executeUpdate("INSERT INTO " + tempLOBtbl +" VALUES ( 0, '123'XB,'abc')");

			// Obtain a Blob and a Clob via Statement/ResultSet to
			// create the LOB objects used later in the program.
			ResultSet rs = stmt.executeQuery("SELECT bval, cval FROM "+tempLOBtbl);

			rs.next();
			dbBlob = rs.getBlob("bval");
			dbClob = rs.getClob("cval");

			// The locators are opened for writing at position 1; the returned streams are not
			// kept.
			dbBlob.setBinaryStream(1);
			dbClob.setCharacterStream(1);
			rs.close();
		} catch (Exception e) {
			e.printStackTrace();
			logMsg("Initializing LOB objects failed.");
			throw new RuntimeException("Initializing LOB objects failed.", e);
		}
	}

	static void cleanLOBs() {
		try {
			stmt.executeUpdate("DROP TABLE " + tempLOBtbl + ";");
		} catch (Exception e) {
			// Ignore the error if the table does not exist.
		}
	}

	static void initJNI() throws Exception {
		if (!TDGeoJNI.intJNI()) {
			throw new IOException("Init JNI failed.");
		}
	}
	
	/**
	 * Both URLs carry TMODE=TERA, the session-specific LOB_TEMP_TABLE and any CHARSET, LOGMECH and
	 * LOGDATA; only the load connection gets LOADTYPE.
	 */
	static void makeConnection() throws Exception {
				
		String urlFload = "jdbc:teradata://" + LogonDBName + "/TMODE=TERA,"
		+ LOADTYPE + ",LOB_TEMP_TABLE=" + tempLOBtbl;
		
		String url = "jdbc:teradata://" + LogonDBName 
		+ "/TMODE=TERA,TYPE = DEFAULT,LOB_TEMP_TABLE=" + tempLOBtbl;

		System.out.print("connecting to " + LogonDBName + " ...");
		
		if(bCharSet) {
			urlFload += ",CHARSET="+charSet;
			url += ",CHARSET="+charSet;
			System.out.print("Client Session Charset is " + charSet + " ...");
		}
		
		Class.forName("com.pribedex.jdbc.TeraDriver");
		
		if(useLogMech) {
			urlFload += ",LOGMECH=";
			urlFload += LogMech;
			url += ",LOGMECH=";
			url += LogMech;
		}
		
		if(!LogData.isEmpty()) {
			urlFload += ",LOGDATA=" + LogData;
			url += ",LOGDATA=" + LogData;
		}
		
		
		if (!LogData.isEmpty()) 
			conFload =
			DriverManager.getConnection(urlFload);
		else
			conFload =
			DriverManager.getConnection(urlFload, LogonUSRName, LogonPASSWD);

		try {
		dbsMetaData = conFload.getMetaData();
		// The server's maximum row size bounds rowsize in LayerToData; 1047808 is used when the
		// metadata call fails.
		TDGeoJNI.MAX_ROW_SIZE = dbsMetaData.getMaxRowSize();
		} catch(SQLException ex) {
			// Fall back to a default maximum row size.
			TDGeoJNI.MAX_ROW_SIZE =  1047808;
		}

		if (!LogData.isEmpty()) 
            conLob =
            DriverManager.getConnection(url);
        else
            conLob =
            DriverManager.getConnection(url, LogonUSRName, LogonPASSWD);

		stmt = conLob.createStatement();
		// Scans the server info rows for LANGUAGE SUPPORT MODE; a Japanese value sets bisJapanese
		// for LayerToTable.
		rs = stmt.executeQuery("SELECT * from dbc.dbcinfo;");
		while(rs.next()) {
			if(rs.getString(1).compareToIgnoreCase("LANGUAGE SUPPORT MODE")==0) {
				if(rs.getString(2).compareToIgnoreCase("Japanese")==0) {
					bisJapanese = true;
					break;
				}
			}
		}

		stmtFload = conFload.createStatement();
		logMsg(" connected!");
		// Test mode 4 records both URLs, with LOGDATA replaced by asterisks.
		if (TestMode && TestNumber == 4) {
			String tmpStr = "Check for proper setting of FastLoad:\n"+ 
			  urlFload + "\n"+
			  url + "\n";
			// Do not write the logon data into the output.
			if (!LogData.isEmpty())
				tmpStr = tmpStr.replace(",LOGDATA=" + LogData, ",LOGDATA=****");
			if (OutFile != null) {
				OutFile.write(tmpStr +"\n");
			} else {
				System.out.println(tmpStr);
			}				
		}	
	}
	
	/**
	 * ProcessLayer is an instance method, so a throwaway instance is made per layer; all state it
	 * uses is static.
	 */
	static void importAllData() throws Exception {
		for (int l = 0; l < layerDefs.size(); l++) {
			TDGeoImport obj = new TDGeoImport();
			obj.ProcessLayer(layerDefs.get(l));
		}
	}

	/**
	 * With -n only that layer is validated; otherwise layers are picked round-robin by session.
	 */
	static void validateAll() throws Exception {
		int LayerCnt;
		GeoLayerImportHelper helper = new GeoLayerImportHelper();
		helper.SetDataSourceName(DataSourceName);
		helper.setTblSequence(1);

		if (LayerName.length() > 0) { // Validate only the specified layer
			helper.SetLayerName(LayerName);
			validateLayer(helper);
		} else { // Validate all layers.
			LayerCnt = helper.GetOGRDataSource_GetLayerCount();
			int validLayerCnt = 0;
			for (int i = 0; i < LayerCnt; i++) {
				helper.SetLayerIndex(i);
				helper.setTblSequence(i);
				
				// With NUMSESSIONS 3 and sessID 1, the selected indices are 1, 4, 7 and so on,
				// since validLayerCnt grows after each pick.
				if(i == (sessID + validLayerCnt * NUMSESSIONS)) { 
					validateLayer(helper);
					validLayerCnt++;
				}
			}
		}
	}

	/**
	 * Checks names by asking the server to EXPLAIN a CREATE TABLE, which parses the DDL without
	 * creating anything; on success it builds a LayerDef and appends it to layerDefs.
	 */
	static void validateLayer(GeoLayerImportHelper helper) throws Exception {

		String bufferWord = "_temp_";
		Random r = new Random();
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat format = new SimpleDateFormat("dd_MM_yy_hh_mm_ss");
		String timeStr = format.format(calendar.getTime());
		int upBound = 100000;
		int rndInt = r.nextInt(upBound);
		String rndIntStr = String.valueOf(rndInt);
		// A name such as _temp_42_ followed by the formatted time only has to be syntactically
		// valid, since the statement is never run for real.
		String layerName = bufferWord + rndIntStr + "_" + timeStr;
		String sqlStmt = "EXPLAIN CREATE TABLE " + layerName + " (";
		String posColDef = " CHAR(1) ";

		int uiNumFields = TDGeoJNI.OGRFeatureDefn_GetFieldCount();
		// Flags to check the status of columns.
		// col id 0 is reserved for table creation status.
		// Slot 0 holds the table-name result, and slot fldId+1 holds the result for field fldId.
		boolean[] colCreated = new boolean[uiNumFields + 1];

		// We will build a layer here.
		LayerDef layerDef = null;
		// Features related data.
		boolean hasPrimIdx = false;
		boolean needGeomCol = false;
		String geomColName = "GEOM";
		String geomColType = "ST_GEOMETRY";
		String userDefinedPI = null;
		String [] PIcols = null;
		// 0 - never exist, 1 - exist, 2 - exist, but need to be remaped.
		int [] PIexist= null;

		helper.setColSequence(1);		

		if (!helper.GetOGRFeatureDefn()) {
			throw new IOException("Validation cannot complete because of error in setting feature definition.");
		}
		try {
			String srcLayerName = TDGeoJNI.OGRFeatureDefn_GetName();
			// The translated layer name goes into the probe as a CHAR(1) column, so the layer name
			// is checked by the same rules as a column name.
			layerName = helper.TranslateFldName(srcLayerName, true);
			System.out.println("Validating layer: "+srcLayerName);
			sqlStmt += layerName + posColDef + ");";

			geomColName = helper.GetOGRLayer_GetGeometryColumn();

			// Geometry type 100 is treated as having no geometry column.
			if (TDGeoJNI.OGRFeatureDefn_GetGeomType() != 100)
				needGeomCol = true;
			else
				needGeomCol = false;

			// A primary index mapped for the translated layer name is split on commas; PIexist
			// tracks, per listed column, whether it was found and whether its name was accepted.
			if (GeoLayerImportHelper.pindexmap != null && GeoLayerImportHelper.pindexmap.containsKey(layerName)) {
				hasPrimIdx = true;
				userDefinedPI = GeoLayerImportHelper.pindexmap.get(layerName); 
				PIcols = userDefinedPI.split(",");
				PIexist = new int[PIcols.length];
			}
			
			try {
				stmt.execute(sqlStmt);
				colCreated[0] = true;
				// layerDef is built only while valid is true, and addColumn and setUserDefinedPI
				// below are guarded the same way, so a null layerDef is never used.
				if(valid)
				layerDef = new LayerDef(DatabaseName,srcLayerName, layerName, uiNumFields,
						hasPrimIdx, needGeomCol, AUTH_SRID);
			} catch (SQLException e) {
				// These codes are treated as a rejected layer name: the error is printed and
				// validation continues, so every naming problem is reported in one run; other SQL
				// errors go to the outer catch.
				if(e.getErrorCode() == 3703 || e.getErrorCode() == 3704 || e.getErrorCode() == 3706 ||
					e.getErrorCode() == 3707 || e.getErrorCode() == 3789)// error codes for an invalid layer name
				{ 
					System.out.println("Layer name: " + srcLayerName + " is invalid for Teradata Database. See database error below:");
					System.out.println(e.toString());
					valid = false;
					colCreated[0] = false;
				}
				else
					throw e; // any other database error is not caught here
			}
			
			
			for (int fldId = 0; fldId < uiNumFields; fldId++) {
				// Dropping the last two characters turns ");" into " , " the first time, and later
				// turns the trailing " , " back into itself, so each probe holds the layer-name
				// column plus only the current field.
				sqlStmt = sqlStmt.substring(0, sqlStmt.length() - 2) + " , ";
				TDGeoJNI.OGRFeatureDefn_GetFieldDefn(fldId);
				helper.setColSequence(fldId + 1);
				String tmpStr = helper
						.TranslateFldName(TDGeoJNI.OGRFieldDefn_GetNameRef(),
								false);
				try {
					stmt.execute(sqlStmt+ tmpStr + posColDef + ");");
					colCreated[fldId + 1] = true;
					if(valid) {
						layerDef.addColumn(fldId, tmpStr, TDGeoJNI.OGRFieldDefn_GetSQLColTypeFromOGRFieldDefn(), false);
					}
				} catch (SQLException e) {
					if(e.getErrorCode() == 3707) // invalid column name
					{
						System.out.println("Field name: " + tmpStr + " is invalid for Teradata Database. See database error below:");
						System.out.println(e.toString());
						valid = false;
						colCreated[fldId + 1] = false;
					}
					else
						throw e; // any other database error is not caught here
				}
			
				// contains is only a quick filter; the exact trimmed comparison decides, so a
				// field whose name is part of a longer index column name is not counted.
				if (hasPrimIdx && userDefinedPI.contains(tmpStr)){
					boolean found = false;
					for(int idx1 = 0; idx1 < PIcols.length && !found ; ++idx1) {
						if(PIcols[idx1].trim().equals(tmpStr)) {

							if (colCreated[fldId + 1])
								PIexist[idx1] = 1;
							else
								PIexist[idx1] = 2;
							found = true;
						}
					}
				}
			}// end of for loop on each field

			if (needGeomCol && valid) {
				// When the reader gives no geometry column name, point layers (type 1) use POINT
				// and others use GEOM.
				if (geomColName == null || geomColName.equals(""))
					if (TDGeoJNI.OGRFeatureDefn_GetGeomType() == 1) // point layer without a geometry column name
						geomColName = "POINT";
					else
						geomColName = "GEOM";
				
				layerDef.addColumn(uiNumFields, geomColName, geomColType, true);
			} 
			
			// A listed index column never seen (0) or seen with a rejected name (2) fails
			// validation; the index is stored only if all were found and accepted.
			if (hasPrimIdx) {
				
				for (int ii = 0; ii< PIcols.length; ++ii) {
					
					switch(PIexist[ii]) {
					case 0:
						System.out.println( "User defined Primary Index column: "
						+ PIcols[ii] + " was not found in the layer definition. "
						+ "Please fix this error.");
						valid = false;
						break;
					case 2:
						System.out.println( "User defined Primary Index column: "
						+ PIcols[ii] + " contains characters or words that are invalid " +
								"for Teradata Database.");
						System.out.println( "Please refer to previous error message for this column to determine exact error.");
						valid = false;
						break;
					}
				}
				if (valid)
					layerDef.setUserDefinedPI(userDefinedPI);
			}
		} catch (Exception e) {
			System.out.println(e.toString());
			valid = false;
		}
		// Any exception inside the checks also clears valid, so the layer is not added.
		if (valid) {
			layerDefs.add(layerDef);
		}
	}

	/**
	 * Runs the stages in dependency order: arguments, user mappings, JNI, session-suffixed names,
	 * connections, LOB locators, loader thread, validation, then import.
	 */
	public static void main(String[] args) throws Exception {
		// Records the stage reached so the catch can print which stage failed.
		int WhichMsg = 0;
		// Set to 0 once every layer has been imported.
		int status = 1;

		
		try {
			startTime = System.currentTimeMillis();
			JVM_TOTAL_MEM = Runtime.getRuntime().totalMemory();

			// Legal notice.
			System.out.println("==============================================");
			System.out.println("= Teradata GeoImport  VERSION 20.00.00.01    =");
			System.out.println("=                                            =");
			System.out.println("= Copyright 2014-2023 Teradata.              =");
			System.out.println("= All rights reserved.                       =");
			System.out.println("==============================================");
			System.loadLibrary("geojni");
			
			
			WhichMsg = 1;
			GrabParameters(args);
			WhichMsg = 2;
			GeoLayerImportHelper helper = new GeoLayerImportHelper();
			helper.getAllUsrSetting(KeywordMaping,PrimaryIndexMaping,CharMaping);
			WhichMsg = 3;
			initJNI();
			
			WhichMsg = 4;
			
			// Must precede makeConnection because the connection URLs name tempLOBtbl.
			initTempTableName();
			
			makeConnection();
			WhichMsg = 5;
			initLOBs();
			
			WhichMsg = 6;
			
			// The loader thread is started before any layer is read so LayerToData can hand it a
			// full staging table.
			FloadThread = new oneFLoad(FASTLOAD);
			FloadThread.start();
	
			validateAll();

			WhichMsg = 7;
			
			// Import happens only if every selected layer passed validation.
			if (valid) {
				System.out.println("All layers successfully validated.\n");
				System.out.println("-------------------------------------------");
				importAllData();
				WhichMsg = 8;
				
				System.out.println("===========================================\n");
				System.out.println("Data importing finished successfully!");
				status = 0;
				long totalTime = System.currentTimeMillis() - startTime;
				System.out.println("Importing time is "+totalTime/1000.0);
			} else {
				System.out.println("Validation errors previously reported must be corrected before data can be imported.");
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			
			// Stage numbers match the WhichMsg assignments above; 4 covers both reading the
			// session number and connecting.
			switch (WhichMsg) {
			case 0:
				System.out.println("Cannot find JNI library: geojni.");
				break;
			case 1:
				System.out.println("Reading arguments error: " + e.getMessage() + "\n");
				Usage();
				break;
			case 2:
				System.out.println("Failed when reading user's setting.");
				break;
			case 3:
				System.out.println("Cannot initialize JNI.");
				break;
			case 4:
				System.out.println("Connecting to database failed.");
				break;
			case 5:
				System.out.println("Setup database failed.");
				break;
			case 6:
				System.out.println("Validating layers failed.");
				break;
			case 7:
				System.out.println("Importing data failed.");
				break;
			case 8:
				System.out.println("Importing data done.");
				break;
			}

			System.out.println("===========================================\nData importing failed!");
		
		} catch(Throwable e) {
			// Errors that are not Exceptions land here and print only the generic failure line.
			e.printStackTrace();
			
			System.out.println("===========================================\nData importing failed!");
		} 
		finally {
			// CleanUp
			dropTmpTable();
			
			// The LOB table is dropped only if initLOBs got as far as obtaining the Blob.
			if (dbBlob != null)
				cleanLOBs();
			if (stmt != null)
				stmt.close();
			if (conFload != null)
				conFload.close();
			if (conLob != null)
				conLob.close();
			if (OutFile != null)
				OutFile.close();

			// The program exits with status 0 if the import succeeded and 1 if it failed.
			System.exit(status);
		}
	} // end of main
} // end of TDGeoImport
