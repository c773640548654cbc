/*
 * Snapshot of the single row with ID 1 in the MAIN table, read once in the constructor. It holds
 * the server, preview info, four content version numbers and five flags. There are no setters, so
 * a new instance is needed to see later changes to the row.
 */
package com.misalia.messe.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class MainDatabaseData {

    private final int mDbVersion;

    private String mServer, mDbPreviewInfo;
    private long mCatalogueVersion, mNewsVersion, mAgendaVersion, mCongressVersion;
    private boolean mSmFlag, mEventFlag, mTagsFlag, mTmFlag, mNewcontactFlag;

    public MainDatabaseData(DatabaseManager database) {
        // Never reassigned anywhere in the class, so getDbVersion always returns -1.
        this.mDbVersion = -1;

        // Versions start at -1 so a missing row or failed query can be told apart from a stored
        // version such as 0.
        mCatalogueVersion = -1;
        mNewsVersion = -1;
        mAgendaVersion = -1;
        mCongressVersion = -1;

        Cursor cursor = null;
        try {
            SQLiteDatabase db = database.getReadableDatabase();
            String sql = "SELECT SERVER, CATALOGUE_VERSION, NEWS_VERSION, AGENDA_VERSION, DBPREVIEWINFO, SM_FLAG, EVENT_FLAG, TAGS_FLAG, TM_FLAG, NEWCONTACT_FLAG, CONGRESS_VERSION FROM MAIN WHERE ID = 1;";
            cursor = db.rawQuery(sql, null);
            // When no row is found, the strings stay null and the flags stay false.
            if ((cursor != null) && (cursor.moveToFirst())) {
                mServer = cursor.getString(0);
                mCatalogueVersion = cursor.getLong(1);
                mNewsVersion = cursor.getLong(2);
                mAgendaVersion = cursor.getLong(3);
                mDbPreviewInfo = cursor.getString(4);
                // Flags are stored as integers, and only exactly 1 counts as true, so a stored 2
                // reads as false.
                mSmFlag = cursor.getInt(5) == 1;
                mEventFlag = cursor.getInt(6) == 1;
                mTagsFlag = cursor.getInt(7) == 1;
                mTmFlag = cursor.getInt(8) == 1;
                mNewcontactFlag = cursor.getInt(9) == 1;
                mCongressVersion = cursor.getLong(10);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so the cursor is released even when reading a column throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public long getAgendaVersion() {
        return mAgendaVersion;
    }

    public long getCatalogueVersion() {
        return mCatalogueVersion;
    }

    public long getCongressVersion() {
        return mCongressVersion;
    }

    public String getDbPreviewInfo() {
        return mDbPreviewInfo;
    }

    public int getDbVersion() {
        return mDbVersion;
    }

    public long getNewsVersion() {
        return mNewsVersion;
    }

    public String getServer() {
        return mServer;
    }

    public boolean isEventFlag() {
        return mEventFlag;
    }

    public boolean isNewcontactFlag() {
        return mNewcontactFlag;
    }

    public boolean isSmFlag() {
        return mSmFlag;
    }

    public boolean isTagsFlag() {
        return mTagsFlag;
    }

    public boolean isTmFlag() {
        return mTmFlag;
    }
}
