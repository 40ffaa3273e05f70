/*
 * Holds one list entry: a text value, an id that is -1 when built without one, and edit and
 * selection flags that every constructor starts as false.
 */
package com.zalvalor.mobileapp.Data;

public class NewsListDataInfo {
    public boolean m_editable;
    public boolean m_selected;
    public String m_value;
    public long m_id;

    public NewsListDataInfo(String value) {
        this.init(-1, value);
    }

    public NewsListDataInfo() {
        this.init(-1, "");
    }

    public NewsListDataInfo(long id, String value) {
        this.init(id, value);
    }

    private void init(long id, String value) {
        this.m_editable = false;
        this.m_selected = false;
        this.m_value = value;
        this.m_id = id;
    }
}
