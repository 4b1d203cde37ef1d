/*
 * Creates and versions the SQLite database "pumpkinDatabase", which holds one table,
 * purchase_details, with an integer primary key and three integer columns for a face id, a
 * selected mark and a purchased mark. SQLiteOpenHelper calls onCreate when the database file does
 * not yet exist and onUpgrade when DATABASE_VERSION is higher than the stored version.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String TAG = "DatabaseHelper";
	// Database Version
	public static final int DATABASE_VERSION = 1;

	// Database Name
	public static final String DATABASE_NAME = "pumpkinDatabase";
	
	public static final String TABLE_PURCHASE_DETAILS = "purchase_details";
	
	 // table column names
    public static final String KEY_ID = "_id";
    public static final String KEY_FACE_ID = "_face_id";
    public static final String KEY_IS_SELECTED = "is_selected";
    public static final String KEY_IS_PURCHASED = "is_purchased";
	
	// Create tables SQL.
	public static final String CREATE_TABLE_PURCHASE_DETAILS = "CREATE TABLE "
			+ TABLE_PURCHASE_DETAILS + "(" + KEY_ID + " INTEGER PRIMARY KEY,"
			+ KEY_FACE_ID + " INTEGER," + KEY_IS_SELECTED + " INTEGER,"
			+ KEY_IS_PURCHASED + " INTEGER)";


	/**
	 * No database is opened here; that happens on the first getReadableDatabase or
	 * getWritableDatabase call.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		Log.e(TAG, "Contruct");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e(TAG, "onCreate");
		 // creating required tables
        db.execSQL(CREATE_TABLE_PURCHASE_DETAILS);
	}

	/**
	 * Upgrading drops the table and rebuilds it empty, so every stored purchase row is lost.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		 // on upgrade drop older tables
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PURCHASE_DETAILS);
         
        // create new tables
        onCreate(db);
	}

}
