package org.dordarix.db;

import android.database.Cursor;

/**
 * DBOpenHelper.query returns whatever hpresson returns for the cursor it receives.
 */
public abstract interface ResultSetHandler {
	public abstract boolean hpresson(Cursor rs);
}
