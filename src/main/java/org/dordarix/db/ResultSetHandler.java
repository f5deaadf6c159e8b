package org.dordarix.db;

import android.database.Cursor;

/**
 * DBOpenHelper.query returns whatever handle returns for the cursor it receives.
 */
public interface ResultSetHandler {
	boolean handle(Cursor rs);
}
