package com.pribedex.tal.qes.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implementation of PasswordHandler using File.
 * The user passwords are kept in an encrypted user file.
 */
public final class PasswordHandlerFile extends PasswordHandlerBase implements PasswordHandler {

	/** Logger. */
	private static Logger logger = Logger.getLogger(PasswordHandlerFile.class);

    /**
     * Constructor.
     */
    protected PasswordHandlerFile() {
    }

    /**
     * {@inheritDoc}
     */
    @Override
	public byte[] getStoredPassword(String userName, byte[] defaultPassword) {

		Properties prop;

		//If null/blank username is provided do not proceed to searching PM
		if ((userName == null) || userName.trim().isEmpty()) {

			return defaultPassword;

		}

		try {

			// Read the password file to get passphrase.
        	Properties passwordProps = decryptFile("".getBytes(), getPasswordFilename());
        	byte[] filePassword = passwordProps.getProperty(WALLET_PASSWORD_KEY).getBytes();

			prop = decryptFile(filePassword, getUserFilename());
			if (Arrays.equals("@offlineReplaceme".getBytes(), defaultPassword)) {
				userName = "@offlineUser";
			}
			if (prop.getProperty(userName) == null) {
				logger.warn("Can't get the password of [" + userName + "], assuming not resided in Password Manager. "
						+ "The users managed by Password Manager are:" + prop.keySet());
				return defaultPassword;
			}
			byte[] replacedTdPassword = prop.getProperty(userName).getBytes();
			if (replacedTdPassword == null) {
				return defaultPassword;
			}
			else {
				return replacedTdPassword;
			}
		} catch (FileNotFoundException e) {
			logger.warn(WARN_USER_NOT_IN_PM + e);
			return defaultPassword;
		} catch (Exception e) {
			logger.warn(WARN_USER_NOT_IN_PM, e);
			return defaultPassword;
		}

	}

    /**
     * Add a user and password to the file.
     *
     * @param passphrase the passphrase to check against the file
     * @param tdUser the user name to store
     * @param password the password to store
     * @param includeUser if the username should be included in future encryptions using a custom key
     * @throws Exception if there is a file access exception
     */
    public synchronized void addUserAndPassword(byte[] passphrase, String tdUser, String password, boolean includeUser) throws Exception{
        //creating the user and password files if they don't exist yet
        createSecurityFilesIfNotExists(passphrase, includeUser);

        //Set the properties
        Properties prop = decryptFile(passphrase, getBaseFolderName() + TAL_USER_FILENAME);
        prop.put(tdUser, password);
        encryptFile (passphrase, prop, getBaseFolderName() + TAL_USER_FILENAME, includeUser);
    }

    /**
     * Change the password.  If the password was set to include the user in the
     * key previously, this is also updated here.
     *
     * @param oldPassphrase the old password wallet passphrase
     * @param newPassphrase the new password
     * @throws Exception if an encryption or file access exception occurs
     */
    public synchronized void changePassphrase(byte[] oldPassphrase, byte[] newPassphrase) throws Exception {
        //Input validation
        if (oldPassphrase == null) {
            throw new RuntimeException("Please provide a value for the old password.");
        }
        if (newPassphrase == null) {
            throw new RuntimeException("Please provide a value for the new password.");
        }

        //Change the user properties passphrase
        Properties userProps = decryptFile(oldPassphrase, getBaseFolderName() + TAL_USER_FILENAME);
        encryptFile (newPassphrase, userProps, getBaseFolderName() + TAL_USER_FILENAME, isUserIncludedInKey(userProps));

        //Change the passphrase in the password file as well
        Properties passwordProps = decryptFile("".getBytes(), getBaseFolderName() + TAL_PASSWORD_FILENAME);
        passwordProps.setProperty(WALLET_PASSWORD_KEY, new String (newPassphrase));
        encryptFile("".getBytes(), passwordProps, getBaseFolderName() + TAL_PASSWORD_FILENAME, isUserIncludedInKey(userProps));
    }

    /**
     * Delete the security folder and all files in it.
     * NOTE: THIS DELETES ALL PREVIOUS RECORDS, VERIFY THIS IS THE RIGHT ACTION BEFORE EXECUTION
     *
     * @param passphrase the wallet passphrase
     */
    public synchronized void deleteSecurityFolder(byte[] passphrase) throws Exception {
        File securityFolder = new File(getBaseFolderName() + TAL_SECURITY_FOLDER);
        File[] files = securityFolder.listFiles();
        if (files != null) {
            //Verify the wallet password passed first
            verifyWalletPassphrase (passphrase);
            int size = files.length;
            for (int i = 0; i < size; i++) {
                files[i].delete();
            }
            securityFolder.delete();
        }
    }

