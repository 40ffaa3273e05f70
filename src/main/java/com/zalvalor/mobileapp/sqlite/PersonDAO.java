/*
 * Reads and writes rows of the person table and keeps one row marked as master (master = 1), the
 * account that getMaster returns. insert makes each new person the master and demotes the previous
 * one. delete promotes the first remaining row when the master is removed, and deleteAll relies on
 * that promotion to walk through the rows. Row methods open a database from the helper and close
 * it before returning, but the two cursor methods leave their cursor open for the caller.
 */
package com.zalvalor.mobileapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvalor.common.global.GlobalConfig;

import java.util.ArrayList;
import java.util.List;

public class PersonDAO {
    private DatabaseHelper helper;
    private static final String Tag = "PersonDAO";

    /**
     * Row holder; both constructors set m_st and m_user_name_base64 to empty strings and image_url
     * to a fixed text, so no field is null before copyData or a write.
     */
    public static class PersonInfo {
        public PersonInfo(long user_id, String user_name){
            init(user_id, user_name, 0, "haha");
        }
        public PersonInfo(long user_id, String user_name, int master){
            init(user_id, user_name, master, "haha");
        }

        private void init(long user_id, String user_name, int master, String image_src){
            m_user_id = user_id;
            m_user_name = user_name;
            m_master = master;
            m_image_url = image_src;
            m_st = "";
            m_user_name_base64= "";
        }

        public long m_user_id;
        public String m_user_name;
        public String m_user_name_base64;
        public int m_master;
        public String m_image_url;
        public String m_st;
    }

