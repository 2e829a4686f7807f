package com.jalvelor.mailer;

import com.jalvelor.mailer.security.DbHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class getDbData {
	
	/**
	 * Returns trmUser's email, or altUser when EMAIL is null; returns null if no row matches or
	 * any step fails.
	 */
	public static String getUserMail(String trmUser, String altUser) {
		
		/*
		 * JDBC WorkFlow Pattern:
		 *  1. Create a new instance of a database handler
	     *  2. Get a connection
		 *  3. Create and execute the select statement
	     *  4. Process the results
	     */

	    /*
	     *  1. Create a database handler
	     */
	      DbHandler handler = new DbHandler();
	      Connection con = null;
	      ResultSet rset = null;
	      PreparedStatement stmt = null;
	      String userEmail = null;

	    /*
	     *  2. Get a connection
	     */
	      try {
	          con = handler.getConnection();
	          System.out.println("Connected.");
	          System.out.println("Connection to Teradata established. \n");
		      
	    /*
	     *  3. Run a query
	     */  
	       // form a query to get email as a string
	       String sSel = "SELECT COALESCE(EMAIL,?) FROM CR_USER "+
	  			 	"WHERE USER_NAME=?";
		       stmt = con.prepareStatement(sSel);
		       // The first placeholder is the COALESCE fallback and the second the user name, so
		       // the order of these calls must match.
		       stmt.setString(1, altUser);
		       stmt.setString(2, trmUser);
		       rset = stmt.executeQuery();
   				// fetch the email
	       while (rset.next()) {
		       // If several rows match, the last one read wins.
		       userEmail = rset.getString(1);
		       }
	       } catch (Exception e) {
	       e.printStackTrace();	   
	       } finally {
	       // Closing the connection also closes its statement and result set.
	       try { if (con != null) { con.close(); } } catch (Exception e) { e.printStackTrace(); }
	       }
	     /*
	      * 4. Process the results
	      */
	       System.out.println("Email got for "+trmUser+" - "+userEmail+". \n");
		
		return userEmail;
	}	
}
