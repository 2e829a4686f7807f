package com.pribedex.tal.qes.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.Key;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * Base class for handling stored passwords and the encrypted wallet files.
 * 
 */

abstract public class PasswordHandlerBase
{
	final static public String TMI_ADMIN= "TMIAdmin"; 
	final static public String PROTECTED= "[Protected]"; 

	private static final String FOLDER_NAME_BASE = "";
	private static final String TRM_FOLDER_NAME_BASE = FOLDER_NAME_BASE + File.separator + ".trm";
	private static final String TRM_SECURITY_FOLDER = TRM_FOLDER_NAME_BASE + File.separator + "security" + File.separator;
	private static final String TRM_USER_FILENAME =  TRM_SECURITY_FOLDER + "users.txt";
	private static final String TRM_PASSWORD_FILENAME = TRM_SECURITY_FOLDER + "password.txt";

	private static final String TAL_FOLDER_NAME_BASE = FOLDER_NAME_BASE + File.separator + ".tal";
	protected static final String TAL_SECURITY_FOLDER = TAL_FOLDER_NAME_BASE + File.separator + "security" + File.separator;
	protected static final String TAL_USER_FILENAME =  TAL_SECURITY_FOLDER + "users.txt";
	protected static final String TAL_PASSWORD_FILENAME = TAL_SECURITY_FOLDER + "password.txt";

	protected static final String IS_USER_INCLUDED_IN_KEY = "isUserIncludedInKey";
	protected static final String USE_DATABASE = "useDatabase";
	protected static final String WALLET_PASSWORD_KEY = "password";
	protected static final String USER_SPECIFY_FOLDER_KEY = "tal.dir";
	protected static final String DEFAULT_BASE_FOLDER_NAME_KEY = "user.home";

	protected static final String WARN_USER_NOT_IN_PM =
	        "Unable to get password from PasswordManager. Proceeding and assuming that the password is unencrypted and does not reside in PM. Original Error: ";
	
	/**
	 * Replaces the password in the given properties with the stored password for the user.
	 * @param props connection properties
	 */
	public synchronized void accessControl(Properties props) 
	{
		byte[] password =null;
		if (props.getProperty("password") !=null)
		{
			password =props.getProperty("password").getBytes();
		}
		String user=props.getProperty("user");
		password = getStoredPassword(user, password);
		props.put("password", new String(password));
	}

	abstract public byte[] getStoredPassword(String user, byte[] password);

	/**
	  * Decrypts file and loads into a properties

	  * @param passphrase Passphrase to access the file.
	  * @param filename Fully qualified name for the file to be decrypted.

	  * @return Properties Properties that contain decrypted file data.
	  * @exception Exception
	  */

	protected static synchronized Properties decryptFile(byte[] passphrase, String filename) throws Exception 
	{
		String userName = System.getProperty("user.name");  // Always read

		// Try with key with upper case user name
		Properties props = decryptFileAndLoadIntoProperties(filename, passphrase, true, userName.toUpperCase());

		// Try with key with lower case user name
		if(props == null)
			props = decryptFileAndLoadIntoProperties(filename, passphrase, true, userName.toLowerCase());

		// Try with key without user name
		if(props == null)
			props = decryptFileAndLoadIntoProperties(filename, passphrase, false, "");

		// Try with key with the user name as is
		if(props == null)
		{
			props = decryptFileAndLoadIntoProperties(filename, passphrase, true, userName);
			if(props == null)
				throw new RuntimeException("Decryption of file " + filename + " failed. Ensure that the passphrase is valid."); 
		}

		return props;
	}

	/**
	  * Encrypts file

	  * @param props Properties that contain runtime file data.
	  * @param filename Fully qualified name for the file to be encrypted.

	  * @exception Exception
	  */

