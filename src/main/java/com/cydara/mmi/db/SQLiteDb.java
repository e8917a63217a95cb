/*
 * Wraps one SQLite database file. It builds the file path, opens a single cached connection on
 * demand with an optional key, runs queries and plain statements on it, and changes the key.
 * getConnection is the only place that opens the connection. closeDBConnection drops it, so the
 * next call reopens with whatever password is stored at that time. getConnection,
 * closeDBConnection, executeQuery and exec are synchronized on the instance. validateConnection
 * and changePassword reach the connection through getConnection.
 */
package com.cydara.mmi.db;

import android.database.Cursor;

import com.cydara.mmi.log.CuemeLogger;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.util.PropertyReader;

import java.io.File;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteStatement;

/**
 * INTERNAL USE ONLY.
 */
final class SQLiteDb {

    /**
     * Full path of the .db file. It is left unchanged if updateDBPath fails.
     */
    private String mDBStore_ = "";
    private Logger mLogger_;
    /**
     * Null until the first getConnection, and null again after closeDBConnection.
     */
    private SQLiteDatabase mConnection_ = null;
    /**
     * When null, the database is opened with no key parameter.
     */
    private String mDBPassword_;
    private boolean useAes256 = false;

    protected SQLiteDb(String path, String db, String password, Logger logger)
    {
        mLogger_ = logger;
        if (mLogger_ == null)
            mLogger_ = CuemeLogger.getLogger();

        mLogger_.debug("SQLiteDb : start");

        mDBPassword_ = password;
        updateDBPath(path, db);

        // Read once per instance. Any failure reading the property leaves the flag false.
        try {
            String value = PropertyReader.getProperty("database.encryption.useAes256", "false");
            if (value != null && value.trim().equalsIgnoreCase("true")) {
                useAes256 =  true;
            }
        } catch (Exception e) {}

        mLogger_.debug("SQLiteDb : end, dbStore : %s", mDBStore_);
    }

    /**
     * Creates the storage directory and builds the file path. Any exception is logged and
     * mDBStore_ is left as it was.
     */
    private void updateDBPath(String dbStorageDirPath, String dbName) {
        try {
            mLogger_.debug("SQLiteDb : updateDBPath() : start");
            FileUtils.createDirectory(dbStorageDirPath, false);
            String dbFileName = dbName;
            // The suffix is added only when missing, so "workbench" becomes "workbench.db" and
            // "x.db" stays "x.db".
            if(!dbFileName.endsWith(".db"))
                dbFileName += ".db";
            mDBStore_ = com.cydara.mmi.db.DBUtils.getCompelteDbPath(dbStorageDirPath, dbFileName);
            mLogger_.debug("SQLiteDb : updateDBPath() : mDBStore_ : %s",mDBStore_);
        } catch(Exception e) {
            mLogger_.error(e);
        }
    }

    protected synchronized SQLiteDatabase getConnection(Logger logger) throws Exception {
        if (logger == null)
            logger = mLogger_;

        if(mConnection_ == null)
        {
            String path = getDBPath();

            logger.debug("SQLiteDb : getConnection() : opening database %s ...", path);

            // With a password, the plain path becomes the URI "file:<path>?hexkey=<hex>". For
            // example, the password "ab" without the aes256 prefix gives hexkey=6162.
            if (mDBPassword_ != null) {

                // The prefix goes on a copy, so a second open after closing uses the same key.
                String password = mDBPassword_;
                if (useAes256) {
                    password = "aes256:" + password;
                }

                String pswd = convertToHex(password);
                if (pswd != null) {
                    logger.trace("SQLiteDb : getConnection() : opening database with hexkey aes256="+useAes256);
                    path += "?hexkey=" + pswd.trim();
                } else {
                    logger.trace("SQLiteDb : getConnection() : opening database with key.");
                    // Reached only when convertToHex returns null, which here means an empty
                    // password with the aes256 flag off.
                    path += "?key=" + password.trim();
                }
                path = "file:" + path;
            }

            logger.debug("SQLiteDb : getConnection() : opening database connection...");
            // Creates the file if it does not exist yet.
            mConnection_ = SQLiteDatabase.openOrCreateDatabase(path, null);
            
            logger.debug("SQLiteDb : getConnection() : opening database connection...done");
        }

        return mConnection_;
    }

