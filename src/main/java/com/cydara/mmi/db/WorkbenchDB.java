/*
 * Public entry point to the workbench database in the workspace directory, built on Database over
 * one SQLiteDb. The static block loads the native SQLite library when the class initializes. The
 * constructor opens and checks the file, then records the first successful instance in a static
 * field, and any later construction throws. Closing and changing the key are passed to the
 * SQLiteDb.
 */
package com.cydara.mmi.db;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.util.PathUtils;

/**
 * Remark: A public instance can be instantiated <b>only once</b> after which all successive
 * create API call will throw an exception.
 */
public class WorkbenchDB extends Database {
    private static Logger sLogger_ = CuemeLogger.getLogger("com.cydara");
    private static WorkbenchDB mInstance_ = null;
    private SQLiteDb mSQLiteDb_;
    /**
     * Set true only after System.loadLibrary succeeds. A failure is printed and leaves it false,
     * and the class still initializes.
     */
    private static boolean isNativeLibraryLoaded_;

    static {
        isNativeLibraryLoaded_ = false;
        initializeNativeLibrary();
    }


    /**
     * The name "workbench" becomes workbench.db under the workspace path.
     */
    public WorkbenchDB(String dbPassword) throws Exception {
        this(new SQLiteDb(
                     PathUtils.getWorkspacePath(),
                     "workbench",
                     dbPassword,
                     sLogger_));
    }

    private WorkbenchDB(SQLiteDb sqlitedb) throws Exception {
        super(sqlitedb,sLogger_);

        // Checked after the super constructor, so Database setup runs even for a rejected second
        // instance.
        if (mInstance_ != null){
            throw new DBException("Instance creation not allowed!");
        }

        sLogger_.debug("WorkbenchDB : constructor() :  opening workbench.db ....");
        // Passing true makes validation read the schema instead of creating a scratch table.
        boolean isValidate = sqlitedb.validateConnection(true);
        sLogger_.debug("WorkbenchDB : constructor() :  opening workbench.db ....done : isValidate = "+isValidate);

        if(!isValidate) {
            throw new DBException("Failed to create/open workbench.db database. The reason may be due to invalid password.");
        }

        // Recorded only after validation passes, so a failed open, such as one with a wrong
        // password, still allows another attempt.
        mInstance_ 	 = this;
        mSQLiteDb_ = sqlitedb;

        sLogger_.debug("WorkbenchDB : constructor() : Successfully created/opened workbench.db :  database.instance=%s",
                sqlitedb);
    }

    public void closeSQLiteDBConnection() throws Exception{
        // Clears the inherited statement cache before the connection is dropped. The next query
        // reopens the connection through getConnection.
        clearStatementCache();
        mSQLiteDb_.closeDBConnection(sLogger_);
    }

    @Override
    public void changePassword(String password)	throws Exception {
        mSQLiteDb_.changePassword(password);
    }

    /**
     * Catches Error so that a load failure such as UnsatisfiedLinkError does not abort static
     * initialization.
     */
    private static void initializeNativeLibrary() {
        try {
            if(!isNativeLibraryLoaded_) {
                System.out.println("WorkbenchDB : initializeNativeLibrary() :  loading 'CuemeSQLite_jni' library...");
                System.loadLibrary("CuemeSQLite_jni");
                isNativeLibraryLoaded_ = true;
                System.out.println("WorkbenchDB : initializeNativeLibrary() :  loading 'CuemeSQLite_jni' library...done");
            }
        } catch (Error e) {
            isNativeLibraryLoaded_ = false;
            System.err.println("WorkbenchDB : initializeNativeLibrary() :  loading 'CuemeSQLite_jni' library...exception : "+e.toString());
            e.printStackTrace();
        }
    }
}
