package com.zalvalor.mobileapp.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SubscribeDAO {
	private static final String Tag = "SubscribeDAO";
	
	private DatabaseHelper helper;
	private MessageTypeDAO m_msg_type_dao;
	private PersonDAO m_person_dao;
	
	public SubscribeDAO(Context context){
		helper = new DatabaseHelper(context);
		m_msg_type_dao = new MessageTypeDAO(context);
		m_person_dao = new PersonDAO(context);
	}
	
	public int queryUnreadCount(int message_type) {
		int unread_count = 0;
		PersonDAO.PersonInfo master_info = m_person_dao.getMaster();
		if(master_info != null) {
			unread_count = queryUnreadCount(master_info.m_user_id, message_type);
		}
		return unread_count;
	}
	
	// no subscription of the type: nothing unread
	public int queryUnreadCount(long user_id, int message_type) {
		SubscribeInfo now = query(message_type, user_id);
		return now == null ? 0 : now.m_unread_count;
	}
	
	public int queryUnreadCountByCate(int category) {
		int unread_count = 0;
		PersonDAO.PersonInfo master_info = m_person_dao.getMaster();
		if(master_info != null) {
			List<SubscribeInfo> subscribe_info_list = query(master_info.m_user_id);
			for(SubscribeInfo now : subscribe_info_list) {
				MessageTypeDAO.MessageTypeInfo msg_type_info = m_msg_type_dao.query(now.m_message_type);
				if(msg_type_info.m_type == category) {
					unread_count += now.m_unread_count;
				}
			}
		}
		
		return unread_count;
	}
	
	public int queryUnreadCountByCate(long user_id, int category) {
		int unread_count = 0;
		List<SubscribeInfo> subscribe_info_list = query(user_id);
		for(SubscribeInfo now : subscribe_info_list) {
			MessageTypeDAO.MessageTypeInfo msg_type_info = m_msg_type_dao.query(now.m_message_type);
			if(msg_type_info.m_type == category) {
				unread_count += now.m_unread_count;
			}
		}
		
		return unread_count;
	}
	
	public void clearUnreadCount(long user_id, int message_type) {
		SubscribeInfo now = query(message_type, user_id);
		if(now == null) return;
		now.m_unread_count = 0;
		update(now);
	}
	
	public void clearMasterUnreadCount(int message_type) {
		PersonDAO.PersonInfo master_info = m_person_dao.getMaster();
		if(master_info != null) {
			clearUnreadCount(master_info.m_user_id, message_type);
		}
	}
	
	public long insert(SubscribeInfo p){
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		copyData(values, p);
		
		long id = db.insert(SubscribeTable.TABLE_NAME, SubscribeTable.COLUMN_MESSAGE_TYPE, values); 
		Log.d(Tag, "insert id --->" + id);

		db.close();
		return id;
	}
	
	//delete subscription according to message type and user id
	public int delete(int message_type, long user_id){
		SQLiteDatabase db = helper.getWritableDatabase();
		int count = db.delete(SubscribeTable.TABLE_NAME, SubscribeTable.COLUMN_MESSAGE_TYPE + "=? and " + SubscribeTable.COLUMN_USER_ID + "=?", new String[]{message_type + "",user_id + ""});
		db.close(); 
		Log.i(Tag, count + "");
		return count;
	}
	
	//update subscription according to message type and user id
	public int update(SubscribeInfo p){
		
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		copyData(values, p);
		
		int count = db.update(SubscribeTable.TABLE_NAME, values, SubscribeTable.COLUMN_MESSAGE_TYPE + "=? and " + SubscribeTable.COLUMN_USER_ID + "=?", new String[]{p.m_message_type + "", p.m_user_id + ""});
		
		db.close();
		return count;
	}
	
	//query subscription according to message type and user id
	public SubscribeInfo query(int message_type, long user_id){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		SubscribeInfo p = null;
		cursor = db.query(SubscribeTable.TABLE_NAME,
				                 null, 
				                 SubscribeTable.COLUMN_MESSAGE_TYPE + "=? and " + SubscribeTable.COLUMN_USER_ID + "=?", 
				                 new String[]{message_type + "", user_id + ""}, 
				                 null,
				                 null,
				                 null);
		if(cursor.moveToNext()){
			p = new SubscribeInfo();
			copyData(p, cursor);
		}
		
		cursor.close();
		db.close();
		return p;
	}
	
	//query subscriptions according to user id
	public List<SubscribeInfo> query(long user_id){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		cursor = db.query(SubscribeTable.TABLE_NAME,
				                 null, 
				                 SubscribeTable.COLUMN_USER_ID + "=?", 
				                 new String[]{user_id + ""}, 
				                 null,
				                 null,
				                 null);
		List<SubscribeInfo> data = new ArrayList<SubscribeInfo>();
		while(cursor.moveToNext()){
			SubscribeInfo p = new SubscribeInfo();
			copyData(p, cursor);
			data.add(p);
		}

		cursor.close();
		db.close();
		return data;
	}
	
	private void copyData(SubscribeInfo p, Cursor cursor){
		p.m_message_type = cursor.getInt(cursor.getColumnIndex(SubscribeTable.COLUMN_MESSAGE_TYPE));
		p.m_user_id = cursor.getLong(cursor.getColumnIndex(SubscribeTable.COLUMN_USER_ID));
		p.m_unread_count = cursor.getInt(cursor.getColumnIndex(SubscribeTable.COLUMN_UNREAD_COUNT));
	}
	
	private ContentValues copyData(ContentValues values, SubscribeInfo p){
		values.put(SubscribeTable.COLUMN_MESSAGE_TYPE, p.m_message_type);
		values.put(SubscribeTable.COLUMN_USER_ID, p.m_user_id);
		values.put(SubscribeTable.COLUMN_UNREAD_COUNT, p.m_unread_count);
		return values;
	}
	
	//query all subscriptions
	public List<SubscribeInfo> queryAll(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = null;
		cursor = db.query(SubscribeTable.TABLE_NAME, null, null, null, null, null, null);
		
		List<SubscribeInfo> data = new ArrayList<SubscribeInfo>();
		while(cursor.moveToNext()){
			SubscribeInfo p = new SubscribeInfo();
			copyData(p, cursor);
			data.add(p);
		}
		
		cursor.close();
		db.close();
		return data;
	}
	
	public Cursor queryAllCursor(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(SubscribeTable.TABLE_NAME, null, null, null, null, null, null);		

		return cursor;
	}
	
	//get count of all subscriptions
	public int getCount(){
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor cursor = db.query(SubscribeTable.TABLE_NAME, new String[]{"COUNT(*)"}, null, null, null, null, null);
		cursor.moveToNext();
		int count = cursor.getInt(0);
		
		cursor.close();
		db.close();
		
		return count;
	}
	
	// used to hold a subscription row
	public static class SubscribeInfo{
		public int m_message_type;
		public long m_user_id;
		public int m_unread_count;
		
		public SubscribeInfo() {
			init(-1, -1, 0);
		}
		
		public SubscribeInfo(int message_type, long user_id) {
			init(message_type, user_id, 0);
		}
		
		public SubscribeInfo(int message_type, long user_id, int unread_count) {
			init(message_type, user_id, unread_count);
		}
		
		private void init(int message_type, long user_id, int unread_count) {
			m_message_type = message_type;
			m_user_id = user_id;
			m_unread_count = unread_count;
		}
	}
}