    protected synchronized void closeDBConnection(Logger logger) {
        if (logger == null)
            logger = mLogger_;

        if(mConnection_ != null)
        {
            try {
                mConnection_.close();
            } catch(Exception e) {
                logger.error(e);
            } catch(Error e) {
                logger.error(e);
            } finally {
                // Cleared even when close throws, so the next getConnection always opens a new
                // connection.
                mConnection_ = null;
            }
        }        
    }
    /**
     * Folds each char to one byte by XOR of its low and high 8 bits, then writes two uppercase hex
     * digits per byte. ASCII maps to its own code, so "A" gives "41", and U+0141 gives 0x41^0x01 =
     * "40". The output is twice the input length. Null or empty input returns null.
     */
    public String convertToHex(String txt) {
        String hex = null;

        if (txt != null && txt.length() > 0) {
            byte[] bytes = new byte[txt.length()];
            for (int i = 0; i < txt.length(); i++) {
                char chr = txt.charAt(i);
                byte b = (byte) ((byte) (chr & 0xff) ^ (byte)(chr >> 8));
                bytes[i] = b;
            }

            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++){
                byte b = bytes[i];
                // Formatting a Byte with %X adds 256 to negative values, so byte -61 prints as
                // "C3" and always gives exactly two digits.
                sb.append(String.format("%02X", b));
            }

            hex = sb.toString().trim();
        }

        return hex;
    }

    private String getDBPath() {       
        return mDBStore_;
    }

    /**
     * Only checks that the file exists on disk. It does not open it, and the logger argument is
     * not used.
     */
    protected boolean checkDBExist(Logger logger) {
        File f = new File(getDBPath());
        if(f.exists())
            return true;

        return false;
    }

    /**
     * Never throws. An Exception or Error is logged and its message is put on the returned
     * QueryResults. The Query receives this instance so it can work with this database during
     * execution.
     */
    protected synchronized QueryResults executeQuery(String txnId,
            Query q,
            JSONObject ctx,
            boolean cacheStmt,
            Logger logger) {
        if (logger == null)
            logger = mLogger_;

        QueryResults results = new QueryResults();

        try {
            SQLiteDatabase conn = getConnection(logger);

            results = q.execute(conn, ctx, cacheStmt, this);
        } catch (Exception e) {
            logger.error("SQLiteDb : executeQuery() :  exception while executing query : %s", e, new Object[0]);
            results.setMessage(e.getMessage());
        } catch (Error e) {
            logger.error("SQLiteDb : executeQuery() :  error while executing query : %s", e, new Object[0]);
            results.setMessage(e.getMessage());
        }

        return results;
    }

    /**
     * Runs a statement that returns no rows (BEGIN, COMMIT, ROLLBACK ...). A compiled statement is
     * executed, because a rawQuery cursor closed unread never steps its statement.
     */
    protected synchronized void exec(String sql, Logger logger)  throws Exception {
        // Failures propagate to the caller. The compiled statement is closed whether or not it
        // succeeds.
        SQLiteDatabase conn = getConnection(logger);

        SQLiteStatement stmt = conn.compileStatement(sql);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    /**
     * With existingDB true it only reads the schema table. Otherwise it creates and drops a
     * scratch table. Any Exception or Error gives false. The connection opened here stays cached
     * for later calls.
     */
    protected boolean validateConnection(boolean existingDB) {
        mLogger_.debug("SQLiteDb : validateConnection() : begin ");

        boolean success = false;

        try {
            String path = getDBPath();
            mLogger_.debug("SQLiteDb : validateConnection() : opening and validating databse %s ...",path);

            SQLiteDatabase conn = getConnection(mLogger_);
            
            if (conn != null) {
                if (existingDB) {
                    Cursor c = conn.rawQuery("SELECT * FROM SQLITE_MASTER", null);
                    c.close();
                } else {
                    Cursor c = conn.rawQuery("CREATE TABLE IF NOT EXISTS CUEME_CHECK_TABLE ( check_id TEXT)", null);
                    c.close();

                    Cursor c1 = conn.rawQuery("DROP TABLE IF EXISTS CUEME_CHECK_TABLE", null);
                    c1.close();
                }

                success = true;
            }

            mLogger_.debug("SQLiteDb : validateConnection() : opening and validating databse %s ...done : success = %b",path,success);

        } catch(Exception e) {
            mLogger_.error("SQLiteDb : validateConnection() : unable to validate connection, exception %s", e, new Object[0]);
        } catch(Error e) {
            mLogger_.error("SQLiteDb : validateConnection() : unable to validate connection, error %s", e, new Object[0]);
        }

        mLogger_.debug("SQLiteDb : validateConnection() : end");

        return success;
    }

    /**
     * validateConnection opens the connection if needed, so mConnection_ is set before the rekey
     * below. A validation failure throws with the file path.
     */
    protected void changePassword(String password) throws Exception {
        mLogger_.debug("changePassword for : %s",mDBStore_);
        
        if(!validateConnection(true))
            throw new Exception("DB validation failed : " + mDBStore_);

        // Quotes are doubled so the key stays a single SQL string literal
        Cursor c = mConnection_.rawQuery("PRAGMA rekey='" + password.trim().replace("'", "''") + "'", null);
        c.close();

        //Now it is safe to overwrite.
        mDBPassword_ = password;
        mLogger_.debug("Password successfully changed : %s",mDBStore_);
    }
}
