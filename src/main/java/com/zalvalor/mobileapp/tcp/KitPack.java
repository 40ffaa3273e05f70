package com.zalvalor.mobileapp.tcp;

/**
 * One message of the push channel: four header numbers, then the data (a protobuf message, or
 * nothing). A new pack has type 0 and no data, which is a keep-alive.
 */
public class KitPack {
	public int m_cmd_type;
	public int m_cmd_id;
	public int m_business_id;
	public int m_result;
	public byte[] m_data;

	public KitPack() {
		m_cmd_type = 0;
		m_cmd_id = 0;
		m_business_id = 0;
		m_result = 0;
		m_data = new byte[0];
	}
}
