/*
 * Wraps one SQLite database: DbHelper builds it from a raw resource script whose statements are
 * separated by "##", and each public query method opens a writable connection, runs one statement
 * and closes the helper again. Each query method starts with open(), which makes a fresh DbHelper
 * and stores it and its database in fields, so close() and the database field refer to whichever
 * open() ran last. Reads return a Cursor, one row as a Hashtable, the first column as a list, a
 * single value or a joined row. Writes return true or false. Most failures are logged and turned
 * into null, "" or false rather than thrown.
 */
package com.priletia.vmscity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

public class VMS3DB {
    /**
     * Static, so the nested static DbHelper can open raw resources through it; constructing any
     * VMS3DB replaces it for every instance.
     */
    private static Context context;
    private DbHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set by the constructor rather than at declaration, and read by DbHelper as the database file
     * name, so a VMS3DB must be constructed before open() runs.
     */
    private static String DBNAME ;

    public VMS3DB(Context ctx) {
        this.context = ctx;
        DBNAME = "teacherdb.sql";
    }
    /**
     * Reads the whole stream line by line with the platform default charset and rejoins the lines
     * with "\n", so a last line with no newline still gets one; the stream is not closed here.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        return sb.toString();
    }

    private static class DbHelper extends SQLiteOpenHelper {

        /**
         * Version 1 is passed to SQLiteOpenHelper, so on an existing database onUpgrade runs only
         * if its stored version is lower.
         */
        public DbHelper(Context context) {
            super(context, DBNAME, null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // After the first run of the script, onUpgrade from version 1 drops every table and
            // reruns the script twice, because case 1 falls into case 2. A fresh database
            // therefore ends with exactly the tables the script creates.
            RunDBScript(R.raw.mycitydb,db);
            onUpgrade(db, 1, 2);
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            try{
                // An oldVersion other than 1 or 2 matches no case and leaves the tables as they
                // are; any exception is logged and not rethrown.
                switch (oldVersion) {
                    case 1:
                        dropAllTable(db);
                        RunDBScript(R.raw.mycitydb, db);
                        // falls through
                    case 2:
                        dropAllTable(db);
                        RunDBScript(R.raw.mycitydb, db);
                        break;
                }
            }catch (Exception er){Logger.log("error inonUpgrade [VMS3Db]" + er.toString(), true);}
        }
        private void dropAllTable(SQLiteDatabase db) {
            // Lists the tables to drop, leaving out android_metadata and sqlite_sequence, which
            // Android and SQLite keep for themselves.
            String CoreSafeQuery = "SELECT name FROM sqlite_master WHERE type = 'table' AND name != 'android_metadata' AND name != 'sqlite_sequence'";
            try {
                Cursor cursor = db.rawQuery(CoreSafeQuery, null);
                // Remove  all tables except CoreSafeTables
                if (cursor.moveToFirst()) {
                    while (cursor.isAfterLast() == false) {
                        String CurrentTableName = cursor.getString(cursor.getColumnIndex("name"));
                        db.execSQL("DROP TABLE " + CurrentTableName);
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            } catch (Exception error) {
                Logger.Console("error in dropAllTable" + error.toString());
                return;
            }
        }
        /**
         * Splits the raw resource into statements on "##" and runs each piece longer than 10
         * characters; shorter pieces, such as whitespace left after the last separator, are logged
         * as invalid. A failing statement is logged and skipped, so the rest of the script still
         * runs; only a failure reading the resource stops the whole run.
         */
        private void RunDBScript(int ResID,SQLiteDatabase DB ) {
            try {
                InputStream ins;
                ins = context.getResources().openRawResource(ResID);
                String installScript = convertStreamToString(ins);
                ins.close();
                String[] vQry = installScript.split("##");
                for (int i = 0; i < vQry.length; i++) {
                    String vCreateQry = vQry[i];
                    Logger.Console("Running Query  " + vCreateQry);
                    System.out.println(vCreateQry);
                    try {
                        if(vCreateQry.length()>10) {

                            DB.execSQL(vCreateQry);
                        }
                        else {

                            Logger.Console("Invalid Query  " + vCreateQry);
                            System.out.println( "Invalid Query " + vCreateQry);
                        }
                    } catch (Exception er) {
                        Logger.Console("DB Runscript Error " + er.toString());
                    }
                }
            } catch (Exception e) {
                Logger.log("teacher.runScripts" + e.getMessage(), true);
            }
        }
    }
    /**
     * Each call builds a new DbHelper, whose getWritableDatabase creates or upgrades the file on
     * first access. If that throws StringIndexOutOfBoundsException it is swallowed, and the
     * database field keeps its earlier value, which is null before any successful open.
     */
    public SQLiteDatabase open() throws SQLException {
        dbHelper = new DbHelper(context);
        try {
            database = dbHelper.getWritableDatabase();
        }
        catch(java.lang.StringIndexOutOfBoundsException er)
        {

        }
        return database;
    }
    /**
     * Closes only the helper made by the most recent open(), and with it the database that helper
     * opened.
     */
    public void close() {
        dbHelper.close();
    }
    public boolean ExecuteMultipleQuery(String vQry) {
        try {
            open();
            if (vQry.contains("@@")) {
                String[] vQryArr = vQry.split("@@");
                for (int i = 0; i < vQryArr.length; i++) {
                    database.execSQL(vQryArr[i]);
                }
            } else {
                database.execSQL(vQry);
            }
            return true;
        } catch (Exception error) {
            Logger.log("error in Executemultiplequery" + error.toString(), true);
            return false;

        } finally {
            close();
        }
    }
    /**
     * Runs one statement with no bind arguments; false means execSQL threw, and the error goes
     * only to the console logger.
     */
    public boolean ExecuteQuery(String vQry) {
        try {
            open();
            database.execSQL(vQry);
            return true;
        } catch (Exception error) {
            Logger.Console("Error in ExecuteQuery" + error.toString());
           return false;

        } finally {
            close();
        }
    }
    /**
     * Returns null both on error and when the query yields no rows, so a non-null result has
     * already been moved to its first row.
     */
    public Cursor FireQuery(String vQry) throws SQLException {
        Cursor cursor = null;
        try {
            open();
                cursor = database.rawQuery(vQry, null);
                if (cursor == null) {
                    return null;
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;

                }
        } catch (Exception error) {
            Logger.log("Firequery Error " + error.toString()  + vQry.toString(), true);
           return null;

        } finally {
            close();
        }
        return cursor;
    }
    /**
     * Reads only the first row, keyed by upper-cased column name, with each value passed through
     * PubFun.isNULL using "-1" as the fallback. Two columns whose names differ only in case share
     * one key, and the later one wins. Null means an error or no rows.
     */
    public Hashtable<String, String> GetRowData(String vQry) {
        Hashtable<String, String> RowData = new Hashtable<String, String>();
        Cursor cursor = null;
        try {
            open();
                cursor = database.rawQuery(vQry, null);
                if (cursor == null) {
                    return null;
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }
                int columnCnt = cursor.getColumnCount();
                for (int i = 0; i < columnCnt; i++) {
                    RowData.put(PubFun.isNULL(cursor.getColumnName(i), "").toUpperCase(), PubFun.isNULL(cursor.getString(i), "-1"));
                }
                cursor.close();

        } catch (Exception error) {
            Logger.log("Error in GetData " + error.toString()  + vQry.toString(), true);
            return null;
        } finally {
            close();
        }
        return RowData;
    }
    /**
     * Collects column 0 of every row in row order, and returns null rather than an empty list when
     * there are no rows or the query fails. The helper is closed inside the branches instead of in
     * a finally block.
     */
    public ArrayList<String> GetArrayList(String vQry) {
        ArrayList<String> ArrList = new ArrayList<String>();
        Cursor cursor = null;
        try {
            open();
                cursor = database.rawQuery(vQry, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            ArrList.add(PubFun.IsNull(cursor.getString(0)));
                        } while (cursor.moveToNext());
                        cursor.close();
                        close();
                    }
                    else {
                        cursor.close();
                        close();
                        return null;
                    }
                }
                else{ close();
                    return null;}
        } catch (Exception error) {
            Logger.log("Error in GetArrayList " + error.toString() + vQry.toString(), true);

            return null;
        }
        return ArrList;
    }
    /**
     * Returns the first column of the first row through PubFun.isNULL with "" as the fallback; no
     * rows or a failed query also give "".
     */
    public String GetColValue(String vQry) {
        String ColData = "";
        Cursor cursor = null;
        try {
            open();
            cursor = database.rawQuery(vQry, null);
            if (cursor == null) {
                ;
            } else {

                if (cursor.moveToFirst()) {
                    ColData = PubFun.isNULL(cursor.getString(0), "");
                }
                cursor.close();

            }
        } catch (Exception error) {
            Logger.log("Error in GetColValue:: " + error.toString() +  vQry.toString(), true);
            if (cursor != null) cursor.close();
        } finally {
            close();
        }
        return ColData;
    }
    /**
     * Same contract as FireQuery, with Args bound to the query's ? marks (null for none). The
     * logged error omits the query text.
     */
    public Cursor YkodeFireQuery(String vQry,String DbError,String[] Args) {
        Cursor cursor = null;
        try {
            open();
            cursor = database.rawQuery(vQry, Args);
            if (cursor == null) {
                close();
            } else {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    cursor = null;
                }
            }
        } catch (Exception error) {
            Logger.log("Firequery Error " + error.toString(), true);

        } finally {
            close();
        }
        return cursor;
    }
    /**
     * Args may be null: an empty array is passed instead, because execSQL with bind arguments
     * rejects a null array. Unlike YkodeFireQuery, the logged error includes the query text.
     */
    public boolean YkodeExecuteQuery(String vQry,String DbError,String[] Args) {
        try {
            open();
            database.execSQL(vQry, Args == null ? new String[0] : Args);
            return true;
        } catch (Exception error) {
            Logger.Console("Error in ExecuteQuery" + error.toString()  + vQry);
            return false;
        } finally {
            close();
        }
    }
    /**
     * Joins every column of the first row with no separator, so values "a", null and "b" give
     * "ab"; no rows or an error give "".
     */
    public String GetRowCSV(String vQry) {
        String CSV = "";
        Cursor cursor = null;
        try {
            open();
                cursor = database.rawQuery(vQry, null);
                if (cursor == null) {
                    ;
                } else if (!cursor.moveToFirst()) {
                    cursor.close();
                }
                else{
                int columnCnt = cursor.getColumnCount();
                for (int i = 0; i < columnCnt; i++) {
                    CSV = CSV + PubFun.isNULL(cursor.getString(i), "");
                }
                cursor.close();}
        } catch (Exception error) {
            Logger.log("Error in GetData " + error.toString() + vQry.toString(), true);
            if (cursor != null) cursor.close();
        } finally {
            close();
        }
        return CSV;
    }
    }
