/*
 * Holds what one subscription row shows: title, image source, content, last message text, message
 * type, time and unread count. Each constructor with parameters goes through init, which leaves
 * type and unread count at 0 unless given. init never sets m_last_msg_content or m_time, so they
 * stay null and 0 until assigned directly.
 */
package com.zalvalor.mobileapp.Data;

public class SubscriptionListDataStruct {
    public String m_title;
    public String m_content;
    public String m_last_msg_content;
    public int m_msg_type;
    public String m_image_src;
    public long m_time;
    public int m_unread_count;

    /**
     * Leaves every field at its Java default, so strings are null here, while the title-only
     * constructor uses empty strings.
     */
    public SubscriptionListDataStruct() { }

    public SubscriptionListDataStruct(String title, String image_src, String content) {
        this.init(title, image_src, content, 0, 0);
    }

    public SubscriptionListDataStruct(String title) {
        this.init(title, "", "", 0, 0);
    }

    public SubscriptionListDataStruct(String title, String image_src, String content, int msg_type) {
        this.init(title, image_src, content, msg_type, 0);
    }

    public SubscriptionListDataStruct(String title, String image_src, String content, int msg_type, int unread_count) {
        this.init(title, image_src, content, msg_type, unread_count);
    }

    private void init(String title, String image_src, String content, int msg_type, int unread_count) {
        this.m_title = title;
        this.m_image_src = image_src;
        this.m_content = content;
        this.m_msg_type = msg_type;
        this.m_unread_count = unread_count;
    }
}
