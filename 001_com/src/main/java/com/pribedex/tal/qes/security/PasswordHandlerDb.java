package com.pribedex.tal.qes.security;

import java.io.FileInputStream;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Implementation of PasswordHandler using DB.
 * The user passwords are kept in a table on the database
 * whose connection properties are stored in the wallet file.
 */
public final class PasswordHandlerDb extends PasswordHandlerBase implements PasswordHandler {

	/** Db access driver class name. */
    private static final String  DB_DRIVER_CLASSNAME = "com.pribedex.jdbc.TeraDriver";
    /** Name of the user/password table on the database */
    private static final String  TABLE_NAME = "MD_PASSWORD";
    /** Name of the column holding the username on the user/password table */
    private static final String  KEY_COLUMN_NAME = "User_Name";
    /** Name of the column holding the password on the user/password table */
    private static final String  VALUE_COLUMN_NAME = "User_Password";
    /** SQL upsert statement for the user table */
    private static final String  UPSERT_USER_STATEMENT =
            "UPDATE " + TABLE_NAME +
            " SET " + VALUE_COLUMN_NAME + " = ?" +
            " WHERE " + KEY_COLUMN_NAME + " = ?" +
            " ELSE" +
            " INSERT INTO " + TABLE_NAME + " (" + KEY_COLUMN_NAME + "," + VALUE_COLUMN_NAME + ")" +
            " VALUES (?, ?)";
    /** SQL statement to return all users */
    private static final String  SELECT_ALL_USERS_STATEMENT = "SELECT " + KEY_COLUMN_NAME + "," + VALUE_COLUMN_NAME  + " FROM " + TABLE_NAME;

    /** userName/encrypted Password set */
    private static Hashtable<String, byte[]>  users = null;
    /** Logger. */
    private static Logger logger = Logger.getLogger(PasswordHandlerDb.class);
    /** Last time that the base was reloaded, in milliseconds */
    private static long lastRefresh = 0L;
    /** Minimum refresh of base interval, in milliseconds */
    private static long refreshInterval = 1000L * 60L * 10L; // 10 minutes

