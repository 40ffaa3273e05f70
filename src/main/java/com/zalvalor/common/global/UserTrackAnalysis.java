/*
 * Counts UI events per day in a JSON object kept in preferences and uploads the counts when the
 * first event of a new day arrives. click compares the stored day start with the current one. On a
 * change it reports the stored JSON, enriched with a hashed device token and display, network and
 * version info, then stores the new day and counts the event. reportData always clears the stored
 * counts, so each batch is handed to JBossInterface.UploadStatistic at most once.
 */
package com.zalvalor.common.global;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.zalvalor.common.utils.PreferenceUtility;
import com.zalvalor.common.utils.SystemUtility;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UserTrackAnalysis {
	//统计项
	public static final String AppLaunch = "AppLaunch";
	public static final String HelpCenter = "HelpCenter";
	public static final String CheckUpdate = "CheckUpdate";
	public static final String ContentFilter = "ContentFilter";
	public static final String Share = "Share";
	public static final String FeedBack = "FeedBack";
	public static final String About = "About";
	public static final String  SafeCenter = "SafeCenter";
	public static final String  AccountManager = "AccountManager";
	public static final String  PatterLockManager = "PatterLockManager";
	public static final String  AddressManager = "AddressManager";
	public static final String  QrCode1 = "QrCode1";
	public static final String  QrCode2 = "QrCode2";
	public static final String  Subscription = "Subscription";
	public static final String  MessageCenter = "MessageCenter";
	public static final String  SwitchAccount = "SwitchAccount";
	public static final String  Logout = "Logout";
	public static final String  Login = "Login";
	public static final String  MissionCenter = "MissionCenter";
	public static final String  Recharge = "Recharge";
	
	private static int m_now_date = 0;
	
	/**
	 * Reporting runs before counting, so this event lands in the new day's data, which reportData
	 * has just cleared.
	 */
	public static void click(Activity activity, String item){
		long timedate = getDayTime();
		
		if(PreferenceUtility.getLongData(activity, "UserTrackDate")!=timedate){
			reportData(activity);
			PreferenceUtility.saveData(activity, "UserTrackDate", timedate);
		}
		
		addData(activity, item, timedate);
	}
	
	/**
	 * Increments the counter named by item, creating the object with Device and DayTime when
	 * nothing is stored; for example a stored Share count of 2 becomes 3. The stored string must
	 * be non-null, and an empty one starts a new object.
	 */
	private static void addData(Activity activity, String item, long time){
		
		try {
			String data_str = PreferenceUtility.getStringData(activity, "UserTrackData");
			JSONObject data;
			if(data_str.isEmpty()) {
				data = new JSONObject();
				data.put("Device", "ANDROID");
				data.put("DayTime", time);
			}
			else {
				data = new JSONObject(data_str);
			}
			int item_data;
			
			if(data.has(item)) {
				item_data = data.getInt(item);
				data.put(item, item_data+1);
			}
			else {
				data.put(item, 1);
			}
			
			data_str = data.toString();		
			PreferenceUtility.saveData(activity, "UserTrackData", data_str);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts from the stored counts or, when none are stored, from an object holding only Device
	 * and DayTime, then adds DeviceToken and DeviceInfo. If any JSON step throws, data_str keeps
	 * the stored string as read, so the raw counts are sent without device info. Upload is skipped
	 * only when that string is empty; the stored counts are cleared regardless.
	 */
	private static void reportData(Activity activity){
		String data_str = PreferenceUtility.getStringData(activity, "UserTrackData");
		JSONObject data;
		try {
			if(data_str.isEmpty()){
				data = new JSONObject();
				data.put("Device", "ANDROID");
				data.put("DayTime", getDayTime());
			}
			else {
				data = new JSONObject(data_str);
			}
			
			data.put("DeviceToken", getDeviceToken(activity));
			JSONObject device_info_data = new JSONObject();
			device_info_data.put("SystemVersion", android.os.Build.VERSION.RELEASE);
			
			Point p = SystemUtility.getScreenSize(activity);
			device_info_data.put("Resolution", p.x+"*"+p.y);
			      	
			DisplayMetrics dm = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			
			// Mean of horizontal and vertical dpi: the sum is cast to int, then integer-divided;
			// for example 320.5 and 319.8 give 640 and then 320.
			device_info_data.put("PPI", (int)(dm.xdpi+dm.ydpi)/2);
			
			// Diagonal in inches from pixels over dpi on each axis; 1080x1920 at 480 dpi gives
			// sqrt(2.25²+4²)≈4.59, printed 4.6. String.format uses the default locale, so the
			// separator may be a comma.
			device_info_data.put("ScreenSize", String.format("%.1f", Math.sqrt((p.x/dm.xdpi)*(p.x/dm.xdpi)+(p.y/dm.ydpi)*(p.y/dm.ydpi))));
			
			ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
			// Anything other than an active Wi-Fi connection, including no network at all, is
			// reported as CellularNetwork.
			String NetworkType = "CellularNetwork";
			if(activeNetInfo!=null&&activeNetInfo.getType()==ConnectivityManager.TYPE_WIFI){
				NetworkType = "Wi-Fi";
			}
			
			device_info_data.put("Network", NetworkType);
			
			device_info_data.put("ClientVersion", SystemUtility.getVersionName(activity));
			
			data.put("DeviceInfo", device_info_data);
			
			data_str = data.toString();
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if(!data_str.isEmpty()){
			JBossInterface.UploadStatistic info = new JBossInterface.UploadStatistic(activity, data_str);
			info.execute();
		}
		
		PreferenceUtility.clearData(activity, "UserTrackData");
	}
	
	public static void sendReport(Activity activity){
		reportData(activity);
	}
	
	/**
	 * Returns the epoch seconds of the latest local midnight: shift by the zone's standard offset,
	 * floor to whole days, shift back. For example t=100000 with offset 28800 gives 128800, which
	 * floors to 86400, and subtracting the offset gives 57600.
	 */
	private static long getDayTime(){
		Calendar c = Calendar.getInstance();

		c.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		
		// the day starts at midnight in that zone, not at UTC midnight
		int offset_s = c.get(Calendar.ZONE_OFFSET)/1000;
		long epoch_time_s = c.getTimeInMillis()/1000 + offset_s;
		
		return (epoch_time_s/(24*60*60))*(24*60*60) - offset_s;
	}
	
	/**
	 * Concatenates the IMEI, a 15-character build string, ANDROID_ID, Wi-Fi MAC and Bluetooth
	 * address, and returns the lowercase hex MD5 of the result. An exception in the first block
	 * leaves later identifiers as empty strings, while a null return is appended as the text null.
	 */
	private static String getDeviceToken(Activity activity) { 
	    String m_szLongID = ""; 
	    String m_szImei = ""; 
	    String m_szDevIDShort = ""; 
	    String m_szAndroidID = ""; 
	    String m_szWLANMAC = ""; 
	    String m_szBTMAC = ""; 
	    String m_szUniqueID = "";        
	    try {
	        TelephonyManager TelephonyMgr = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE); 

	        // without the phone-state permission this throws; the other identifiers are still read
	        try {
	            m_szImei = TelephonyMgr.getDeviceId();
	        } catch (SecurityException e) {
	        }

	        // The prefix 35 is followed by one digit per build field, each being that field's
	        // length modulo 10.
	        m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); // 13 

	        m_szAndroidID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	
	        WifiManager wm = (WifiManager)activity.getSystemService(Context.WIFI_SERVICE); 
	        m_szWLANMAC = wm.getConnectionInfo().getMacAddress(); 
	
	        BluetoothAdapter m_BluetoothAdapter = null; // Local Bluetooth adapter 
	        m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        m_szBTMAC = m_BluetoothAdapter.getAddress();
	        
	    } catch (Exception e) { 
	        e.toString();
	        
	    } 
	    
	    try{
	        m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC; 

	        // If MD5 were unavailable m would stay null, the update call would throw, and the
	        // outer catch would return an empty token.
	        MessageDigest m = null; 
	        try { 
	                m = MessageDigest.getInstance("MD5"); 
	        } catch (NoSuchAlgorithmException e) { 
	                e.printStackTrace(); 
	        } 
	        m.update(m_szLongID.getBytes(), 0, m_szLongID.length()); 
	        byte p_md5Data[] = m.digest(); 
	        // Each byte becomes two hex digits; values 0 to 15 get a leading zero, so 0x0a becomes
	        // 0a and the 16-byte digest gives 32 characters.
	        for (int i = 0; i < p_md5Data.length; i++) { 
	                 int b = (0xFF & p_md5Data[i]); 
	         if (b <= 0xF) { 
	                 m_szUniqueID += "0"; 
	         } 
	                 m_szUniqueID += Integer.toHexString(b); 
	        }   
	        m_szUniqueID = m_szUniqueID.toLowerCase(); 
	    }catch (Exception e) { 
	        e.toString();
	        
	    } 
	    
	    return m_szUniqueID; 
	}

}
