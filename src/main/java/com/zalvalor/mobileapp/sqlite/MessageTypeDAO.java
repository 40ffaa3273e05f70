/*
 * Handles data access for the messageType table, keyed by message_type. The two copyData helpers
 * turn rows into MessageTypeInfo objects and back. On top of them sit lookups by key or by the
 * type column, a row count, and insert, update, replace and delete. Every method except
 * queryAllCursor opens a database from its own DatabaseHelper and closes it before returning.
 */
package com.zalvalor.mobileapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageTypeDAO {
    private DatabaseHelper helper;
    private static final String Tag = "MessageTypeDAO";

    /**
     * The two-argument constructor fills m_name and m_image_url with empty strings, so an object
     * built that way still passes the not-null rule on the name column when inserted.
     */
    public static class MessageTypeInfo {
        public String m_name;
        public int m_message_type;
        //0 系统消息，1 订阅消息
        public int m_type;
        public String m_image_url;

        public MessageTypeInfo(int message_type, int type) {
            init("", message_type, type, "");
        }

        public MessageTypeInfo(String name, int message_type, int type, String image_src) {
            init(name, message_type, type, image_src);
        }

        private void init(String name, int message_type, int type, String image_src){
            m_name = name;
            m_message_type = message_type;
            m_type = type;
            m_image_url = image_src;
        }

    }

    public static final int MSG_TYPE_SYSTEM = 0;
    public static final int MSG_TYPE_SUBSCRIBE = 1;
    public static final int MSG_TYPE_XINWEN = 2;
    public static final int MSG_TYPE_VIDEO = 3;

    public MessageTypeDAO(Context context) {
        helper = new DatabaseHelper(context);
    }

    public List<MessageTypeInfo> queryAll() {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessageTypeTable.TABLE_NAME, null, null, null, null, null, null);
        List<MessageTypeInfo> data = new ArrayList<MessageTypeInfo>();
        while (cursor.moveToNext()) {
            // Placeholder values only; copyData overwrites every field from the current row.
            MessageTypeInfo p = new MessageTypeInfo(0, 0);
            copyData(p, cursor);
            data.add(p);
        }
        cursor.close();
        sqLiteDatabase.close();
        return data;
    }

    /**
     * The type is bound as text in the selection arguments; returns an empty list, never null,
     * when no row matches.
     */
    public List<MessageTypeInfo> queryByType(int type) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessageTypeTable.TABLE_NAME, null, MessageTypeTable.COLUMN_TYPE + "=?",
                new String[]{type + ""}, null, null, null);
        List<MessageTypeInfo> data = new ArrayList<MessageTypeInfo>();
        while (cursor.moveToNext()) {
            MessageTypeInfo p = new MessageTypeInfo(0, 0);
            copyData(p, cursor);
            data.add(p);
        }
        cursor.close();
        sqLiteDatabase.close();
        return data;
    }

    /**
     * message_type is the primary key, so at most one row can match; returns null when none does.
     */
    public MessageTypeInfo query(int message_type) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessageTypeTable.TABLE_NAME, null, MessageTypeTable.COLUMN_MESSAGE_TYPE
                + "=?", new String[]{message_type + ""}, null, null, null);
        MessageTypeInfo p = null;
        if (cursor.moveToNext()) {
            p = new MessageTypeInfo(0, 0);
            copyData(p, cursor);
        }
        cursor.close();
        sqLiteDatabase.close();
        return p;
    }

    /**
     * Neither the cursor nor its database is closed here, so the caller owns the cursor and must
     * close it.
     */
    public Cursor queryAllCursor() {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessageTypeTable.TABLE_NAME, null, null, null, null, null, null);

        return cursor;
    }

    public int getCount() {

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();

        Cursor cursor = sqLiteDatabase.query(MessageTypeTable.TABLE_NAME, new String[]{"COUNT(*)"}, null, null, null
                , null, null);
        // COUNT(*) always yields exactly one row, even for an empty table, so the result of
        // moveToNext need not be checked.
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }

    /**
     * Returns the new row id, or -1 when SQLite rejects the row. For example, inserting a second
     * row with an existing message_type fails because that column is the primary key.
     */
    public long insert(MessageTypeInfo p) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        long id = sqLiteDatabase.insert(MessageTypeTable.TABLE_NAME, MessageTypeTable.COLUMN_MESSAGE_TYPE, values);
        Log.d(Tag, "insert id --->" + id);
        sqLiteDatabase.close();
        return id;
    }

    /**
     * Returns the number of rows removed, which can only be 0 or 1 because message_type is the
     * primary key.
     */
    public int delete(int message_type) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        int count = sqLiteDatabase.delete(MessageTypeTable.TABLE_NAME, MessageTypeTable.COLUMN_MESSAGE_TYPE
                + "=?", new String[]{message_type + ""});
        sqLiteDatabase.close();
        Log.i(Tag, count + "");
        return count;
    }

    /**
     * Finds the row by p.m_message_type and overwrites all four columns; returns 0 and writes
     * nothing when no row has that key.
     */
    public int update(MessageTypeInfo p) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        int count = sqLiteDatabase.update(MessageTypeTable.TABLE_NAME, values, MessageTypeTable.COLUMN_MESSAGE_TYPE + "=?", new
                String[]{p.m_message_type + ""});
        sqLiteDatabase.close();
        return count;
    }

    /**
     * Uses SQLite's insert-or-replace. An existing row with the same message_type is removed and
     * the new values are inserted, so unlike update this also works when no row exists yet;
     * returns the row id or -1 on error.
     */
    public long replace(MessageTypeInfo p) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        long row_id = sqLiteDatabase.replace(MessageTypeTable.TABLE_NAME, MessageTypeTable.COLUMN_MESSAGE_TYPE, values);
        sqLiteDatabase.close();
        return row_id;
    }

    /**
     * Looks up each column by name, which works because every query in this class selects all
     * columns.
     */
    private void copyData(MessageTypeInfo p, Cursor cursor) {
        p.m_name = cursor.getString(cursor.getColumnIndex(MessageTypeTable.COLUMN_NAME));
        p.m_message_type = cursor.getInt(cursor.getColumnIndex(MessageTypeTable.COLUMN_MESSAGE_TYPE));
        p.m_type = cursor.getInt(cursor.getColumnIndex(MessageTypeTable.COLUMN_TYPE));
        p.m_image_url = cursor.getString(cursor.getColumnIndex(MessageTypeTable.COLUMN_IMAGE));

    }

    private ContentValues copyData(ContentValues values, MessageTypeInfo p) {

        values.put(MessageTypeTable.COLUMN_NAME, p.m_name);
        values.put(MessageTypeTable.COLUMN_MESSAGE_TYPE, p.m_message_type);
        values.put(MessageTypeTable.COLUMN_TYPE, p.m_type);
        values.put(MessageTypeTable.COLUMN_IMAGE, p.m_image_url);

        return values;
    }

}
