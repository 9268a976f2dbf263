/*
 * Opens the SQLite database "aldeto" at version 1 through SQLiteAssetHelper, which installs it
 * from a copy bundled in the assets.
 */
package ch.aldeto.android;

import android.content.Context;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class DBOpenHelper extends SQLiteAssetHelper {
  public static final String DATABASE_NAME = "aldeto";
  private static final int DATABASE_VERSION = 1;

  public DBOpenHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }
}