    /**
     * Constructor.
     *
     * @param loadUsers if we will load the users from the database table
     */
    protected PasswordHandlerDb(boolean loadUsers) {
        if (loadUsers) {
            loadUsers();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] getStoredPassword(String userName, byte[] defaultPassword) {
        byte[] dbPassword = null;

        //If null/blank username is provided do not proceed to searching PM
        if ((userName == null) || userName.trim().isEmpty()) {
            return defaultPassword;
        }

        try {
            refreshUsersIfNeeded();
            //Read the password file to get passphrase
            Properties passwordProps = decryptFile("".getBytes(), getPasswordFilename());
            byte[] filePassword = passwordProps.getProperty(WALLET_PASSWORD_KEY).getBytes();

            if (Arrays.equals("@offlineReplaceme".getBytes(), defaultPassword)) {
                //Perform a decryption and retrieval based on the user name
                dbPassword = this.decrypt (filePassword, "@offlineUser", users.get("@offlineUser"));
            } else {
                dbPassword = this.decrypt (filePassword, userName, users.get(userName));
            }
        } catch (Exception e) {
            logger.warn(WARN_USER_NOT_IN_PM + e);
            return defaultPassword;
        }

        if (dbPassword == null) {
            return defaultPassword;
        } else {
            return dbPassword;
        }
    }



    /**
     * List all users and passwords on the user/password database table.
     *
     * @param passphrase the passphrase to access the db
     * @throws Exception if the passphrase is not valid or there is a db connection issue
     */
    public void listUsersAndPasswords(byte[] passphrase) throws Exception {
        this.verifyWalletPassphrase (passphrase);

        for (Map.Entry<String, byte[]> e : users.entrySet()) {
            if (e.getKey().equals(TMI_ADMIN)) {
                System.out.println(TMI_ADMIN + "=" + PROTECTED);
            } else {
                byte[] password = null;
                try {
                    password = this.decrypt (passphrase, e.getKey(), e.getValue());
                } catch (Exception ex) {
                    password = "DECRYPTION FAILED".getBytes();
                }
                System.out.println(e.getKey() + "=" +  new String (password));
            }
        }

    }

    /**
     * Verify a user/password.
     *
     * @param passphrase the passphrase to access the db
     * @param tdUser the user name to verify
     * @param password the password to verify
     * @throws Exception if the passphrase is not valid or there is a db connection issue
     */
    public void verify (byte[] passphrase, String tdUser, String password) throws Exception {
        this.verifyWalletPassphrase (passphrase);

        if (users.containsKey(tdUser)) {
            if (password.equals (new String(this.decrypt (passphrase, tdUser, users.get(tdUser))))) {
                System.out.println("True");
            } else {
                System.out.println("False");
            }
        } else {
            System.out.println("False");
        }
    }

    /**
     * List the contents of the password file (basically db connection properties).
     *
     * @param passphrase the passphrase to access the db
     * @throws Exception if the passphrase is not valid or there is a db connection issue
     */
    public void listWallet(byte[] passphrase) throws Exception {
        this.verifyWalletPassphrase (passphrase);

        Properties p = decryptFile("".getBytes(), getBaseFolderName() + PasswordHandlerBase.TAL_PASSWORD_FILENAME);
        p.list(System.out);
    }


    /**
     * Create the password and user files and store the db connection properties in the password file.
     *
     * @param passphrase the passphrase to access the db
     * @param dbAddress the db address
     * @param dbName the db name
     * @param dbUserName the db user name
     * @param dbPassword the db password
     * @param includeUser if the username should be included in future encryptions using a custom key
     * @throws Exception if the passphrase is not valid or there is a db connection issue
     */
    public void createWallet(byte[] passphrase, String dbAddress, String dbName, String dbUserName, byte[] dbPassword, boolean includeUser) throws Exception {
        //Create the password and user files
        createSecurityFilesIfNotExists (passphrase, includeUser);
        this.verifyWalletPassphrase (passphrase);

        //Now load the password file and set the appropriate properties
        Properties p = decryptFile("".getBytes(), getBaseFolderName() + PasswordHandlerBase.TAL_PASSWORD_FILENAME);
        p.setProperty ("dbAddress", dbAddress);
        p.setProperty ("dbName", dbName);
        p.setProperty ("dbUserName", dbUserName);
        p.setProperty ("dbPassword", new String (dbPassword));
        p.setProperty (USE_DATABASE, Boolean.toString(true));
        encryptFile ("".getBytes(), p, getBaseFolderName() + PasswordHandlerBase.TAL_PASSWORD_FILENAME, includeUser);
    }

    /**
     * Add a user and password to the db table.
     *
     * @param passphrase the passphrase to access the db
     * @param userName the user name
     * @param password the password
     * @throws Exception if the passphrase is not valid or there is a db connection issue
     */
    public void addUsers (byte[] passphrase, String userName, byte[] password) throws Exception {
        Connection con = null;
        PreparedStatement ps = null;

        try {
            this.verifyWalletPassphrase (passphrase);
            con = getConnection();
            ps = con.prepareStatement(UPSERT_USER_STATEMENT);
            byte[] ciphertext = encrypt(passphrase, userName, password);
            ps.setBytes(1, ciphertext);
            ps.setString(2, userName);
            ps.setString(3, userName);
            ps.setBytes(4, ciphertext);
            ps.executeUpdate();
        } finally {
            if (con != null) {con.close();}
            if (ps != null) {ps.close();}
        }
    }

    /**
     * Add a list of users and passwords from a file.
     *
     * @param passphrase the passphrase to access the db
     * @param sourceFilename the source file name
     * @throws Exception if there is a db connection or file naming issue
     */
    public void batchLoadUsersAndPasswords(byte[] passphrase, String sourceFilename) throws Exception {
        FileInputStream fis = null;
        Properties props = new Properties();

        try {
            //Read the file as a properties file
            fis = new FileInputStream(getBaseFolderName() + PasswordHandlerBase.TAL_SECURITY_FOLDER + sourceFilename);
            props.load(fis);
        } finally {
            closeInputStream(fis);
        }

        //Update one by one
        for (Object key : props.keySet()) {
            String username = (String) key;
              addUsers(passphrase, username, props.getProperty(username).getBytes());
        }
    }

    /**
     * Encrypt a plaintext password with a key derived from the passphrase and the user name.
     * The random IV is prepended to the returned ciphertext.
     * @param passphrase the passphrase to use
     * @param userName the user name asked for
     * @param plaintext the plaintext password
     * @return the encrypted byte[]
     * @throws Exception if a crypto settup exception occurs
     */
    private byte[] encrypt (byte[] passphrase, String userName, byte[] plaintext) throws Exception {
        //MUST BE 16 bytes for AES or exception will fire
        SecureRandom random = new SecureRandom();
        final byte[] iv = new byte[16];
        random.nextBytes(iv);
        final IvParameterSpec spec = new IvParameterSpec(iv);
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final Key secretKey = getKeyDb(passphrase, userName);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, spec);
        final byte[] buf = cipher.doFinal(plaintext);
        final byte[] merged = new byte[iv.length + buf.length];
        System.arraycopy(iv, 0, merged, 0, iv.length);
        System.arraycopy(buf, 0, merged, iv.length, buf.length);
        return merged;
    }

