/*
 * Holds process-wide flags, platform ids and endpoint strings. Server authorities come from JVM
 * system properties, with built-in fallbacks chosen by INTERNAL. Page and interface URLs are built
 * once, by concatenating those authorities while the class initializes.
 */
package com.zalvalor.common.global;

public class GlobalConfig {
	public static final int YY_PLATFORM_ID = 1;
	public static final int QF_PLATFORM_ID = 2;
	public static final int TT_PLATFORM_ID = 3;
	
	public static boolean DEBUG = false;
	/**
	 * Static fields initialize in textual order, so the authority defaults below see INTERNAL as
	 * false; setting it later does not recompute them.
	 */
	public static boolean INTERNAL = false;
	
	/**
	 * Each authority can be overridden by the system property named in the call, and the property
	 * wins over both built-in defaults.
	 */
	public static String SSO_AUTHORITY = System.getProperty("sso.authority", INTERNAL ? "http://10.10.1.14:6880" : "http://login.sso-host.example:6880");
	public static String JBOSS_AUTHORITY = System.getProperty("jboss.authority", INTERNAL ? "http://10.10.1.85:8080" 
							: "http://api.platform-host.example");
	
	public static String WEB_AUTHORITY = System.getProperty("web.authority", INTERNAL ? "http://203.0.113.10:8280/Web/" 
							: "http://static.platform-host.example/SGZB2Files/AppPages/Web/");
	
	public static String KIT_LBS_IP = System.getProperty("kit.lbs.ip", INTERNAL ? "203.0.113.11" : "203.0.113.12");
	/**
	 * Integer.getInteger parses the property as a number and falls back to 9380 when it is missing
	 * or unparseable.
	 */
	public static int KIT_LBS_PORT = Integer.getInteger("kit.lbs.port", 9380);
	
	public static int SSO_LOGIN_SERVER_ID = 12;	
	
	public static final String local_storage_dir = "/sdcard/PlatformApp";
	
	public static final String web_activities_address = "file:///android_asset/calendar/calendar.html";
	/**
	 * These strings are concatenated once at class load, so assigning WEB_AUTHORITY afterwards
	 * leaves them on the old value; the authority already ends in a slash.
	 */
	public static String web_task_address = WEB_AUTHORITY+"store/tasks.html";
	public static String web_subscribe_address = WEB_AUTHORITY+"store/subscribe.html";
	public static String web_store_address = WEB_AUTHORITY+"store/store.html";
	public static String web_exchange_address = WEB_AUTHORITY+"store/exchange.html";
	public static String web_manage_address = WEB_AUTHORITY+"store/manageAddress.html";
	public static String web_checkin_address = WEB_AUTHORITY+"store/reward.html";
    public static String web_faq_address = WEB_AUTHORITY+"store/faq.html";
	
	/**
	 * Each interface address selects its server action through the command query parameter, except
	 * jboss_upload_statistic, which is the bare path.
	 */
	public static String jboss_get_web_authority = JBOSS_AUTHORITY + "/APPMobileStoreInterface/?command=GetDomainName";
	public static String jboss_upload_crash_log = JBOSS_AUTHORITY + "/APPMobileStoreInterface/?command=ADDERRORLOG";
	public static String jboss_check_version = JBOSS_AUTHORITY + "/APPMobileStoreInterface/?command=VersionAndroid";
	public static String jboss_upload_statistic = JBOSS_AUTHORITY + "/APPMobileStoreInterface/";
}
