/*
 * Defines the messages table: an autoincrement _id, a required message_type and user_id, and an
 * optional text value. Foreign keys point at messageType.message_type and person.user_id. onCreate
 * runs the statement and onUpgrade drops and rebuilds the table, losing stored messages.
 */
package com.zalvalor.mobileapp.sqlite;

import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class MessagesTable {
    public static final String TABLE_MESSAGE = "messages";

    /**
     * Android's CursorAdapter expects a key column with exactly this name.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MESSAGE_TYPE = "message_type";
    public static final String COLUMN_USER_ID = "user_id";
    public static final String COLUMN_VALUE = "value";


    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_MESSAGE + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_MESSAGE_TYPE + " integer not null,"
            + COLUMN_USER_ID + " integer not null,"
            + COLUMN_VALUE + " text, "
            + "foreign key (" + COLUMN_MESSAGE_TYPE + ") references "
                         + MessageTypeTable.TABLE_NAME + "("+ MessageTypeTable.COLUMN_MESSAGE_TYPE +"),"
            + "foreign key (" + COLUMN_USER_ID + ") references "
                         + "person(user_id));";

    /**
     * SQLite checks the foreign keys only when foreign-key support is enabled on the connection.
     */
    public static void onCreate(SQLiteDatabase database){
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Both version numbers are ignored; every upgrade empties the table.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion){
        Log.w(MessagesTable.class.getName(), "Upgrading database from version "
                + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGE);
        onCreate(database);
    }
}
