/*
 * Plain record of one message for a user, made of public fields: user id, message id, type code
 * and value. The no-argument constructor sets zeros and an empty string.
 */
package com.zalvalor.mobileapp.Data;

public class MessagesInfo
{
	public long m_user_id;
	public int m_id;
	public int m_message_type;
	public String m_value;

	public MessagesInfo()
	{
		this.init(0, 0, 0, "");
	}
	
	public MessagesInfo(long user_id, int id, int message_type, String value)
	{
		this.init(user_id, id, message_type, value);
	}
	
	private void init(long user_id, int id, int message_type, String value)
	{
		this.m_id = id;
		this.m_user_id = user_id;
		this.m_message_type = message_type;
		this.m_value = value;
	}
}
