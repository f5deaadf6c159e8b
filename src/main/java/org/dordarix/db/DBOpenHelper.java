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
	
	public DBOpenHelper(Context context) {
		this.context = context;
	}

	/**
	 * The context from the first call is kept for every later call.
	 */
	public static synchronized DBOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBOpenHelper(context);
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
		openDatabase();
		// Only one cursor is held, and each new query closes the previous one.
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = database.rawQuery(sql,null);
		return cursor.getCount() > 0;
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
	private SQLiteDatabase openDatabase(String path) {
		try {
			//file 不存在时创建数据库文件
			file = new File(path);
			// The copy happens only when the file is absent, so an existing file is never
			// overwritten. It is written to a temporary file that takes the real name only once
			// complete, so a failed copy leaves no truncated database behind.
			if (!file.exists()) {
				//load raw
				InputStream in = context.getResources()
                        .openRawResource(R.raw.ttkdc);//path of raw/*.db
				File tmpFile = new File(path + ".tmp");
				FileOutputStream out = null;
				try {
					out = new FileOutputStream(tmpFile);
					byte[] buffer = new byte[BUFFER_SIZE];
					int count;
					// read returns -1 at end of stream, which ends the loop.
					while ((count = in.read(buffer)) > 0) {
						out.write(buffer, 0, count);
						out.flush();
					}
				} finally {
					if (out != null)
						out.close();
					in.close();
				}
				if (!tmpFile.renameTo(file))
					throw new IOException("cannot rename " + tmpFile);
			}
			//打开数据库
			database = SQLiteDatabase.openOrCreateDatabase(path, null);
		} catch (Exception e) {
			// A failed copy or open is thrown to the caller, so it is not left to surface later as
			// a null database.
			throw new RuntimeException(e);
		}
		return database;
	}
	
    public void closeDatabase(){
    	if(database!=null)
    		database.close();
    }
}
