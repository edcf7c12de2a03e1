/*
 * Creates and seeds the app's SQLite database through Android's SQLiteOpenHelper. When the
 * database file is first created, onCreate builds four tables and fills the shelf table with four
 * starting books. onUpgrade is empty, so raising the version runs no schema change.
 */
package com.evtetec.istorytime.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZKDatabaseHelper extends SQLiteOpenHelper {
    
    private static final String DATABASE_NAME = "iStoryTime";
    /**
     * SQLiteOpenHelper compares this with the version stored in the file. onCreate runs only for a
     * new database, and a higher value would call the empty onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;
    
    public ZKDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table is dropped if present before it is created, so running onCreate again on the
        // same database rebuilds the tables empty instead of failing on CREATE TABLE.
        db.execSQL("DROP TABLE IF EXISTS MyShelf");
        db.execSQL("CREATE TABLE MyShelf ("
                + "_id INTEGER PRIMARY KEY autoincrement, "
                + "status NUMERIC(5,3), is_included NUMERIC, is_installed NUMERIC, is_preview NUMERIC, "
                + "assetFilePath TEXT, identifier VARCHAR, book_version NUMERIC, ios_version NUMERIC, "
                + "library_version NUMERIC, preview_url VARCHAR, is_free NUMERIC, from_subscription NUMERIC, "
                + "read_count NUMERIC, order_index NUMERIC, title TEXT)");
        // prepopulate the shelf
        db.execSQL("INSERT INTO MyShelf VALUES(2,4,1,0,0,NULL,'com.evtetec.robinhood2',1,5,1,NULL,1,0,0,1,'Robin Hood')");
        // The seed rows give values by position in the column order of the CREATE above, so adding
        // or reordering columns breaks them. For this row that means _id 3, status 4, is_included
        // 1, identifier, book_version 1, ios_version 5, is_free 1 and order_index 2, which places
        // it second on the shelf.
        db.execSQL("INSERT INTO MyShelf VALUES(3,4,1,0,0,NULL,'com.evtetec.iamsb',1,5,1,NULL,1,0,0,2,'Ice Age')");
        db.execSQL("INSERT INTO MyShelf VALUES(4,4,1,0,0,NULL,'com.evtetec.sc.gs',1,5,1,NULL,1,0,0,3,'Smurfs Classics: Giant Smurf')");
        db.execSQL("INSERT INTO MyShelf VALUES(5,4,1,0,0,NULL,'MadOne',1,5,1,NULL,1,0,0,4,'Madagascar')");
        
        db.execSQL("DROP TABLE IF EXISTS Parent");
        // These column names match the constants Parent reads from a cursor.
        db.execSQL("CREATE TABLE Parent (name TEXT, uuid TEXT, email TEXT)");
        
        db.execSQL("DROP TABLE IF EXISTS Child");
        db.execSQL("CREATE TABLE Child (birth NUMERIC, name TEXT, uuid TEXT, parent_uuid TEXT)");
        
        db.execSQL("DROP TABLE IF EXISTS SubscriptionItem");
        // Subscription reads and writes these seven column names.
        db.execSQL("CREATE TABLE SubscriptionItem (transaction_id TEXT, subscription_identifier TEXT, "
                + "duration_text TEXT, expiration_date NUMERIC, purchase_date NUMERIC, duration NUMERIC, receipt TEXT)");
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