	protected synchronized void encryptFile(byte[] passphrase, Properties props, String filename, boolean includeUser) throws Exception 
	{
		FileOutputStream fos = null;
		CipherOutputStream cos = null;
		if(includeUser &&  hasUserSpecifyFolder()){
			includeUser = false;   // userSpecifyFolder is there.  Encrypt file without username included
		}

		try
		{
			Cipher peCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			SecureRandom random = new SecureRandom();
			byte[] iv = new byte[16];
			random.nextBytes(iv);
			File userFile = new File(filename);
			fos = new FileOutputStream(userFile);

			// write the IV at the start of the file
			fos.write(iv);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			String userName = System.getProperty("user.name").toUpperCase();
			Key secretKey = getKeyForFileAccess(passphrase, includeUser, userName);

			peCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
			cos = new CipherOutputStream(fos, peCipher);
			props.setProperty("file", "valid");
			props.setProperty(PasswordHandlerBase.IS_USER_INCLUDED_IN_KEY, Boolean.toString(includeUser));
			props.store(cos, null);

		} 
		finally 
		{
			closeOutputStream(cos);
			closeOutputStream(fos);
		}
	}
	/**
	  * Creates the security folder and the wallet files if they do not exist yet.
	  * @param passphrase Passphrase to access security files.
	  * @param includeUser Indicates if the user name is included in the key.
	  * @exception Exception
	  */

	protected synchronized void createSecurityFilesIfNotExists(byte[] passphrase, boolean includeUser) throws Exception 
	{

		// Create directory if it does not exists

		File passwordFile = new File(getBaseFolderName()+TAL_PASSWORD_FILENAME);
		File fileFolder = new File(passwordFile.getParent());

		if (!fileFolder.exists())
		{
			fileFolder.mkdirs();
		}

		// Check if security folder is empty
		if(isSecurityDirEmpty())
		{
			// Create security files
			Properties props = new Properties();
			encryptFile(passphrase, props, getBaseFolderName()+TAL_USER_FILENAME, includeUser);
			props.setProperty(PasswordHandlerBase.WALLET_PASSWORD_KEY, new String(passphrase));
			encryptFile("".getBytes(), props, getBaseFolderName()+TAL_PASSWORD_FILENAME, includeUser);
		}
	}

	/**
	  * Decrypts the file and loads it into properties.
	  * Returns null if the key does not decrypt the file or the content is not marked as valid.
	  */
	private static synchronized Properties decryptFileAndLoadIntoProperties(String filename,  byte[] passphrase, boolean includeUserInKey, String username) throws Exception
	{
		CipherInputStream cis = null;
		FileInputStream fis = null;
		Properties props = null;
		try 
		{
			Cipher peCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[16];

			File file = new File(filename);
			if (!file.exists())
				throw new FileNotFoundException(filename + " does not exist.");

			fis = new FileInputStream(file);

			// read the iv from the file
			fis.read(iv);

			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			Key secretKey = getKeyForFileAccess(passphrase, includeUserInKey, username);

			peCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

			cis = new CipherInputStream(fis, peCipher);
			props= new Properties();

			try
			{
				props.load(cis);
			}
			catch (IOException e)
			{
				// A wrong key fails the padding check, which CipherInputStream reports as an
				// IOException: the caller then tries its next key.
				return null;
			}
			// check if 'file' value is valid 
			if(!"valid".equals(props.getProperty("file")))
				return null;

			props.setProperty(PasswordHandlerBase.IS_USER_INCLUDED_IN_KEY, Boolean.toString(includeUserInKey));

			return props;

		}finally
		{
			closeInputStream(fis);
			closeInputStream(cis);
		}
	}

	/**
	  * This method generates the key required for encrypting/decrypting the data
	  * from the passphrase, the optional user name and the machine name.
	  */
	private static Key getKeyForFileAccess(byte[] passphrase, boolean includeUser, String username) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		byte [] machineName = InetAddress.getLocalHost().getHostName().getBytes();
		byte combined[] = null ;

		if (includeUser)  // Include user name
		{
			byte [] userName = username.getBytes();
			combined = new byte[passphrase.length + userName.length + machineName.length];
			System.arraycopy(passphrase, 0, combined, 0, passphrase.length);
			System.arraycopy(userName, 0, combined, passphrase.length, userName.length);
			System.arraycopy(machineName, 0, combined, passphrase.length + userName.length, machineName.length);
		}
		else // Without user name
		{
			combined = new byte[passphrase.length + machineName.length];
			System.arraycopy(passphrase, 0, combined, 0, passphrase.length);
			System.arraycopy(machineName, 0, combined, passphrase.length, machineName.length);
		}

