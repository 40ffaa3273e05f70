/*
 * Handles data access for the messages table. It converts between rows and MessagesInfo objects
 * with the two copyData helpers, and looks messages up by _id, by message_type plus user_id, or
 * all at once; it also counts them. insert also raises the unread count on the user's matching
 * subscription row through its own SubscribeDAO, as a separate write from the message insert
 * itself.
 */
package com.zalvalor.mobileapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvalor.mobileapp.Data.MessagesInfo;

import java.util.ArrayList;
import java.util.List;

public class MessagesDAO {
    private DatabaseHelper helper;

    /**
     * Used only by insert to raise the unread counter of the matching subscription.
     */
    private SubscribeDAO m_sub_dao;

    public MessagesDAO(Context context) {
        helper = new DatabaseHelper(context);
        m_sub_dao = new SubscribeDAO(context);
    }

    public long insert(MessagesInfo p) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        // Dropping _id lets the autoincrement key choose the id; otherwise each new message would
        // carry p.m_id, which could clash with an existing row.
        values.remove(MessagesTable.COLUMN_ID);
        long id = sqLiteDatabase.insert(MessagesTable.TABLE_MESSAGE, MessagesTable.COLUMN_MESSAGE_TYPE, values);
        // The unread count rises only after a successful insert, and only where the user has a
        // subscription row for this message_type.
        if(id > 0){
            SubscribeDAO.SubscribeInfo sub_info = m_sub_dao.query(p.m_message_type, p.m_user_id);
            if(sub_info != null) {
                ++sub_info.m_unread_count;
                m_sub_dao.update(sub_info);
            }
        }
        Log.d(Tag, "insert id --->" + id);
        sqLiteDatabase.close();
        return id;
    }

    /**
     * Removes one message by _id and returns 0 when it does not exist; subscription unread
     * counters are left unchanged.
     */
    public int delete(long id) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        int count = sqLiteDatabase.delete(MessagesTable.TABLE_MESSAGE, MessagesTable.COLUMN_ID
                + "=?", new String[]{id + ""});
        sqLiteDatabase.close();
        Log.i(Tag, count + "");
        return count;
    }

    /**
     * Looks up a single message by _id and returns null when none matches.
     */
    public MessagesInfo query(int id) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessagesTable.TABLE_MESSAGE, null, MessagesTable.COLUMN_ID
                + "=?", new String[]{id + ""}, null, null, null);
        MessagesInfo p = null;
        if (cursor.moveToNext()) {
            p = new MessagesInfo();
            copyData(p, cursor);
        }
        cursor.close();
        sqLiteDatabase.close();
        return p;
    }

    /**
     * Both filters must match: only messages of this type for this user are returned, and the list
     * is empty when there are none.
     */
    public List<MessagesInfo> query(int message_type, long user_id) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessagesTable.TABLE_MESSAGE, null, MessagesTable.COLUMN_MESSAGE_TYPE
                + "=? and " + MessagesTable.COLUMN_USER_ID +"=?", new String[]{message_type + "", user_id + ""}, null, null, null);
        List<MessagesInfo> data = new ArrayList<MessagesInfo>();
        while (cursor.moveToNext()) {
            MessagesInfo p = new MessagesInfo();
            copyData(p, cursor);
            data.add(p);
        }
        cursor.close();
        sqLiteDatabase.close();
        return data;
    }

    public List<MessagesInfo> queryAll(){
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessagesTable.TABLE_MESSAGE, null, null, null, null, null, null);
        List<MessagesInfo> data = new ArrayList<MessagesInfo>();
        while (cursor.moveToNext()) {
            MessagesInfo p = new MessagesInfo();
            copyData(p, cursor);
            data.add(p);
        }
        cursor.close();
        sqLiteDatabase.close();
        return data;
    }



    /**
     * The cursor and its database stay open, and the caller must close the cursor.
     */
    public Cursor queryAllCursor() {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query(MessagesTable.TABLE_MESSAGE, null, null, null, null, null, null);

        return cursor;
    }

    public int getCount(){

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();

        // COUNT(*) always yields one row, so moveToNext is not checked; an empty table gives 0.
        Cursor cursor = sqLiteDatabase.query(MessagesTable.TABLE_MESSAGE, new String[]{"COUNT(*)"}, null, null, null
                , null, null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }



    /**
     * Reads columns by name, which works because every query in this class selects all columns.
     */
    private void copyData(MessagesInfo p, Cursor cursor) {
        p.m_id = cursor.getInt(cursor.getColumnIndex(MessagesTable.COLUMN_ID));
        p.m_message_type = cursor.getInt(cursor.getColumnIndex(MessagesTable.COLUMN_MESSAGE_TYPE));
        p.m_user_id = cursor.getLong(cursor.getColumnIndex(MessagesTable.COLUMN_USER_ID));
        p.m_value = cursor.getString(cursor.getColumnIndex(MessagesTable.COLUMN_VALUE));
    }

    private ContentValues copyData(ContentValues values, MessagesInfo p) {
        values.put(MessagesTable.COLUMN_ID, p.m_id);
        values.put(MessagesTable.COLUMN_MESSAGE_TYPE, p.m_message_type);
        values.put(MessagesTable.COLUMN_USER_ID, p.m_user_id);
        values.put(MessagesTable.COLUMN_VALUE, p.m_value);
        return values;
    }

    private static final String Tag = "MessagesDAO";
}
