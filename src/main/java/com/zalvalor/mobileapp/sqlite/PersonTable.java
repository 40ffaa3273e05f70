package com.zalvalor.mobileapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PersonTable {
	  // Database table
	  public static final String TABLE_NAME = "person";
	  public static final String _ID = "_id";
	  public static final String COLUMN_USER_ID = "user_id";
	  public static final String COLUMN_MASTER = "master";
	  public static final String COLUMN_IMAGE = "image_url";
	  public static final String COLUMN_NAME = "name";
	  public static final String COLUMN_ST = "st";
	  public static final String COLUMN_USER_NAME_BASE64 = "name_base_64";
	  
	  // Database creation SQL statement

	  private static final String DATABASE_CREATE = 
	      "create table "
	      + TABLE_NAME + "("
	      + _ID + " integer primary key autoincrement, "
	      + COLUMN_USER_ID + " integer not null unique,"
	      + COLUMN_NAME + " text not null, "
	      + COLUMN_MASTER + " integer not null, "
	      + COLUMN_IMAGE + " text, "
	      + COLUMN_ST + " text, "
	      + COLUMN_USER_NAME_BASE64 + " text"
	      + ");";

	  public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	  }

	  public static void onUpgrade(SQLiteDatabase database, int oldVersion,
	      int newVersion) {
		  Log.w(PersonTable.class.getName(), "Upgrading database from version "
	        + oldVersion + " to " + newVersion
	        + ", which will destroy all old data");
	    database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
	    onCreate(database);
	  }
}