    public PersonDAO(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Saves p as the new master. p.m_master is set to 1 on the caller's own object, and the
     * current master is read before the insert. Only when insert returns a row id rather than -1
     * is the old master written back with master = 0. Example: with A as master, insert(B) leaves
     * B with 1 and A with 0.
     */
    public long insert(PersonInfo p) {
        p.m_master = 1;
        PersonInfo old_master = this.getMaster();
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        long id = sqLiteDatabase.insert("person", "user_id", values);
        Log.d(Tag, "insert id --->" + id);
        sqLiteDatabase.close();

        if(id >= 0 && old_master != null){
            old_master.m_master = 0;
            this.update(old_master);
        }

        return id;
    }

    /**
     * Reads the master first so it can tell afterwards whether the removed user was the master. If
     * so, the first row from queryAll is promoted to master; with no rows left there is no master.
     * The returned count covers only the delete.
     */
    public int delete(long user_id) {
        PersonInfo master = this.getMaster();
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        int count = sqLiteDatabase.delete("person", "user_id=?", new String[]{user_id + ""});
        sqLiteDatabase.close();
        Log.i(Tag, count + "");

        if(master != null && master.m_user_id == user_id){
            List<PersonInfo> persons = this.queryAll();
            if(persons.size() != 0){
                persons.get(0).m_master = 1;
                this.update(persons.get(0));
            }
        }
        return count;
    }
    /**
     * Each pass deletes the current master, and delete then promotes the next row, so the loop
     * removes rows one at a time until getMaster returns null.
     */
    public void deleteAll(){
        PersonInfo p = this.getMaster();
        while(p != null) {
            this.delete(p.m_user_id);
            p = this.getMaster();
        }
    }

    /**
     * Matches on user_id and overwrites every other column from p, including master; returns 0
     * when no row has that user_id.
     */
    public int update(PersonInfo p) {
        SQLiteDatabase sqLiteDatabase = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        copyData(values, p);
        int count = sqLiteDatabase.update("person", values, "user_id=?", new String[]
                {p.m_user_id + ""});
        sqLiteDatabase.close();
        return count;
    }

    /**
     * Returns the first row with this user_id, or null when none matches; the PersonInfo built
     * first is only a target for copyData.
     */
    public PersonInfo getUserInfo(long user_id){
        PersonInfo p = null;

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("person", null, "user_id=?",
                new String[]{String.valueOf(user_id)}, null, null, null);
        p = new PersonInfo(1, "");
        if(cursor.moveToNext()){
            copyData(p, cursor);
            cursor.close();
            sqLiteDatabase.close();
        }
        else{
            cursor.close();
            sqLiteDatabase.close();
            p = null;
        }
        return p;
    }

    /**
     * Works like getUserInfo but matches the _id column instead of user_id.
     */
    public PersonInfo queryById(long _id){
        PersonInfo p = null;

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("person", null, "_id=?",
                new String[]{String.valueOf(_id)}, null, null, null);
        p = new PersonInfo(1, "");
        if(cursor.moveToNext()){
            copyData(p, cursor);
            cursor.close();
            sqLiteDatabase.close();
        }
        else{
            cursor.close();
            sqLiteDatabase.close();
            p = null;
        }
        return p;
    }

    /**
     * Returns the first row with master = 1, or null when none exists; insert and delete treat
     * null as having no current master.
     */
    public PersonInfo getMaster() {
        PersonInfo p = null;

        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("person", null, "master=?",
                new String[]{"1"}, null, null, null);
        p = new PersonInfo(1, "");
        if(cursor.moveToNext()){
            copyData(p, cursor);
            cursor.close();
            sqLiteDatabase.close();
        }
        else{
            cursor.close();
            sqLiteDatabase.close();
            p = null;
        }
        return p;
    }

    private void copyData(PersonInfo p, Cursor cursor) {
        p.m_user_id = cursor.getLong(cursor.getColumnIndex("user_id"));
        p.m_user_name = cursor.getString(cursor.getColumnIndex("name"));
        p.m_master = cursor.getInt(cursor.getColumnIndex("master"));
        p.m_image_url = cursor.getString(cursor.getColumnIndex("image_url"));
        p.m_st = cursor.getString(cursor.getColumnIndex("st"));
        p.m_user_name_base64 = cursor.getString(cursor.getColumnIndex("name_base_64"));
    }

    /**
     * Writes all six columns, so insert and update both store every field of p.
     */
    private ContentValues copyData(ContentValues values, PersonInfo p) {
        values.put("user_id", p.m_user_id);
        values.put("name", p.m_user_name);
        values.put("master", p.m_master);
        values.put("image_url", p.m_image_url);
        values.put("st", p.m_st);
        values.put("name_base_64", p.m_user_name_base64);
        return values;
    }

    public List<PersonInfo> queryAll(){
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("person", null, null, null, null, null, null);
        List<PersonInfo> data = new ArrayList<PersonInfo>();
        while (cursor.moveToNext()) {
            PersonInfo p = new PersonInfo(1, "");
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
        Cursor cursor = sqLiteDatabase.query("person", null, null, null, null, null, null);

        return cursor;
    }

    /**
     * Splits users by user_id range. YY gets 300000000 up to but not including 1300000000, QF gets
     * everything below 300000000, TT gets 1300000000 and above, and any other value returns all
     * rows. Example: user_id 500000000 matches only YY. The cursor is returned open.
     */
    public Cursor queryUserByPlatform(int platform) {
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = null;
        switch (platform){
            case GlobalConfig.YY_PLATFORM_ID:
                cursor = sqLiteDatabase.query("person", null,
                        "user_id>=? and user_id<?"
                        , new String[]{"300000000", "1300000000"}, null, null, null);
                break;
            case GlobalConfig.QF_PLATFORM_ID:
                cursor = sqLiteDatabase.query("person", null,
                        "user_id<?"
                        , new String[]{"300000000"}, null, null, null);
                break;
            case GlobalConfig.TT_PLATFORM_ID:
                cursor = sqLiteDatabase.query("person", null,
                        "user_id>=?"
                        , new String[]{"1300000000"}, null, null, null);
                break;
            default:
                cursor = sqLiteDatabase.query("person", null, null, null, null, null, null);
                break;
        }
        return cursor;
    }

    /**
     * COUNT(*) always yields one row, so moveToNext needs no check; an empty table gives 0.
     */
    public int getCount(){
        SQLiteDatabase sqLiteDatabase = helper.getReadableDatabase();
        Cursor cursor = sqLiteDatabase.query("person", new String[]{"COUNT(*)"}, null, null, null
                , null, null);
        cursor.moveToNext();
        int count = cursor.getInt(0);
        cursor.close();
        sqLiteDatabase.close();
        return count;
    }
}
