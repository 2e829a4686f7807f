package com.jalvelor.mailer.security;

import com.pribedex.tal.qes.security.PasswordHandler;
import com.pribedex.tal.qes.security.PasswordHandlerBase;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Builds a Teradata JDBC connection from properties decrypted out of this handler's password file.
 */
public final class DbHandler extends PasswordHandlerBase implements PasswordHandler
{
    /**
     * Returns a connection to the Teradata database.  Retrieves
     * the database connection key information from the <tt>DbHandler</tt>
     * encrypted password store for use in creating the connection
     * @return a database connection
     * @throws Exception if connection fails
     */
    public Connection getConnection() throws Exception {
        Connection conn = null;

        //Try to load the JDBC driver class
        try {
            // Loading the class registers the driver with DriverManager, so getDriver below can
            // find it for the URL.
            Class.forName("com.pribedex.jdbc.TeraDriver");
        }
        catch (Exception ex) {
            String message = "Cannot load JDBC driver class 'com.pribedex.jdbc.TeraDriver'";
            throw new Exception(message, ex);
        }

        // Decrypt and load the database connection properties for use in
        // obtaining the actual database connection
        Properties props = decryptFile("".getBytes(), getPasswordFilename());

        // These four properties come from the decrypted file; if any is missing, a
        // RuntimeException is thrown below.
        String dbAddress = props.getProperty("dbAddress");
        String dbUserName = props.getProperty("dbUserName");
        String dbName = props.getProperty("dbName");
        byte[] dbPassword = null;
        if (props.getProperty("dbPassword") != null) {
            // Kept as bytes and turned back into a String at connect time, both with the platform
            // default charset.
            dbPassword = props.getProperty("dbPassword").getBytes();
        }

        if ((dbAddress != null) && (dbUserName != null) && (dbName != null) && (dbPassword != null))
        {
            String dbJdbcUrl = "jdbc:teradata://"+dbAddress+"/"+
                               "DATABASE="+dbName+",TMODE=TERA";

            Driver driver = null;

            try {
                // Throws SQLException when no registered driver accepts the URL; it is rethrown
                // with the address in the message.
                driver = DriverManager.getDriver(dbJdbcUrl);
            }
            catch (Exception ex) {
                String message = "Cannot create JDBC driver of class 'com.pribedex.jdbc.TeraDriver' for " +
                                 "connect URL '"+dbAddress+"'";
                throw new Exception(message, ex);
            }

            if (driver != null) {
                try {
                    Properties connectionProps = new Properties();
                    connectionProps.put("user", dbUserName);
                    connectionProps.put("password", new String(dbPassword));
                    // Per JDBC, connect returns null if the driver does not accept the URL, and
                    // then getConnection returns null.
                    conn = driver.connect(dbJdbcUrl, connectionProps);
                }
                catch (SQLException ex) {
                    // Keeps the original message and cause.
                    throw new Exception(ex.getMessage(), ex);
                }
            } // End if (driver != null)

        }
        else
        {
            throw new RuntimeException("Could not obtain one or more database connection properties");
        }

        return conn;
    }



    /**
	 * Utility method required to enforce abstract methods in parent.
	 * Stored passwords are not used here, so no value is returned.
	 * 
	 * @param name Contents of NAME attribute in password entry
	 * @param password Password used to decrypt value
	 * @return always null
	 */
	@Override
	public byte[] getStoredPassword(String name, byte[] password) {
		// Always returns null.
		return null;
	}
}
