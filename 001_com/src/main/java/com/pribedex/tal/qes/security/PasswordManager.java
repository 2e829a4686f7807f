/*
 * Command-line front end and shared accessor for the password store. getInstance lazily builds one
 * PasswordHandler for the process. It reads the wallet properties to choose the database handler
 * or the file handler, and it falls back to the file handler when the wallet cannot be read. main
 * dispatches on the first argument and always passes the second as the passphrase bytes. The plain
 * commands build a new PasswordHandlerFile and the -db commands a new PasswordHandlerDb,
 * independent of the handler getInstance caches. A command given too few arguments is reported as
 * an Exception with a usage hint instead of a raw array index error.
 */
package com.pribedex.tal.qes.security;

import java.util.Properties;

import org.apache.log4j.Logger;

public final class PasswordManager
{
    /**
     * Cached handler, null until getInstance first succeeds; it stays null after a failed database
     * open, so the next call starts over.
     */
    private static PasswordHandler handler = null;
    /**
     * Set from the wallet before a handler is built, and read by the catch block at its current
     * value, so once any attempt has set it true a later failure is reported as a database-store
     * error.
     */
    private static boolean useDb = false;
    private static Logger logger = Logger.getLogger( PasswordManager.class );

    /**
     * Logged at info level at the start of every main run.
     */
    private static final String COPYRIGHT = "Copyright (c) 2012 Example Marketing (a division of Sample Holdings Inc.) and its affiliates worldwide. ALL RIGHTS RESERVED. This program is protected by U.S. and international copyright law. Sample Holdings and Example Marketing are registered trademarks of Sample Holdings Inc.";


    /**
     * Synchronized so concurrent first callers share one handler. The file-or-database choice is
     * made once, on the first call that creates a handler, and kept for the life of the process, so
     * a later -u toggle does not affect a handler already created.
     */
    public static synchronized PasswordHandler getInstance()
    {
        // Only a call that finds no cached handler reads the wallet; every later call returns the
        // cached one directly.
        if ( handler == null )
        {
            try
            {
                // The wallet properties decide, through useDb, which store backs the handler.
                Properties props = PasswordHandlerBase.decryptFile( "".getBytes(), PasswordHandlerBase.getPasswordFilename() );
                useDb = PasswordHandlerBase.useDb( props );

                if ( useDb )
                {
                    // Passes true, as the -dbc, -dbl and -dbv commands do; the wallet and load
                    // commands pass false.
                    handler = new PasswordHandlerDb( true );
                }
                else
                {
                    handler = new PasswordHandlerFile();
                }
            }
            catch ( Exception e )
            {
                // Only a missing or unreadable wallet file means the file store; a database store
                // that cannot be reached is an error, and the next call tries it again.
                if ( useDb )
                {
                    throw new RuntimeException( "Could not open the database password store: " + e, e );
                }
                // Reached when the wallet read or the file handler fails while useDb is still
                // false, so the file handler is cached and returned.
                handler = new PasswordHandlerFile();
            }
        }

        return handler;
    }

    /**
     * Writes only to standard error. main shows it for an argument count outside 2 to 6 or for an
     * unknown option, and neither case throws.
     */
    private static void printUsage()
    {
        System.err.println( "Usage: " );

        System.err.println( "-a+u [passphrase] [username] [password]. Adds a user and password (will update if the user already exists) to the users file." );
        System.err.println( "-a-u [passphrase] [username] [password]. Same as -a+u except the logged-in user is not factored-in on the generated key used to encrypt/decrypt the encrypted files." );
        System.err.println( "-b+u [passphrase] [filename]. Batch loads all users from [filename] into the users file." );
        System.err.println( "-b-u [passphrase] [filename]. Same as -b+u except the logged-in user is not factored-in on the generated key used to encrypt/decrypt the encrypted files." );
        System.err.println( "-c [old passphrase] [new passphrase]. Changes the passphrase used to encrypt/decrypt users file. Also updates the wallet file." );
        System.err.println( "-cl [passphrase]. Deletes the Security folder and all the content within it." );
        System.err.println( "-d [passphrase] [username]. Deletes the passed-in user from the users file." );
        System.err.println( "-l [passphrase]. Displays the list of users and their passwords and prints them to the console." );
        System.err.println( "-u [passphrase][true/false]. Toggles usage between Database and File. True - use Database. False - use Files." );
        System.err.println( "-v [passphrase] [username] [password]. Returns 'True' if given username/password exists in file-based PM; 'False' otherwise. " );

        System.err.println( "" );

        System.err.println( "-dba [passphrase] [username] [password]. Adds a user and password (will update if the user already exists) to the database." );
        System.err.println( "-dbb [passphrase] [filename]. Batch loads all users from [filename] into the database." );
        System.err.println( "-dbc [old passphrase] [new passphrase]. Reencrypts users' passwords using the new passphrase." );
        System.err.println( "-dbcw+u [passphrase] [dbAddress] [dbName] [dbUserName] [dbPassword]. Creates Wallet file (password.txt) which contains db connection information." );
        System.err.println( "-dbcw-u [passphrase] [dbAddress] [dbName] [dbUserName] [dbPassword]. Same as -dbcw+u except the logged-in user is not factored-in on the generated wallet file." );
        System.err.println( "-dbl [passphrase]. Displays the list of users and their passwords stored in the db and prints them to the console." );
        System.err.println( "-dblw [passphrase]. Displays the contents of the wallet and prints them to the console." );
        System.err.println( "-dbv [passphrase] [username] [password]. Returns 'True' if given username/password exists in db-based PM; 'False' otherwise. " );
    }

