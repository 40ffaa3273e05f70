/*
 * Opens the app's SQLite file through SQLiteOpenHelper and passes table creation and version
 * upgrades to the four table classes, each of which builds its own table or rebuilds it.
 */
package com.zalvalor.mobileapp.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "qf_table.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, and the
     * message tables then drop and recreate themselves, losing stored rows.
     */
    private static final int DATABASE_VERSION = 24;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        PersonTable.onCreate(database);
        MessageTypeTable.onCreate(database);
        SubscribeTable.onCreate(database);
        // Created last because its foreign keys name the messageType and person tables.
        MessagesTable.onCreate(database);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVer) {
        PersonTable.onUpgrade(db, oldVersion, newVer);
        MessageTypeTable.onUpgrade(db, oldVersion, newVer);
        SubscribeTable.onUpgrade(db, oldVersion, newVer);
        MessagesTable.onUpgrade(db, oldVersion, newVer);
    }
}
