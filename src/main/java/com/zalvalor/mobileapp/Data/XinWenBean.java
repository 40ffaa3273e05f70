package com.zalvalor.mobileapp.Data;

/**
 * One news or video item as the list fragments build it from a message. The date is the text
 * shown in the row; the time stamp is the message's subTime, used to sort newest first.
 */
public class XinWenBean {
    private String m_date;
    private String m_image_url;
    private String m_link_url;
    private String m_source_type;
    private long m_time_stamp;
    private String m_title;

    public XinWenBean(String date, String image_url, String link_url, String source_type,
                      long time_stamp, String title) {
        this.m_date = date;
        this.m_image_url = image_url;
        this.m_link_url = link_url;
        this.m_source_type = source_type;
        this.m_time_stamp = time_stamp;
        this.m_title = title;
    }

    public String getDate() {
        return m_date;
    }

    public String getImage_url() {
        return m_image_url;
    }

    public String getLink_url() {
        return m_link_url;
    }

    public String getSource_type() {
        return m_source_type;
    }

    public long getTime_stamp() {
        return m_time_stamp;
    }

    public String getTitle() {
        return m_title;
    }
}
