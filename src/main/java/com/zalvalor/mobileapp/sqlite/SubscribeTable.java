package com.zalvalor.mobileapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class SubscribeTable {
	// Database table
	  public static final String TABLE_NAME = "subscribe";
	  public static final String COLUMN_MESSAGE_TYPE = "message_type";
	  public static final String COLUMN_USER_ID = "user_id";
	  public static final String COLUMN_UNREAD_COUNT = "unread_count";
	  
	  // Database creation SQL statement
	  private static final String DATABASE_CREATE = 
	      "create table "
	      + TABLE_NAME + "("
	      + COLUMN_MESSAGE_TYPE + " integer not null, " // USE TYPE, NOT ID TO MARK
	      + COLUMN_USER_ID + " integer not null, " // USE USER_ID, BUT NOT NAME TO MARK
	      + COLUMN_UNREAD_COUNT + " integer not null,"
	      + "primary key ("+ COLUMN_MESSAGE_TYPE + "," + COLUMN_USER_ID +"),"
	      + "foreign key ("+ COLUMN_MESSAGE_TYPE + ") references messageType(message_type),"
	      + "foreign key (" + COLUMN_USER_ID + ") references " + PersonTable.TABLE_NAME + "(" + PersonTable.COLUMN_USER_ID + ")"
	      + ");";

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
	    Log.w(SubscribeTable.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	  }
}
