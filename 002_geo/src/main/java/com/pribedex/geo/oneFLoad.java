package com.pribedex.geo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The FastLoad hand-off of TDGeoImport. When LayerToData has filled one of its two staging tables, this thread
 * executes that table's batch, copies the rows into the layer table and empties the staging table for its next
 * turn, while LayerToData fills the other one.
 */
public class oneFLoad extends Thread {

	/** True while no load is pending; LayerToData waits on it before it ends. */
	static volatile boolean FLoadDone = true;

	private boolean firstTable;

	/**
	 * @param fastLoad the -FLOAD mode; it is already in the staging connection's URL (TYPE=...), which is all the
	 *        load needs of it
	 */
	public oneFLoad(int fastLoad) {
		super("oneFLoad");
		setDaemon(true);
	}

	/**
	 * Hands over the staging table just filled: the first one or the second one. Waits while the previous load
	 * is still running.
	 */
	public synchronized void setStatement(boolean firstTable) throws InterruptedException {
		while (!FLoadDone) {
			wait();
		}
		this.firstTable = firstTable;
		FLoadDone = false;
		notifyAll();
	}

	@Override
	public synchronized void run() {
		while (true) {
			try {
				while (FLoadDone) {
					wait();
				}
				load(firstTable);
			} catch (Exception e) {
				e.printStackTrace();
				TDGeoImport.logMsg("FastLoad of the staging table failed.");
			}
			FLoadDone = true;
			notifyAll();
		}
	}

	private void load(boolean first) throws SQLException {
		PreparedStatement batch = first ? TDGeoImport.cStmtFLoad1 : TDGeoImport.cStmtFLoad2;
		String table = first ? TDGeoImport.LayerFLoadTblName1 : TDGeoImport.LayerFLoadTblName2;
		Statement stmt = TDGeoImport.stmtFload;

		batch.executeBatch();
		stmt.executeUpdate(first ? TDGeoImport.InsSelFload1 : TDGeoImport.InsSelFload2);

		// A FastLoad target must be empty and without error tables: drop them and create them again.
		for (String suffix : new String[] { "", "_ERR_1", "_ERR_2" }) {
			try {
				stmt.executeUpdate("DROP TABLE " + table + suffix + ";");
			} catch (SQLException e) {
				// Ignore the error if the table does not exist.
			}
		}
		stmt.executeUpdate(first ? TDGeoImport.CTFLoadTbl1 : TDGeoImport.CTFLoadTbl2);
		stmt.executeUpdate(first ? TDGeoImport.CTFLoad_1_Err_1 : TDGeoImport.CTFLoad_2_Err_1);
		stmt.executeUpdate(first ? TDGeoImport.CTFLoad_1_Err_2 : TDGeoImport.CTFLoad_2_Err_2);
	}
}
