/*
 * Keeps a list of account names, with one entry flagged as master, in a static list mirrored to an
 * XML file under external storage. The first public call lazily loads the list by pull-parsing
 * that file. Each change (add, delete, switch master) edits the cached list and then rewrites the
 * whole file from it. The XML is a persons root holding person elements, each with name and master
 * children. All of this state is static and shared by every caller.
 */
package com.zalvalor.common.global;

import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class UserInfoXmlManager {
	/**
	 * One stored account: the name is fixed at construction while the master flag is changed in
	 * place by switchMaster.
	 */
	public static class UserInfo{
		public UserInfo(String user_name){
			this.user_name = user_name;
			this.master = false;
		}
		
		public UserInfo(String user_name, boolean master){
			this.user_name = user_name;
			this.master = master;
		}
		
		public final String user_name;
		public boolean master;
	}
	
	/**
	 * A null namespace lets parser.require match on the tag name alone, which fits with namespace
	 * processing being turned off in parse.
	 */
	private static final String ns = null;
	private static final String TAG = "UserInfoXmlManager";
	private static final String user_info_file = "UserInfo.xml";
	private static final String user_info_dir = "QfAppData";
	/**
	 * Null until the first load; nothing sets it back to null, so the file is read at most once
	 * per process.
	 */
	private static List<UserInfo> user_info_list = null;

	/**
	 * The empty list is installed before parsing, so a failed parse leaves an empty, non-null list
	 * instead of retrying on every call. An empty file, as created on first run, fails to parse
	 * and so also yields an empty list.
	 */
	private static void initUserInfoList(){
		if(user_info_list==null){
			File file = getUserInfoXmlFile();
			user_info_list = new ArrayList<UserInfo>();
			if(file!=null){
				try{
					user_info_list = parse(new FileInputStream(file));	
				}
				catch(IOException e){
					Log.d(TAG, "IOException!");
					e.printStackTrace();
				}
				catch(XmlPullParserException e){
					Log.d(TAG, "XmlPullParserException!"+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the cached list object itself, so changes a caller makes to it are what later writes
	 * save.
	 */
	public static final List<UserInfo> getUserInfoList(){
		
		if(user_info_list==null) initUserInfoList();
		
		return user_info_list;
	}
	
	/**
	 * Returns the first entry flagged master and otherwise falls back to the first entry; for
	 * example [a(false), b(false)] yields a.
	 */
	public static final UserInfo getMaster(){
		if(user_info_list==null) initUserInfoList();
		
		for (UserInfo user : user_info_list) {
			if(user.master) return user;
		}
		
		// null when no user is stored
		return user_info_list.isEmpty() ? null : user_info_list.get(0);
	}
	
	/**
	 * Names are compared case-sensitively with equals; a duplicate name returns false and leaves
	 * both the list and the file untouched. The new entry keeps the master flag it was built with,
	 * and getMaster returns the first flagged entry.
	 */
	public static boolean addUser(UserInfo new_user){
		if(user_info_list==null) initUserInfoList();
		
		boolean exist_flag = false;

		Log.d(TAG, "user_info_list"+String.valueOf(user_info_list.size()));
		
		for (UserInfo user : user_info_list) {
			Log.d(TAG, "user_name:"+user.user_name);
			if(user.user_name.equals(new_user.user_name)) {
				exist_flag = true;
				break;
			}
		}
		
		boolean ret = false;
		if(!exist_flag) {
			Log.d(TAG, "new user:"+new_user.user_name);
			user_info_list.add(new_user);
			
			writeUserInfoListToXmlFile();
			ret = true;
		}
	
		return ret;
	}
	
	/**
	 * Only the upper bound is checked, so a negative position reaches List.remove and throws
	 * IndexOutOfBoundsException. Removing the master passes the flag to the new first entry; for
	 * example deleting position 0 of [a(master), b] makes b master.
	 */
	public static boolean deleteUser(int position){
		if(user_info_list==null) initUserInfoList();
		
		Log.d(TAG, "user_info_list"+String.valueOf(user_info_list.size()));
		
		boolean ret = false;
		if(position<user_info_list.size()) {
			boolean master = user_info_list.get(position).master;
			user_info_list.remove(position);
			if(master){
				// On a now empty list this does nothing, since 0 is not below size 0; otherwise
				// switchMaster has already written the file before the write below.
				switchMaster(0);
			}
			writeUserInfoListToXmlFile();
			ret = true;
		}
	
		return ret;		
	}
	
	/**
	 * Clears every flag before setting the chosen one, so a successful call leaves exactly one
	 * master; an out-of-range position changes nothing and writes nothing.
	 */
	public static boolean switchMaster(int position){
		boolean ret = false;
		if(user_info_list==null) initUserInfoList();
		if(position<user_info_list.size()) {
			for (UserInfo user : user_info_list) {
				user.master = false;
			}
			
			user_info_list.get(position).master = true;
			writeUserInfoListToXmlFile();
			ret = true;
		}
		return ret;
	}

	/**
	 * The stream is closed in finally whether parsing succeeds or throws; nextTag skips the
	 * declaration and whitespace to the root start tag that readFeed requires.
	 */
	public static List<UserInfo> parse(FileInputStream in) throws XmlPullParserException, IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            parser.nextTag();
            return readFeed(parser);
        } finally {
            in.close();
        }
    }
	

    /**
     * Reads children of persons until the root's end tag, skipping any non-person child with its
     * whole subtree. Stopping on the first END_TAG works because readPerson and skip each consume
     * their own element's end tag.
     */
    private static List<UserInfo> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        List<UserInfo> entries = new ArrayList<UserInfo>();

        parser.require(XmlPullParser.START_TAG, ns, "persons");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the person tag
            if (name.equals("person")) {
                entries.add(readPerson(parser));
            } else {
                skip(parser);
            }
        }  
        return entries;
    }
    
    /**
     * Takes name and master from child elements in any order; a missing name leaves user_name null
     * and a missing master leaves the flag false.
     */
    private static UserInfo readPerson(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "person");
        String u_name = null;
        boolean m_flag = false;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equals("name")) {
                u_name = readName(parser);
            } else if (name.equals("master")) {
                m_flag = readMaster(parser);
            } else {
                skip(parser);
            }
        }  
        return new UserInfo(u_name, m_flag);	
    }
    
    private static String readTitle(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "title");
        String title = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "title");
        return title;
    }
    
    private static String readName(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "name");
        String name = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "name");
        return name;
    }
    
    /**
     * Boolean.valueOf gives true only for the text true, ignoring case; empty or any other text
     * gives false.
     */
    private static boolean readMaster(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "master");
        String master = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "master");
        return Boolean.valueOf(master);
    }    

    private static String readLink(XmlPullParser parser) throws IOException, XmlPullParserException {
        String link = "";
        parser.require(XmlPullParser.START_TAG, ns, "link");
        String tag = parser.getName();
        String relType = parser.getAttributeValue(null, "rel");
        if (tag.equals("link")) {
            if (relType.equals("alternate")) {
                link = parser.getAttributeValue(null, "href");
                parser.nextTag();
            }
        }
        parser.require(XmlPullParser.END_TAG, ns, "link");
        return link;
    }
    
    private static String readSummary(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, "summary");
        String summary = readText(parser);
        parser.require(XmlPullParser.END_TAG, ns, "summary");
        return summary;
    }
    
    /**
     * Returns the element's text and advances to its end tag, so callers can require END_TAG next.
     * For an element with no text the first next() already lands on the end tag and the result is
     * an empty string.
     */
    private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }
    
    /**
     * Must start on a start tag. Depth counting consumes nested elements and stops just after the
     * matching end tag; for an element holding one child, depth goes 1, 2 on the child's start, 1
     * on its end, then 0.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
    
    /**
     * Rewrites the file from the cached list in list order, after the old file has been deleted
     * and recreated. Returns false when the file cannot be opened or serialization throws.
     */
    private static boolean writeUserInfoListToXmlFile() {
    	    
    	boolean flag = true;
    	
        File file = createNewUserInfoXmlFile(user_info_file);
        FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return false;
		}
		
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fos, "UTF-8");
            // Turns on indented output; the added whitespace is skipped by the parse loops, which
            // ignore events other than start tags.
            serializer.setFeature(
                    "http://xmlpull.org/v1/doc/features.html#indent-output", true);
            serializer.startDocument("UTF-8", true);
            
            serializer.startTag(null, "persons");
            
            for (UserInfo userinfo : user_info_list) {
                serializer.startTag(null, "person");

                serializer.startTag(null, "name");
                serializer.text(userinfo.user_name);
                serializer.endTag(null, "name");
                
                serializer.startTag(null, "master");
                serializer.text(String.valueOf(userinfo.master));
                serializer.endTag(null, "master");
                
                serializer.endTag(null,  "person");
            }
            
            serializer.endTag(null, "persons");
            serializer.endDocument();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "IOException write xml file failed!");
            flag = false;
        } catch (Exception e){
        	e.printStackTrace();
        	Log.d(TAG, "Exception write xml file failed!");
        	flag = false;
        }

        return flag;
    }
    
    
    
    /**
     * Creates the directory and an empty file on first use and returns the File either way; a
     * failed createNewFile is only logged, so the returned file may not exist.
     */
    private static File getUserInfoXmlFile() {

        File file = new File(Environment.getExternalStorageDirectory(), user_info_dir);
        if (!file.exists()) {
            file.mkdir();
        }
        try {
        	file = new File(file, user_info_file);   	
			if(!file.createNewFile()){
				Log.d(TAG, "file already exist!");
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "create xml file failed!");
		}
        
        Log.d(TAG, file.getAbsolutePath());
        
        return file;
    }
    

    /**
     * Deletes and recreates the file so the write starts from empty, returning null when
     * createNewFile reports failure; the path always comes from getUserInfoXmlFile.
     */
    private static File createNewUserInfoXmlFile(String file_name) {

        File file = getUserInfoXmlFile();
        try {			
        	file.delete();
			if(!file.createNewFile()){
				Log.d(TAG, "Create file failed!");
				return null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "create xml file failed!");
		}
        
        Log.d(TAG, file.getAbsolutePath());
        
        return file;
    }

    
}
