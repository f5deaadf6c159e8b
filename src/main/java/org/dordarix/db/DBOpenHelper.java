package org.dordarix.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.dordarix.ttkdclient.R;

/**
 * A shared helper that copies the bundled raw database to DB_PATH on first open and then reuses
 * one SQLiteDatabase.
 */
public class DBOpenHelper {
	private Context context;
	private static DBOpenHelper instance = null;

	private SQLiteDatabase database = null;
	public static final String PACKAGE_NAME = "org.dordarix.ttkdclient";
	/**
	 * Example: with getDataDirectory at /data, this gives /data/data/org.dordarix.ttkdclient.
	 */
	public static final String DB_PATH = "/data"
			+ Environment.getDataDirectory().getAbsolutePath() + "/"
			+ PACKAGE_NAME;
	public static final String DB_NAME = "ttkdc.db";
	public static final String DB_VERSION = "1.0";

	private final int BUFFER_SIZE = 1024;
	private File file = null;
	private Cursor cursor = null;
	
	public DBOpenHelper(Context paramContext) {
		this.context = paramContext;
	}

	/**
	 * The context from the first call is kept for every later call.
	 */
	public static synchronized DBOpenHelper getInstance(Context paramContext) {
		if (instance == null) {
			instance = new DBOpenHelper(paramContext);
		}
		return instance;
	}

	/**
	 * This does nothing once a database is open. If opening fails, it throws, database stays null
	 * and the next call tries again.
	 */
	public void openDatabase() {
		if (this.database == null)
			
			database = openDatabase(DB_PATH + "/" + DB_NAME);
	}
	
	public void opersql(String sql) {
		openDatabase();
		database.execSQL(sql);
		Log.i("neal", sql);
	}
	
	public boolean findsql(String sql){
		boolean result = false;
		openDatabase();
		// Only one cursor is held, and each new query closes the previous one.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = database.rawQuery(sql,null);
		if(cursor.getCount()>0)
			result = true;
		return result;
	}

	public boolean query(String sql, ResultSetHandler handler) {
		openDatabase();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = database.rawQuery(sql, null);
		// The cursor stays open after the handler returns, until the next query or findsql call.
		return handler.handle(cursor);
	}
	
	public SQLiteDatabase getDatabase(){
		return database;
	}
	private SQLiteDatabase openDatabase(String paramString) {
		SQLiteDatabase localSQLiteDatabase = null;
		try {
			//file 不存在时创建数据库文件
			file = new File(paramString);
			// The copy happens only when the file is absent, so an existing file is never
			// overwritten. It is written to a temporary file that takes the real name only once
			// complete, so a failed copy leaves no truncated database behind.
			if (!file.exists()) {
				//load raw
				InputStream localInputStream = context.getResources()
                        .openRawResource(R.raw.ttkdc);//path of raw/*.db
				File tmpFile = new File(paramString + ".tmp");
				FileOutputStream localFileOutputStream = null;
				try {
					localFileOutputStream = new FileOutputStream(tmpFile);
					byte[] arrayOfByte = new byte[BUFFER_SIZE];
					int i;
					// read returns -1 at end of stream, which ends the loop.
					while ((i = localInputStream.read(arrayOfByte)) > 0) {
						localFileOutputStream.write(arrayOfByte, 0, i);
						localFileOutputStream.flush();
					}
				} finally {
					if (localFileOutputStream != null)
						localFileOutputStream.close();
					localInputStream.close();
				}
				if (!tmpFile.renameTo(file))
					throw new IOException("cannot rename " + tmpFile);
			}
			//打开数据库
			database = SQLiteDatabase.openOrCreateDatabase(paramString, null);
			localSQLiteDatabase = database;
		} catch (Exception localException) {
			// A failed copy or open is thrown to the caller, so it is not left to surface later as
			// a null database.
			throw new RuntimeException(localException);
		}
		return localSQLiteDatabase;
	}
	
    public void closeDatabase(){
    	if(database!=null)
    		database.close();
    }
}
