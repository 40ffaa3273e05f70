/*
 * Holds the table name, column names and create statement for messageType. The table is keyed by
 * an integer message_type, needs a name and a type, and has an optional image URL. onCreate runs
 * the statement and onUpgrade rebuilds the table.
 */
package com.zalvalor.mobileapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessageTypeTable {
    public static final String TABLE_NAME = "messageType";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    //0 系统消息，1 订阅消息
    public static final String COLUMN_TYPE = "type";

    public static final String COLUMN_IMAGE = "image_url";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_NAME + "("
            + COLUMN_MESSAGE_TYPE + " integer primary key, "
            + COLUMN_NAME + " text not null, "
            + COLUMN_IMAGE + " text,"
            + COLUMN_TYPE + " integer not null);";

    public static void onCreate(SQLiteDatabase database){
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Ignores both version numbers: any upgrade drops the table and recreates it empty.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.w(MessageTypeTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