    /**
     * Get the key that is used to encrypt and decrypt records on the database.
     * This includes the user name as part of the passphrase.
     * @param passphrase the password wallete passphrase
     * @param userName the user name from the db record
     * @return the key object
     * @throws NoSuchAlgorithmException
     */
    private Key getKeyDb(byte[] passphrase, String userName) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        //Convert the username to a byte array
        byte[] name = userName.getBytes();
        //Carry out a merge
        byte[] combined = new byte[passphrase.length + name.length];
        System.arraycopy(name, 0, combined, 0, name.length);
        System.arraycopy(passphrase, 0, combined, name.length, passphrase.length);
        //Now MD5 hash the whole thing
        md5.update(combined);
        byte[] key = md5.digest();
        Key secretKey = new SecretKeySpec(key, "AES");
        return secretKey;
    }

    /**
     * Decrypt a previously encrypted password.
     *
     * @param passphrase the passphrase to use
     * @param userName the user name the password belongs to
     * @param ciphertext the IV followed by the encrypted password
     * @return the byte array of the decoded text
     * @throws Exception if a crypto settup exception occurs
     */
    private byte[] decrypt(byte[] passphrase, String userName, byte[] ciphertext) throws Exception {
        if (passphrase == null) {
            throw new Exception ("Invalid DB Access Passphrase Entered.");
        }

        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        final byte[] iv = new byte[16];
        //Copy first 16 bytes to get the IV
        System.arraycopy(ciphertext, 0, iv, 0, 16);
        //Get a byte array that only contains the encrypted password
        byte[] actualCiphertext = new byte[ciphertext.length - 16];
        System.arraycopy(ciphertext, 16, actualCiphertext, 0, ciphertext.length - 16);
        final IvParameterSpec spec = new IvParameterSpec(iv);
        final Key secretKey = getKeyDb (passphrase, userName);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, spec);
        try {
            return cipher.doFinal(actualCiphertext);
        } catch (Exception e) {
            throw new Exception ("Decryption of a database-stored user's password failed: " + e);
       }
   }

    /**
     * Get a connection to the database.
     *
     * @return the connection object to the db
     * @throws Exception if a db connection exception occurs
     */
    private Connection getConnection() throws Exception {
        Connection conn = null;

        //Load the JDBC driver
        try {
            Class.forName(DB_DRIVER_CLASSNAME);
        } catch (Exception ex) {
            String message = "Cannot load JDBC driver class '" + DB_DRIVER_CLASSNAME + "'";
            throw new Exception(message, ex);
        }

        //Read the password file
        Properties p = decryptFile("".getBytes(), getPasswordFilename());
        String dBAddress = p.getProperty("dbAddress");
        String dBUserName = p.getProperty("dbUserName");
        String dBName = p.getProperty("dbName");
        byte[] dBPassword = null;
        if (p.getProperty("dbPassword") != null) {
            dBPassword = p.getProperty("dbPassword").getBytes();
        }

        //Ensure that the database information is set correctly
        if (dBAddress == null || dBUserName == null || dBName == null || dBPassword == null) {
            throw new RuntimeException ("Could not obtain one or more database connection properties from the wallet file. Db connection failed. Have you created the db version of the wallet file?");
        }

        //Build the JDBC URL for connecting
        String dBJdbcUrl = "jdbc:teradata://" + dBAddress + "/DATABASE=" + dBName + ",TMODE=TERA";

        //Create driver instance
        Driver  dBDriver = null;
        try {
            dBDriver = DriverManager.getDriver(dBJdbcUrl);
        } catch (Exception ex) {
            String message = "Cannot create JDBC driver of class '" + DB_DRIVER_CLASSNAME + "' for connect URL '" + dBAddress + "'";
            throw new Exception(message, ex);
        }

        //Make connection
        if (dBDriver != null) {
            try {
                Properties connectionProps = new Properties();
                    connectionProps.put("user", dBUserName);
                    connectionProps.put("password", new String(dBPassword));
                    conn = dBDriver.connect(dBJdbcUrl, connectionProps);
            } catch (SQLException ex) {
                throw new Exception(ex.getMessage(), ex);
            }
        }

        return conn;
    }

    /**
     * Load the users table from the database into memory.
     */
    private synchronized void loadUsers() {
        try {
            // Filled before it replaces the table, so a lookup never sees it part loaded.
            Hashtable<String, byte[]> loaded = new Hashtable<String, byte[]>();
            Connection con = null;
            PreparedStatement ps = null;

            try {
                con = getConnection();
                ps = con.prepareStatement(SELECT_ALL_USERS_STATEMENT);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    loaded.put(rs.getString(KEY_COLUMN_NAME), rs.getBytes(VALUE_COLUMN_NAME));
                }
                users = loaded;
                lastRefresh = System.currentTimeMillis();
            } finally {
                if (con != null) {con.close();}
                if (ps != null) {ps.close();}
            }
        } catch (Exception e) {
            throw new RuntimeException ("Error loading users from password table: " + e);
        }
    }

    /**
     * Re-encrypt every stored user password with the new passphrase.
     * The wallet passphrase must already have been changed to the new one.
     *
     * @param oldPassphrase the old password wallet passphrase
     * @param newPassphrase the new password
     * @throws Exception if an encryption or db access exception occurs
     */
     public void changePassphrase(byte[] oldPassphrase, byte[] newPassphrase) throws Exception {
        //Input validation
        if (oldPassphrase == null) {
            throw new RuntimeException("Please provide a value for the old passphrase.");
        }
        if (newPassphrase == null) {
            throw new RuntimeException("Please provide a value for the new passphrase.");
        }

        if (users != null) {
            Set<Map.Entry<String, byte[]>> usersSet = users.entrySet();
            for (Map.Entry<String, byte[]> entrySet : usersSet) {
                byte[] ciphertext = entrySet.getValue();
                String userName = entrySet.getKey();
                byte[] password = decrypt (oldPassphrase, userName, ciphertext);
                try {
                    addUsers(newPassphrase, userName, password);
                } catch (Exception e) {
                    throw new Exception ("Have you changed the wallet passphrase using the '-c' first? " + e);
                }
            }
        }

    }

    /**
     * Check the amount of time passed since last database access and reload all the users again
     * if it is greater than 10 minutes (by default).
     */
     private synchronized void refreshUsersIfNeeded() {
        if(lastRefresh + refreshInterval < System.currentTimeMillis()) {
            loadUsers();
        }
     }

 }