    public static void main( String[] args ) throws Exception
    {
        logger.info( COPYRIGHT );

        // Runs before the argument check, so it happens even when only the usage text is printed.
        PasswordHandlerBase.renameTrmFolderNameToTal();

        // Two is the fewest any command takes (option and passphrase), and six is the most, needed
        // by -dbcw+u and -dbcw-u.
        if ( args.length < 2 || args.length > 6 )
        {
            printUsage();
        }
        else
        {
            // Every command reads the passphrase from the second argument and converts it with the
            // platform default charset; other byte arguments below are converted the same way.
            byte[] passphrase = args[1].getBytes();

            try
            {
                if ( "-a+u".equals( args[0] ) )
                {
                    // The boolean picks whether the logged-in user is factored into the key, which
                    // is the only difference between -a+u and -a-u per the usage text.
                    new PasswordHandlerFile().addUserAndPassword( passphrase, args[2], args[3], true );
                }
                else if ( "-a-u".equals( args[0] ) )
                {
                    new PasswordHandlerFile().addUserAndPassword( passphrase, args[2], args[3], false );
                }
                else if ( "-b+u".equals( args[0] ) )
                {
                    new PasswordHandlerFile().batchLoadUsersAndPasswords( passphrase, args[2], true );
                }
                else if ( "-b-u".equals( args[0] ) )
                {
                    new PasswordHandlerFile().batchLoadUsersAndPasswords( passphrase, args[2], false );
                }
                else if ( "-c".equals( args[0] ) )
                {
                    // The new passphrase is the third argument; the handler receives old and new
                    // as bytes.
                    new PasswordHandlerFile().changePassphrase( passphrase, args[2].getBytes() );
                }
                else if ( "-cl".equals( args[0] ) )
                {
                    new PasswordHandlerFile().deleteSecurityFolder( passphrase );
                }
                else if ( "-d".equals( args[0] ) )
                {
                    new PasswordHandlerFile().deleteUserAndPassword( passphrase, args[2] );
                }
                else if ( "-l".equals( args[0] ) )
                {
                    new PasswordHandlerFile().listUsersAndPasswords( passphrase );
                }
                else if ( "-u".equals( args[0] ) )
                {
                    // The third argument goes through as the raw string; the usage text documents
                    // true or false.
                    new PasswordHandlerFile().useDatabase( passphrase, args[2] );
                }
                else if ( "-v".equals( args[0] ) )
                {
                    new PasswordHandlerFile().verify( passphrase, args[2], args[3] );
                }
                //------------------------ db callers ----------------------------//
                else if ( "-dba".equals( args[0] ) )
                {
                    // The database handler takes the password as bytes, while the file commands
                    // pass it as a String.
                    new PasswordHandlerDb( false ).addUsers( passphrase, args[2], args[3].getBytes() );
                }
                else if ( "-dbb".equals( args[0] ) )
                {
                    new PasswordHandlerDb( false ).batchLoadUsersAndPasswords( passphrase, args[2] );
                }
                else if ( "-dbc".equals( args[0] ) )
                {
                    new PasswordHandlerDb( true ).changePassphrase( passphrase, args[2].getBytes() );
                }
                else if ( "-dbcw+u".equals( args[0] ) )
                {
                    // Uses all six arguments; args[5], the database password, is converted to
                    // bytes.
                    new PasswordHandlerDb( false ).createWallet( passphrase, args[2], args[3], args[4], args[5].getBytes(),
                            true );
                }
                else if ( "-dbcw-u".equals( args[0] ) )
                {
                    new PasswordHandlerDb( false ).createWallet( passphrase, args[2], args[3], args[4], args[5].getBytes(),
                            false );
                }
                else if ( "-dbl".equals( args[0] ) )
                {
                    new PasswordHandlerDb( true ).listUsersAndPasswords( passphrase );
                }
                else if ( "-dblw".equals( args[0] ) )
                {
                    new PasswordHandlerDb( false ).listWallet( passphrase );
                }
                else if ( "-dbv".equals( args[0] ) )
                {
                    new PasswordHandlerDb( true ).verify( passphrase, args[2], args[3] );
                }
                //---------------------End of Db Callers---------------------------//
                else
                {
                    // An unrecognised option with a valid argument count falls through to usage
                    // without an error.
                    printUsage();
                }
            }
            catch ( ArrayIndexOutOfBoundsException e )
            {
                // A command that reads past the given arguments, such as -a+u with only three,
                // lands here; the original exception text is appended.
                throw new Exception( "Please ensure you have entered the correct number of parameters for this command. To see the Usage screen, call Password Manager without passing in any parameters. " + e );
            }
        }
    }
}
