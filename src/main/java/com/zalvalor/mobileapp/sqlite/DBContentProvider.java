package com.zalvalor.mobileapp.sqlite;

import android.net.Uri;

/**
 * Holds the URI under which message changes are observed. NewsDetailListActivity registers an
 * observer on it, so a notifyChange on this URI makes that list reload.
 */
public class DBContentProvider {
    public static final Uri CONTENT_URI = Uri.parse("content://com.zalvalor.mobileapp.provider/"
            + MessagesTable.TABLE_MESSAGE);
}