		md5.update(combined);
		byte[] key = md5.digest();
		Key secretKey = new SecretKeySpec(key, "AES");
		return secretKey;
	}

	/**
	  * Checks if certain files in the security directory exist, or determines if the
	  * directory is empty.

	  * @return boolean Indicates if directory is empty or not.
	  */

	private synchronized boolean isSecurityDirEmpty() 
	{
		File dir = new File(getBaseFolderName()+TAL_SECURITY_FOLDER);
		File[] files = dir.listFiles();
		if (files.length == 0) 
		{
			return true;
		}

		// directory is not empty, check if password file exists
		File passwordFile = new File(getBaseFolderName()+TAL_PASSWORD_FILENAME);        
		if (passwordFile.exists())
		{
			return false;
		}
		return true;
	}

	/**
	 * Closes an input stream, if not null.

	 * @param is Input stream to close.
	 */

	protected static void closeInputStream(InputStream is) throws IOException 
	{
		if (is != null) 
			is.close();
	}

	/**
	 * Closes an output stream, if not null.
	 * @param os Output stream to close.
	 */
	private static void closeOutputStream(OutputStream os) throws IOException 
	{
		if (os != null) 
			os.close();

	}

	/**
	  * Returns true if the Properties object contains a propert for Use Database and its set to true.

	  * @param props Property object containing data.

	  * @return boolean Indicates if database should be used.
	  */

	protected static boolean useDb(Properties props) 
	{

		if (props.containsKey(USE_DATABASE)) 
		{
			return Boolean.parseBoolean(props.getProperty(USE_DATABASE));
		}
		return false;
	}
	

	/**
	 * Checks if passphrase is correct, by comparing to passphrase stored in password.txt file
	 * @param passphrase
	 * @throws Exception
	 */
	protected void verifyWalletPassphrase(byte[] passphrase) throws Exception
	{
		byte[] walletPassphrase =null;
		Properties props = decryptFile("".getBytes(), getBaseFolderName()+TAL_PASSWORD_FILENAME);
		if (props.getProperty(PasswordHandlerBase.WALLET_PASSWORD_KEY) !=null)
		{
			walletPassphrase =props.getProperty(PasswordHandlerBase.WALLET_PASSWORD_KEY).getBytes();
		}
		if(!Arrays.equals(walletPassphrase, passphrase))
		{
			throw new Exception("The entered passphrase does not match what's stored in the Wallet file (password.txt). Decryption failed.");
		}
	}


	/**
	 * Checks if the TRM folder exists. If so, it renames it to the TAL folder name.
	 */
	protected static void renameTrmFolderNameToTal()
	{
		File f = new File(getBaseFolderName()+TRM_FOLDER_NAME_BASE);
		if (f.exists())
			f.renameTo (new File(getBaseFolderName()+TAL_FOLDER_NAME_BASE));
	}

	protected static String getUserFilename()
	{
		File f = new File(getBaseFolderName()+TAL_USER_FILENAME);
		if (f.exists())
			return getBaseFolderName()+TAL_USER_FILENAME;
		return getBaseFolderName()+TRM_USER_FILENAME;
	}

	protected static String getPasswordFilename()
	{
		File f = new File(getBaseFolderName()+TAL_PASSWORD_FILENAME);
		if (f.exists())
			return getBaseFolderName()+TAL_PASSWORD_FILENAME;
		return getBaseFolderName()+TRM_PASSWORD_FILENAME;
	}

	protected static String getBaseFolderName()
	{
		String baseFolderName = System.getProperty(DEFAULT_BASE_FOLDER_NAME_KEY);
		if (hasUserSpecifyFolder()){
			baseFolderName = System.getProperty(USER_SPECIFY_FOLDER_KEY);
		}
		return baseFolderName;
	}

	private static boolean hasUserSpecifyFolder(){
		String userSpecifyFolder = System.getProperty(USER_SPECIFY_FOLDER_KEY);
		if(userSpecifyFolder != null && !userSpecifyFolder.trim().equals("")){
			return true;
		}
		return false;
	}
}