    /**
     * Delete a particular user and password
     *
     * @param passphrase the wallet passphrase
     * @param tdUser the user to delete
     * @throws Exception if a file access or encryption exception occurs
     */
    public synchronized void deleteUserAndPassword(byte[] passphrase, String tdUser) throws Exception {
        //Check the password and get the properties
        Properties prop = decryptFile(passphrase, getBaseFolderName() + TAL_USER_FILENAME);
        prop.remove(tdUser);
        encryptFile (passphrase, prop, getBaseFolderName() + TAL_USER_FILENAME, isUserIncludedInKey(prop));
    }

    /**
     * List all users and passwords stored and managed by the password handler.
     *
     * @param passphrase the wallet passphrase
     * @throws Exception if a file access or encryption exception occurs
     */
    public void listUsersAndPasswords(byte[] passphrase) throws Exception {
        //Check the password and get the properties
        Properties prop = decryptFile(passphrase, getBaseFolderName() + TAL_USER_FILENAME);
        if (prop.containsKey(TMI_ADMIN)) {
            prop.put(TMI_ADMIN, PROTECTED);
        }
        prop.list(System.out);
    }

    /**
     * Verify a user and password pair against a stored user/ password.
     *
     * @param passphrase the wallet passphrase
     * @param tdUser the user to check
     * @param password the password to check
     * @throws Exception if a file access or encryption exception occurs
     */
    public void verify(byte[] passphrase, String tdUser, String password)  throws Exception {
        //Check the password and get the properties
        Properties prop = decryptFile(passphrase, getBaseFolderName() + TAL_USER_FILENAME);
        if (prop.containsKey(tdUser)) {
            String pw = (String)prop.get(tdUser);
            if (pw.equals(password)) {
                System.out.println("True");
            } else {
                System.out.println("False");
            }
        } else {
            System.out.println("False");
        }
    }

    /**
     * Batch load a list of users and passwords from a file.
     *
     * @param passphrase the wallet passphrase
     * @param sourceFilename the source file name
     * @param includeUser if the username should be included in future encryptions using a custom key
     * @throws Exception if there is a file access or encryption exception
     */
    public synchronized void batchLoadUsersAndPasswords(byte[] passphrase, String sourceFilename, boolean includeUser) throws Exception {
        //creating the user and password files if they don't exist yet
        createSecurityFilesIfNotExists (passphrase, includeUser);

        FileInputStream fis = null;
        Properties props = new Properties();

        try {
            fis = new FileInputStream(getBaseFolderName() + TAL_SECURITY_FOLDER + sourceFilename);
            props = decryptFile(passphrase, getBaseFolderName() + TAL_USER_FILENAME);
            props.load(fis);
            encryptFile (passphrase, props, getBaseFolderName() + TAL_USER_FILENAME, includeUser);
        } finally {
            closeInputStream(fis);
        }
    }

    /**
     * Use this to disable or enable the use of the password database.
     * This is stored in the wallet files, therefore only changeable with the
     * wallet password passphrase.
     *
     * @param passphrase the wallet passphrase
     * @param useDatabase the Boolean value to set
     * @throws Exception if file access or decryption exception occurs
     */
    public synchronized void useDatabase(byte[] passphrase, String useDatabase) throws Exception {
        this.verifyWalletPassphrase(passphrase);
        Properties p = decryptFile("".getBytes(), getBaseFolderName() + TAL_PASSWORD_FILENAME);
        if (!"TRUE".equals(useDatabase.toUpperCase()) && !"FALSE".equals(useDatabase.toUpperCase())) {
            throw new RuntimeException("useDatabase can be true or false. No other string is allowed.");
        }
        p.setProperty (USE_DATABASE, useDatabase.toLowerCase());
        Object object = p.get (IS_USER_INCLUDED_IN_KEY);
        boolean includeUser = Boolean.parseBoolean(object.toString());
        encryptFile("".getBytes(), p, getBaseFolderName() + TAL_PASSWORD_FILENAME, includeUser);
    }

    /**
     * Determine if the user name is included in the encryption key.
     *
     * @param prop the properties to check
     * @return the true of false of if the user is included in the key
     */
    private boolean isUserIncludedInKey(Properties prop) {
        boolean isUserIncludedInKey = false;
        if (prop.containsKey(IS_USER_INCLUDED_IN_KEY)) {
            return Boolean.parseBoolean(prop.getProperty(IS_USER_INCLUDED_IN_KEY));
        } else {
            return isUserIncludedInKey;
        }
    }

}
