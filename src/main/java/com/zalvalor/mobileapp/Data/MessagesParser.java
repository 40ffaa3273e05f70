/*
 * Turns a JSON array string into a list of MessageDetail records, one per array element and in the
 * same order. Each element must carry summary, title, imageLink, bodyLink and subTime. The from
 * key is optional and becomes an empty string through JSONUtil when absent. Any JSON error,
 * whether malformed text or a missing required key, makes the whole call return null.
 */
package com.zalvalor.mobileapp.Data;

import com.zalvalor.common.utils.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesParser {
    public static List<MessageDetail> parseMessagesValue(String value) {
        List<MessageDetail> result = new ArrayList<MessageDetail>();

        try {
            JSONArray array_info = new JSONArray(value);
            int info_count = array_info.length();

            for(int info_index = 0; info_index < info_count; ++info_index) {
                JSONObject info_object = array_info.getJSONObject(info_index);
                MessageDetail info = new MessageDetail();
                info.m_content = info_object.getString("summary");
                info.m_title = info_object.getString("title");
                info.m_from_place = JSONUtil.getString(info_object, "from", "");
                info.m_image_src = info_object.getString("imageLink");
                info.m_body_link = info_object.getString("bodyLink");
                info.m_time = info_object.getLong("subTime");
                result.add(info);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
            // Items parsed before the failure are dropped, so callers must check for null. An
            // input of [] gives an empty list, not null.
            result = null;
        }

        return result;
    }

    public static class MessageDetail {
        public String m_content;
        public String m_title;
        public String m_from_place;
        public String m_image_src;
        public String m_body_link;
        public long m_time;
    };
}
