/*
 * Stores a trade fair's data in a local SQLite database and reads it back as model objects:
 * exhibitors with their halls, product categories, trademarks and wordmarks, products, countries,
 * tags, events with their dates, fair info and congress sessions, lectures and persons. Import
 * code calls the insert and delete methods with parsed model objects, and the select methods
 * rebuild model objects from cursors, often running a second query that attaches halls or dates to
 * rows the first query loaded. Callers can group many writes between beginTransaction and
 * commitTransaction or rollbackTransaction, since the inserts open no transaction of their own. A
 * single MAIN row with ID 1 holds data versions, flags and preview text; it is read through a
 * lazily cached MainDatabaseData that the version updates discard. Opening a database stored under
 * a lower version than CURRENT_VERSION drops every table and recreates them empty through
 * onUpgrade and onCreate.
 */
package com.misalia.messe.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.RecoverySystem;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.leipzigermesse.therapie.R;
import com.misalia.messe.model.Congress;
import com.misalia.messe.model.CongressFilterItem;
import com.misalia.messe.model.CongressLecture;
import com.misalia.messe.model.CongressPerson;
import com.misalia.messe.model.CongressPersonRole;
import com.misalia.messe.model.CongressSession;
import com.misalia.messe.model.CongressSessionPerson;
import com.misalia.messe.model.CongressSupTopic;
import com.misalia.messe.model.CongressType;
import com.misalia.messe.model.CountryData;
import com.misalia.messe.model.EventData;
import com.misalia.messe.model.EventStartEnd;
import com.misalia.messe.model.ExhibitorMainData;
import com.misalia.messe.model.ExhibitorWordmarkData;
import com.misalia.messe.model.FilterItem;
import com.misalia.messe.model.Hall;
import com.misalia.messe.model.HallData;
import com.misalia.messe.model.ISearchFilter;
import com.misalia.messe.model.ProductCategoryData;
import com.misalia.messe.model.ProductCategoryItem;
import com.misalia.messe.model.ProductInfoData;
import com.misalia.messe.model.SearchCriteria;
import com.misalia.messe.model.TagData;
import com.misalia.messe.model.TrademarkData;
import com.misalia.messe.model.map.MapExhibitorData;
import com.misalia.messe.model.map.MapStandData;
import com.misalia.utils.DateTime;
import com.misalia.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Extends SQLiteOpenHelper, so Android opens the named database file, runs onCreate when it is
 * first created and onUpgrade when its stored version is lower than CURRENT_VERSION. Only the
 * three transaction methods are synchronized on this object; insertEvents, insertCongress and
 * resetDb lock on the database object returned by getWritableDatabase instead, and the other
 * methods take no lock.
 */
public class DatabaseManager extends SQLiteOpenHelper
{
    /**
     * Log tag for the debug lines written while inserting halls and exhibitor hall rows; the event
     * timing logs in selectEvents use the tag "speed" instead.
     */
    private static final String TAG = "DatabaseManager";
    /**
     * Schema version handed to SQLiteOpenHelper and used by resetDb as the target version. Raising
     * it makes each installed copy run onUpgrade when the database is next opened, and onUpgrade
     * drops every table, so all stored catalogue, event and congress data is discarded at that
     * point.
     */
    public static final int CURRENT_VERSION = 24;

    /**
     * Cached MainDatabaseData built from this helper on first use; resetMainData sets it back to
     * null so that the next getter call constructs a fresh instance.
     */
    private MainDatabaseData mMainDatabaseData;

    /**
     * Culture text read once from the app resources when the helper is built; it is only returned
     * by getCurrentLanguage and is not used by any query in this class.
     */
    private final String    mCurrentLanguage;

    public DatabaseManager(final Context context, final String databaseName)
    {
        // A null cursor factory keeps Android's default cursors. The version passed here is what
        // decides, on first open, whether onCreate or onUpgrade runs.
        super(context, databaseName, null, CURRENT_VERSION);

        // Read here because the context itself is not kept in a field after construction.
        mCurrentLanguage = context.getString(R.string.culture);
    }

    //region general

    public synchronized void beginTransaction()
    {
        // Opens the writable database if it is not open yet. SQLiteDatabase allows nested
        // transactions, so each call needs a matching commitTransaction or rollbackTransaction.
        // Wrapping an import in these calls makes the many single-row executes of the insert
        // methods commit together instead of one by one.
        final SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
    }

    public synchronized void commitTransaction()
    {
        final SQLiteDatabase db = getWritableDatabase();

        // Ends a transaction only if one is open, so calling this without a prior beginTransaction
        // does nothing. With nested transactions this ends only the innermost one; the outermost
        // end still decides whether the whole work is committed.
        if (db.inTransaction())
        {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    public synchronized void rollbackTransaction()
    {
        final SQLiteDatabase db = getWritableDatabase();

        // Ending without setTransactionSuccessful rolls the changes back. If this is an inner
        // transaction, the whole outer transaction is rolled back when it ends, even if the outer
        // level was marked successful.
        if (db.inTransaction())
        {
            db.endTransaction();
        }
    }

    public String getCurrentLanguage()
    {
        return mCurrentLanguage;
    }

    //endregion

    //region Main

    private MainDatabaseData getMainDatabaseData()
    {
        // Built on first access only. resetMainData clears the field, so the next access after a
        // version update constructs a new instance instead of returning the old one.
        if (mMainDatabaseData == null)
        {
            mMainDatabaseData = new MainDatabaseData(this);
        }

        return mMainDatabaseData;
    }

    public long getCatalogueVersion()
    {
        // Delegates to the cached MainDatabaseData; updateCatalogueVersion resets that cache after
        // writing a new value.
        return getMainDatabaseData().getCatalogueVersion();
    }

    public long getAgendaVersion()
    {
        // Delegates to the cached instance; updateAgendaVersion resets it after writing a new
        // value.
        return getMainDatabaseData().getAgendaVersion();
    }

    public long getCongressVersion()
    {
        // Delegates to the cached instance; updateCongressVersion resets it after writing a new
        // value.
        return getMainDatabaseData().getCongressVersion();
    }

    public long getNewsVersion()
    {
        // Delegates to the cached instance; updateNewsVersion resets it after writing a new value.
        return getMainDatabaseData().getNewsVersion();
    }

    public String getDbPreviewInfo()
    {
        // Delegates to the cached instance; updateDBPreviewInfo resets it after writing new
        // preview text.
        return getMainDatabaseData().getDbPreviewInfo();
    }

    //endregion

    //region delete

    public void deleteCountryIDs(final ArrayList<String> ids)
    {
        // Removes the listed countries by their primary key; a null or empty list leaves the table
        // untouched. Exhibitors keep their COUNTRY_ID, and the exhibitor reads join COUNTRY with a
        // LEFT JOIN, so such exhibitors come back with a null country name, while
        // selectAllCountries simply stops listing the country.
        execute("DELETE FROM COUNTRY WHERE ID in (%s)", ids);
    }

    public void deleteEventIDs(final ArrayList<String> ids)
    {
        // Only EVENT rows are removed; their EVENTDATE rows stay. The event reads start from EVENT
        // and join EVENTDATE to it, so dates left behind for deleted events are not returned.
        execute("DELETE FROM EVENT WHERE ID in (%s)", ids);
    }

    public void deleteExhibitorIDs(final ArrayList<String> ids)
    {
        // The four statements run one after another without a transaction of their own, so an
        // SQLException part way leaves the earlier ones applied unless the caller wrapped this
        // call in beginTransaction. Products are kept and only detached by setting EXHIBITOR_ID to
        // 0, because PRODUCTINFO rows also carry the product names and thumbnails written by
        // insertProducts.
        execute("DELETE FROM EXHIBITOR WHERE ID in (%s)", ids);
        execute("DELETE FROM EXHIBITORPRODUCTCATEGORY WHERE EXHIBITOR_ID in (%s)", ids);
        execute("UPDATE PRODUCTINFO SET EXHIBITOR_ID=0 WHERE EXHIBITOR_ID in (%s)", ids);
        execute("DELETE FROM EXHIBITORHALL WHERE EXHIBITOR_ID in (%s)", ids);
    }

    public void deleteHallIDs(final ArrayList<String> ids)
    {
        // Only HALL rows are removed. EXHIBITORHALL rows that point to these halls stay, but the
        // exhibitor reads join HALL with an inner join, so those stand entries no longer come
        // back.
        execute("DELETE FROM HALL WHERE ID in (%s)", ids);
    }

    public void deleteProductCategoryIDs(final ArrayList<String> ids)
    {
        // Also removes the exhibitor links to these categories, so the exhibitor category filters
        // stop matching them.
        execute("DELETE FROM PRODUCTCATEGORY WHERE ID in (%s)", ids);
        execute("DELETE FROM EXHIBITORPRODUCTCATEGORY WHERE PC_ID in (%s)", ids);
    }

    public void deleteProductInfoIDs(final ArrayList<String> ids)
    {
        // Removes product rows only; their category links stay, and
        // selectAllProductInfoProductCategories and the product category queries join PRODUCTINFO
        // with an inner join, so those links are no longer returned.
        execute("DELETE FROM PRODUCTINFO WHERE ID in (%s)", ids);
    }

    public void deleteTagIDs(final ArrayList<String> ids)
    {
        // Removes tags by ID; the pipe-joined TAGS text stored on each exhibitor row is not
        // changed.
        execute("DELETE FROM TAG WHERE ID in (%s)", ids);
    }

    //endregion

    //region insert

    public void insertCountries(final ArrayList<CountryData> countries)
    {
        // Upserts countries by ID. INSERT OR REPLACE deletes an existing row with the same ID and
        // writes the new one, so if the list holds the same ID twice the later entry wins.
        SQLiteDatabase db = getWritableDatabase();

        final String insertCountryStatementSql = "INSERT OR REPLACE INTO COUNTRY (ID, NAME) VALUES (?, ?);";
        // Declared outside the try so the finally block can release it; it stays null if compiling
        // fails.
        SQLiteStatement insertCountryStatement = null;
        try
        {
            // One compiled statement is reused for every row, with clearBindings before each bind,
            // so the SQL is parsed once instead of once per country.
            insertCountryStatement = db.compileStatement(insertCountryStatementSql);

            // Iterated through the ISearchFilter interface, so the stored NAME is whatever
            // getFilterName returns for the country.
            for (final ISearchFilter countryData : countries)
            {
                insertCountryStatement.clearBindings();

                bindString(insertCountryStatement, 1, countryData.getIdentifier());
                bindString(insertCountryStatement, 2, countryData.getFilterName());

                insertCountryStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            // A failing row stops the loop. Rows already executed stay written unless an outer
            // transaction is rolled back, and the caller gets no sign of the failure beyond the
            // printed stack trace.
            e.printStackTrace();
        }
        finally
        {
            // Runs even when compiling or executing failed; close ignores the null left by a
            // failed compile.
            close(insertCountryStatement);
        }
    }

    /**
     * Writes exhibitors and their link rows in passes over the whole list: exhibitor rows, product
     * category links, product links, hall links, then the wordmark and trademark tables. Each pass
     * has its own try block, so an SQLiteException ends only that pass and the next pass still
     * runs. When progressListener is given it receives values rising through 0–30, 30–50, 50–70
     * and 70–90 for the first four passes, then 90 once at the end.
     */
    public void insertExhibitors(final ArrayList<ExhibitorMainData> exhibitors, boolean insertMode,
            RecoverySystem.ProgressListener progressListener)
    {
        final SQLiteDatabase db = getWritableDatabase();
        SQLiteStatement insertExhibitorsStatement = null;
        // Each statement belongs to one pass and is released in that pass's own finally block, so
        // a failure in one pass does not leave another pass's statement open.
        SQLiteStatement deleteExhibitorsProductCategoryStatement = null;
        SQLiteStatement insertExhibitorsProductCategoryStatement = null;
        SQLiteStatement deleteExhibitorsProductInfoStatement = null;
        SQLiteStatement insertProductInfoStatement = null;
        SQLiteStatement updateProductInfoStatement = null;
        SQLiteStatement deleteExhibitorsHallStatement = null;
        SQLiteStatement insertExhibitorsHallStatement = null;
        SQLiteStatement deleteExhibitorsWordmarkStatement = null;
        SQLiteStatement deleteExhibitorsTrademarkStatement = null;
        SQLiteStatement insertExhibitorsTrademarkStatement = null;

        // exhibitor
        if (exhibitors.size() > 0 && exhibitors.get(0) instanceof ExhibitorMainData)
        {
            // This block is reached only for a non-empty list whose first element is not null,
            // since instanceof is false for null. An empty list therefore writes nothing and
            // reports no progress at all, not even the final 90.
            String insertExhibitorsStatementSql = "INSERT OR REPLACE INTO EXHIBITOR (ID, NAME, COUNTRY_ID, CITY, LOGOURL, PREMIUM, SUBFAIRS, TAGS, TRADEMARKS, SYNONYMS, FAIR_ID, MAIN_EXHIBITOR_ID) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
            try
            {
                insertExhibitorsStatement = db.compileStatement(insertExhibitorsStatementSql);

                // Progress counters restart in every pass, because each pass maps its own index
                // onto its own share of the range.
                int progress = 0;
                int exhibitorCount = exhibitors.size();
                for (final ExhibitorMainData exhibitor : exhibitors)
                {
                    insertExhibitorsStatement.clearBindings();

                    // The exhibitor ID is the table's INTEGER PRIMARY KEY, so importing the same
                    // exhibitor again replaces its row rather than adding a second one.
                    insertExhibitorsStatement.bindLong(1, exhibitor.getIdentifier());
                    bindString(insertExhibitorsStatement, 2, exhibitor.getName());
                    bindString(insertExhibitorsStatement, 3, exhibitor.getCountryCode());
                    bindString(insertExhibitorsStatement, 4, exhibitor.getCity());
                    bindString(insertExhibitorsStatement, 5, exhibitor.getLogoUrl());
                    insertExhibitorsStatement.bindLong(6, exhibitor.isPremium() ? 1 : 0);
                    // List fields are stored as one text joined with '|', which the readers split
                    // again on the same character. For example subfairs A and B become "A|B", and
                    // an empty list becomes an empty string.
                    bindString(insertExhibitorsStatement, 7, TextUtils.join("|", exhibitor.getSubfairs()));
                    bindString(insertExhibitorsStatement, 8, TextUtils.join("|", exhibitor.getTags()));
                    // Trademark titles are not put into this text column; the trademark pass below
                    // writes them to EXHIBITORTRADEMARK, one row each.
                    bindString(insertExhibitorsStatement, 9, "");
                    bindString(insertExhibitorsStatement, 10, TextUtils.join("|", exhibitor.getSynonyms()));
                    bindString(insertExhibitorsStatement, 11, exhibitor.getFairId());
                    insertExhibitorsStatement.bindLong(12, exhibitor.getMainExhibitorId());

                    // REPLACE on an existing ID deletes the old row and inserts a new one, so any
                    // column not bound here would come back NULL; that is why all twelve values
                    // are bound on each row.
                    insertExhibitorsStatement.execute();

                    if (progressListener != null)
                    {
                        // Reports 30 / count * index, with the index read before it is
                        // incremented. With 4 exhibitors the values are 0, 7, 15 and 22, that is
                        // 7.5 times 0 to 3 cut down by the int cast. This pass never reports 30
                        // itself; the next pass starts there.
                        progressListener.onProgress((int)(30f / exhibitorCount * progress++));
                    }
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(insertExhibitorsStatement);
            }

            // When insertMode is false, each exhibitor's link rows are removed before the inserts
            // below, so the import replaces them. When insertMode is true, rows are only added. The
            // link tables have no unique key, so running the same exhibitor twice this way stores
            // its links twice.
            if (!insertMode)
            {
                try
                {
                    // Compiled inside the try, so a failure to compile is caught and printed the
                    // same way as a failing execute.
                    String deleteExhibitorsProductCategoryStatementSql = "DELETE FROM EXHIBITORPRODUCTCATEGORY WHERE EXHIBITOR_ID = ?;";
                    deleteExhibitorsProductCategoryStatement = db.compileStatement(deleteExhibitorsProductCategoryStatementSql);

                    for (final ExhibitorMainData exhibitor : exhibitors)
                    {
                        deleteExhibitorsProductCategoryStatement.clearBindings();

                        deleteExhibitorsProductCategoryStatement.bindLong(1, exhibitor.getIdentifier());

                        deleteExhibitorsProductCategoryStatement.execute();
                    }
                }
                catch (final SQLiteException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    close(deleteExhibitorsProductCategoryStatement);
                }
            }
            try
            {
                // A plain INSERT: with no key on the link table there is nothing to replace. PC_ID
                // receives the category key text exactly as the exhibitor object provides it.
                String insertExhibitorsProductCategoryStatementSql = "INSERT INTO EXHIBITORPRODUCTCATEGORY (EXHIBITOR_ID, PC_ID) VALUES (?, ?);";
                insertExhibitorsProductCategoryStatement = db.compileStatement(insertExhibitorsProductCategoryStatementSql);

                int progress = 0;
                int exhibitorSize = exhibitors.size();
                for (final ExhibitorMainData exhibitor : exhibitors)
                {
                    final long id = exhibitor.getIdentifier();
                    // An exhibitor without category keys still advances the progress count below,
                    // so progress follows exhibitors handled, not links written.
                    for (final String productCategoryKey : exhibitor.getProductCategoryKeys())
                    {
                        insertExhibitorsProductCategoryStatement.clearBindings();

                        insertExhibitorsProductCategoryStatement.bindLong(1, id);
                        bindString(insertExhibitorsProductCategoryStatement, 2, productCategoryKey);
                        insertExhibitorsProductCategoryStatement.execute();
                    }

                    if (progressListener != null)
                    {
                        // Offset by 30 so this pass covers 30 up to just under 50; with 4
                        // exhibitors it reports 30, 35, 40 and 45.
                        progressListener.onProgress(30 + (int)(20f / exhibitorSize * progress++));
                    }
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(insertExhibitorsProductCategoryStatement);
            }

            if (!insertMode)
            {
                try
                {
                    // Products are detached by setting EXHIBITOR_ID to 0 rather than deleted,
                    // since the same rows hold names and thumbnails from the product import. A
                    // product still listed by this exhibitor gets its link back in the next pass.
                    String deleteExhibitorsProductInfoStatementSql = "UPDATE PRODUCTINFO SET EXHIBITOR_ID=0 WHERE EXHIBITOR_ID = ?;";
                    deleteExhibitorsProductInfoStatement = db.compileStatement(deleteExhibitorsProductInfoStatementSql);

                    for (final ExhibitorMainData exhibitor : exhibitors)
                    {
                        deleteExhibitorsProductInfoStatement.clearBindings();

                        deleteExhibitorsProductInfoStatement.bindLong(1, exhibitor.getIdentifier());

                        deleteExhibitorsProductInfoStatement.execute();
                    }
                }
                catch (final SQLiteException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    close(deleteExhibitorsProductInfoStatement);
                }
            }

            try
            {
                // INSERT OR IGNORE followed by UPDATE acts as an upsert that only touches
                // EXHIBITOR_ID. A new product ID gets a row holding just the link, while an
                // existing row keeps its NAME and THUMBNAILURL; INSERT OR REPLACE would delete the
                // old row and lose those columns.
                final String insertProductInfoStatementSql = "INSERT OR IGNORE INTO PRODUCTINFO (EXHIBITOR_ID, ID) VALUES (?, ?);";
                insertProductInfoStatement = db.compileStatement(insertProductInfoStatementSql);
                // Setting ID to the same value it is matched on leaves the key unchanged, so in
                // effect only EXHIBITOR_ID changes.
                final String updateProductInfoStatementSql = "UPDATE PRODUCTINFO SET EXHIBITOR_ID=?, ID=? WHERE ID=?;";
                updateProductInfoStatement = db.compileStatement(updateProductInfoStatementSql);

                int progress = 0;
                int exhibitorSize = exhibitors.size();
                for (final ExhibitorMainData exhibitor : exhibitors)
                {
                    for (final Long productInfoId : exhibitor.getProductInfoIds())
                    {
                        final long exhibitorId = exhibitor.getIdentifier();

                        insertProductInfoStatement.clearBindings();

                        insertProductInfoStatement.bindLong(1, exhibitorId);
                        insertProductInfoStatement.bindLong(2, productInfoId);
                        // For an ID already present this insert is ignored and writes nothing, and
                        // the update then sets the link. For a new ID both run, and the update
                        // rewrites the values the insert just stored.
                        insertProductInfoStatement.execute();

                        updateProductInfoStatement.clearBindings();

                        updateProductInfoStatement.bindLong(1, exhibitorId);
                        updateProductInfoStatement.bindLong(2, productInfoId);
                        updateProductInfoStatement.bindLong(3, productInfoId);
                        updateProductInfoStatement.execute();
                    }

                    if (progressListener != null)
                    {
                        // Covers 50 up to just under 70, in the same way as the earlier passes.
                        progressListener.onProgress(50 + (int)(20f / exhibitorSize * progress++));
                    }
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(insertProductInfoStatement);
                close(updateProductInfoStatement);
            }
            if (!insertMode)
            {
                try
                {
                    String deleteExhibitorsHallStatementSql = "DELETE FROM EXHIBITORHALL WHERE EXHIBITOR_ID = ?;";
                    deleteExhibitorsHallStatement = db.compileStatement(deleteExhibitorsHallStatementSql);

                    for (final ExhibitorMainData exhibitor : exhibitors)
                    {
                        deleteExhibitorsHallStatement.clearBindings();

                        deleteExhibitorsHallStatement.bindLong(1, exhibitor.getIdentifier());

                        deleteExhibitorsHallStatement.execute();
                    }
                }
                catch (final SQLiteException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    close(deleteExhibitorsHallStatement);
                }
            }

            try
            {
                // MAIN is stored as 1 or 0; the readers treat any value above 0 as a main entry.
                String insertExhibitorsHallStatementSql = "INSERT INTO EXHIBITORHALL (EXHIBITOR_ID, HALL_ID, STAND, REGISTRATION, MAIN) VALUES (?, ?, ?, ?, ?);";
                insertExhibitorsHallStatement = db.compileStatement(insertExhibitorsHallStatementSql);

                int progress = 0;
                int exhibitorCount = exhibitors.size();
                for (final ExhibitorMainData exhibitor : exhibitors)
                {
                    for (final Hall hall : exhibitor.getHalls())
                    {
                        final long exhibitorId = exhibitor.getIdentifier();

                        // Logged before the check below, so skipped entries also appear in the
                        // debug log, with empty text for null name or stand.
                        Log.d(TAG, String.format("insert EXHIBITORHALL exhibitorId: %d hallId: %s stand: %s",
                                exhibitorId,
                                hall.name != null ? hall.name : "",
                                hall.stand != null ? hall.stand : ""));

                        // Entries with a null or empty hall name or stand are skipped. hall.name
                        // goes into the HALL_ID column, and the readers join that column against
                        // HALL.ID, so this value has to equal a hall's ID for the stand to be
                        // returned with its hall.
                        if (!Utils.isNullOrEmpty(hall.name) && !Utils.isNullOrEmpty(hall.stand))
                        {
                            insertExhibitorsHallStatement.clearBindings();

                            insertExhibitorsHallStatement.bindLong(1, exhibitorId);
                            bindString(insertExhibitorsHallStatement, 2, hall.name);
                            bindString(insertExhibitorsHallStatement, 3, hall.stand);
                            bindString(insertExhibitorsHallStatement, 4, hall.getRegistration());
                            insertExhibitorsHallStatement.bindLong(5, hall.isMain() ? 1 : 0);
                            insertExhibitorsHallStatement.execute();
                        }
                    }

                    if (progressListener != null)
                    {
                        // The last scaled pass covers 70 up to just under 90; 90 itself is
                        // reported once after the trademark pass.
                        progressListener.onProgress(70 + (int)(20f / exhibitorCount * progress++));
                    }
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(insertExhibitorsHallStatement);
            }
            // Old wordmark rows are removed when insertMode is false. This method inserts no
            // wordmarks.
            if (!insertMode)
            {
                try
                {
                    String deleteExhibitorsWordmarkStatementSql = "DELETE FROM EXHIBITORWORDMARK WHERE EXHIBITOR_ID = ?;";
                    deleteExhibitorsWordmarkStatement = db.compileStatement(deleteExhibitorsWordmarkStatementSql);

                    for (final ExhibitorMainData exhibitor : exhibitors)
                    {
                        deleteExhibitorsWordmarkStatement.clearBindings();

                        deleteExhibitorsWordmarkStatement.bindLong(1, exhibitor.getIdentifier());

                        deleteExhibitorsWordmarkStatement.execute();
                    }
                }
                catch (final SQLiteException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    close(deleteExhibitorsWordmarkStatement);
                }
            }
            if (!insertMode)
            {
                try
                {
                    String deleteExhibitorsTrademarkStatementSql = "DELETE FROM EXHIBITORTRADEMARK WHERE EXHIBITOR_ID = ?;";
                    deleteExhibitorsTrademarkStatement = db.compileStatement(deleteExhibitorsTrademarkStatementSql);

                    for (final ExhibitorMainData exhibitor : exhibitors)
                    {
                        deleteExhibitorsTrademarkStatement.clearBindings();

                        deleteExhibitorsTrademarkStatement.bindLong(1, exhibitor.getIdentifier());
                        deleteExhibitorsTrademarkStatement.execute();
                    }
                }
                catch (final SQLiteException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    close(deleteExhibitorsTrademarkStatement);
                }
            }
            try
            {
                // TRADEMARK_ID is bound as text from getIdentifier, and HAS_DETAILS is stored as 1
                // or 0; selectTrademarks reads it back as true only for 1.
                String insertExhibitorsTrademarkStatementSql = "INSERT INTO EXHIBITORTRADEMARK (EXHIBITOR_ID, " +
                        "TRADEMARK, TRADEMARK_ID, HAS_DETAILS) VALUES (?, ?, ?, ?);";
                insertExhibitorsTrademarkStatement = db.compileStatement(insertExhibitorsTrademarkStatementSql);

                for (final ExhibitorMainData exhibitor : exhibitors)
                {
                    // Trademarks come from the values of a map, so an exhibitor with no entries
                    // contributes no rows. This pass reports no progress of its own.
                    for (final TrademarkData trademarkData : exhibitor.getTrademarks().values())
                    {
                        insertExhibitorsTrademarkStatement.clearBindings();

                        insertExhibitorsTrademarkStatement.bindLong(1, exhibitor.getIdentifier());
                        bindString(insertExhibitorsTrademarkStatement, 2, trademarkData.getTitle());
                        bindString(insertExhibitorsTrademarkStatement, 3, trademarkData.getIdentifier());
                        insertExhibitorsTrademarkStatement.bindLong(4, trademarkData.hasDetails() ? 1 : 0);

                        insertExhibitorsTrademarkStatement.execute();
                    }
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(insertExhibitorsTrademarkStatement);
            }
            if (progressListener != null)
            {
                // Reported after all passes, including when one of them stopped on an exception.
                progressListener.onProgress(90);
            }
        }
    }

    /**
     * Upserts every category by its text ID in the map's iteration order. PARENT_ID may be null
     * for a top-level category, which bindString turns into SQL NULL.
     */
    public void insertProductCategories(final LinkedHashMap<String, ProductCategoryData> productCategories)
    {
        SQLiteDatabase db = getWritableDatabase();

        final String insertProductCategoryStatementSql = "INSERT OR REPLACE INTO PRODUCTCATEGORY (ID, NAME, PARENT_ID, SYNONYMS, SORT) VALUES (?, ?, ?, ?, ?);";
        SQLiteStatement insertProductCategoryStatement = null;
        try
        {
            insertProductCategoryStatement = db.compileStatement(insertProductCategoryStatementSql);

            for (final ProductCategoryData productCategory : productCategories.values())
            {
                insertProductCategoryStatement.clearBindings();

                bindString(insertProductCategoryStatement, 1, productCategory.getIdentifier());
                bindString(insertProductCategoryStatement, 2, productCategory.getName());
                bindString(insertProductCategoryStatement, 3, productCategory.getParentId());
                // Synonyms are stored '|'-joined in one text; the category searches match each
                // search word anywhere inside this text.
                bindString(insertProductCategoryStatement, 4, TextUtils.join("|", productCategory.getSynonyms()));
                // SORT decides the order the category reads return through ORDER BY SORT.
                insertProductCategoryStatement.bindLong(5, productCategory.getSort());
                insertProductCategoryStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertProductCategoryStatement);
        }
    }

    /**
     * Writes product rows and their category links. The first phase upserts NAME and THUMBNAILURL
     * with INSERT OR IGNORE plus UPDATE, so an EXHIBITOR_ID already set by insertExhibitors
     * survives. When insertMode is false the old category links of each product are then deleted,
     * and finally the new links are inserted.
     */
    public void insertProducts(final LinkedHashMap<Long, ProductInfoData> products, boolean insertMode,
            RecoverySystem.ProgressListener progressListener)
    {
        final SQLiteDatabase db = getWritableDatabase();
        final String insertProductInfoStatementSql = "INSERT OR IGNORE INTO PRODUCTINFO (ID, NAME, THUMBNAILURL) VALUES (?, ?, ?);";
        // Both statements of the first phase are compiled before the try, so a compile failure is
        // thrown to the caller instead of being printed.
        final SQLiteStatement insertProductInfoStatement = db.compileStatement(insertProductInfoStatementSql);
        final String updateProductInfoStatementSql = "UPDATE PRODUCTINFO SET ID=?, NAME=?, THUMBNAILURL=? WHERE ID=?;";
        final SQLiteStatement updateProductInfoStatement = db.compileStatement(updateProductInfoStatementSql);
        try
        {
            int progress = 0;
            int productDataSize = products.size();
            for (final ProductInfoData product : products.values())
            {
                insertProductInfoStatement.clearBindings();

                insertProductInfoStatement.bindLong(1, product.getIdentifier());
                bindString(insertProductInfoStatement, 2, product.getName());
                bindString(insertProductInfoStatement, 3, product.getThumbnailUrl());

                insertProductInfoStatement.execute();

                updateProductInfoStatement.clearBindings();

                updateProductInfoStatement.bindLong(1, product.getIdentifier());
                bindString(updateProductInfoStatement, 2, product.getName());
                bindString(updateProductInfoStatement, 3, product.getThumbnailUrl());
                updateProductInfoStatement.bindLong(4, product.getIdentifier());

                updateProductInfoStatement.execute();

                if (progressListener != null)
                {
                    // Reports 100 / count * index, so with 4 products the values are 0, 25, 50 and
                    // 75.
                    progressListener.onProgress((int)(100f / productDataSize * progress++));
                }
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertProductInfoStatement);
            close(updateProductInfoStatement);
        }

        // Deletes by the map keys, while the inserts below bind each product's getIdentifier, so
        // the two only line up when every key equals its product's identifier.
        if (!insertMode)
        {
            final String deleteProductInfoProductCategoryStatementSql = "DELETE FROM PRODUCTINFOPRODUCTCATEGORY WHERE PRODUCT_ID = ?;";
            SQLiteStatement deleteProductInfoProductCategoryStatement = null;

            try
            {
                deleteProductInfoProductCategoryStatement = db.compileStatement(deleteProductInfoProductCategoryStatementSql);

                for (final Long productId : products.keySet())
                {
                    deleteProductInfoProductCategoryStatement.clearBindings();

                    deleteProductInfoProductCategoryStatement.bindLong(1, productId);

                    deleteProductInfoProductCategoryStatement.execute();
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(deleteProductInfoProductCategoryStatement);
            }
        }

        SQLiteStatement insertProductInfoProductCategoryStatement = null;
        try
        {
            final String insertProductInfoProductCategoryStatementSql = "INSERT INTO PRODUCTINFOPRODUCTCATEGORY (PRODUCT_ID, PC_ID) VALUES (?, ?);";
            insertProductInfoProductCategoryStatement = db.compileStatement(insertProductInfoProductCategoryStatementSql);

            int progress = 0;
            int productDataSize = products.size();
            for (final ProductInfoData product : products.values())
            {
                final long productId = product.getIdentifier();
                for (final Long productCategoryId : product.getProductCategoryIds())
                {
                    insertProductInfoProductCategoryStatement.clearBindings();

                    insertProductInfoProductCategoryStatement.bindLong(1, productId);
                    // Category IDs arrive as Long but PC_ID and PRODUCTCATEGORY.ID are text, so
                    // the number is bound as its decimal text; 42 becomes "42", which is what the
                    // joins on PC.ID compare against.
                    bindString(insertProductInfoProductCategoryStatement, 2, String.valueOf(productCategoryId));

                    insertProductInfoProductCategoryStatement.execute();
                }

                if (progressListener != null)
                {
                    progressListener.onProgress(30 + (int)(20f / productDataSize * progress++));
                }
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertProductInfoProductCategoryStatement);
        }
    }

    /**
     * Locks on the object returned by getWritableDatabase, the same monitor insertCongress and
     * resetDb hold, so these three do not interleave with each other; methods that take no such
     * lock can still run alongside.
     */
    public void insertEvents(final ArrayList<EventData> events, boolean insertMode)
    {
        SQLiteDatabase db = getWritableDatabase();
        synchronized (db)
        {
            insertEvents(events, insertMode, db);
        }
    }

    /**
     * Upserts EVENT rows by ID, then, depending on insertMode, clears the events' dates and writes
     * the new ones. Each phase has its own try, so a failure in the event phase still lets the
     * date phases run.
     */
    private void insertEvents(final ArrayList<EventData> events, boolean insertMode, final SQLiteDatabase db)
    {
        String insertEventSql = "INSERT OR REPLACE INTO EVENT (ID, NAME, TEXTHTML, URL, LOCATION, EVENT_LOCATION, TYPES, SUB_TITLE, CONTACTS, PRICE, FLAGS, SUITABLE_FROM_AGE, CATEGORIES, TARGET_AUDIENCE, GENRES, SERIES) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement eventStatement = null;

        try
        {
            eventStatement = db.compileStatement(insertEventSql);

            for (final EventData event : events)
            {
                eventStatement.clearBindings();

                // Event IDs are text; the same text goes into EVENTDATE.EVENT_ID, and the readers
                // attach dates to events by matching it.
                bindString(eventStatement, 1, event.getIdentifier());
                bindString(eventStatement, 2, event.getTitle());
                bindString(eventStatement, 3, event.getTextHtml());
                bindString(eventStatement, 4, event.getURL());
                bindString(eventStatement, 5, event.getLocation());
                // Location, types, contacts, categories and similar fields are stored as single
                // text values exactly as the model returns them, and the readers hand them back
                // unchanged.
                bindString(eventStatement, 6, event.getEventLocationJson());
                bindString(eventStatement, 7, event.getTypes());
                bindString(eventStatement, 8, event.getSubTitle());
                bindString(eventStatement, 9, event.getContacts());
                bindString(eventStatement, 10, event.getPrice());
                // FLAGS and SUITABLE_FROM_AGE are the only integer columns of an event.
                eventStatement.bindLong(11, event.getFlags());
                eventStatement.bindLong(12, event.getSuitableFromAge());
                bindString(eventStatement, 13, event.getCategories());
                bindString(eventStatement, 14, event.getTargetAudiences());
                bindString(eventStatement, 15, event.getGenres());
                bindString(eventStatement, 16, event.getSeries());

                eventStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(eventStatement);
        }

        if (!insertMode)
        {
            // When insertMode is false, each event's dates are deleted before the new ones are
            // inserted. Otherwise the new dates are appended to the existing ones.
            String deleteEvenDateSql = "DELETE FROM EVENTDATE WHERE EVENT_ID = ?;";
            SQLiteStatement deleteEventDateStatement = null;

            try
            {
                // One delete per event ID, compiled once and rebound for every event.
                deleteEventDateStatement = db.compileStatement(deleteEvenDateSql);

                for (final EventData event : events)
                {
                    deleteEventDateStatement.clearBindings();

                    bindString(deleteEventDateStatement, 1, event.getIdentifier());

                    deleteEventDateStatement.execute();
                }
            }
            catch (final SQLiteException e)
            {
                e.printStackTrace();
            }
            finally
            {
                close(deleteEventDateStatement);
            }
        }

        String insertEventDateSql = "INSERT INTO EVENTDATE (EVENT_ID, START_DATE, END_DATE) VALUES (?,?,?);";
        SQLiteStatement eventDateStatement = null;

        try
        {
            eventDateStatement = db.compileStatement(insertEventDateSql);

            for (final EventData eventData : events)
            {
                final List<EventStartEnd> eventDataEventStartEndList = eventData.getDateList();
                // An event without a date list gets no EVENTDATE rows here; when insertMode is
                // false the delete pass has also removed the dates it had.
                if (eventDataEventStartEndList != null)
                {
                    for (final EventStartEnd eventStartEnd : eventDataEventStartEndList)
                    {
                        eventDateStatement.clearBindings();

                        bindString(eventDateStatement, 1, eventData.getIdentifier());
                        // Start and end are stored as long numbers. selectEvents compares them
                        // against Date.getTime values, so they have to use that millisecond scale
                        // for the date filters to match.
                        eventDateStatement.bindLong(2, eventStartEnd.getStartTime());
                        eventDateStatement.bindLong(3, eventStartEnd.getEndTime());

                        eventDateStatement.execute();
                    }
                }
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(eventDateStatement);
        }
    }

    /**
     * Upserts tags by their numeric ID; exhibitors refer to tags only through their '|'-joined
     * TAGS text.
     */
    public void insertTags(final ArrayList<TagData> tags)
    {
        SQLiteDatabase db = getWritableDatabase();

        final String sql_insert_exhibitor_tag = "INSERT OR REPLACE INTO TAG (ID, NAME, LOGOURL) VALUES (?, ?, ?);";
        SQLiteStatement statement_insert_exhibitor_tag = null;

        try
        {
            statement_insert_exhibitor_tag = db.compileStatement(sql_insert_exhibitor_tag);
            for (final TagData tag : tags)
            {
                statement_insert_exhibitor_tag.clearBindings();

                statement_insert_exhibitor_tag.bindLong(1, tag.getIdentifier());
                bindString(statement_insert_exhibitor_tag, 2, tag.getName());
                bindString(statement_insert_exhibitor_tag, 3, tag.getLogoUrl());

                statement_insert_exhibitor_tag.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(statement_insert_exhibitor_tag);
        }
    }

    public void insertHalls(final ArrayList<HallData> hallsData)
    {
        SQLiteDatabase db = getWritableDatabase();

        // Fifteen columns bound by position in the order listed here. selectAllHalls reads them
        // back by position in the same order, so a new column has to be added to this statement,
        // to both of its queries and to onCreate.
        final String sql_insert_halls = "INSERT OR REPLACE INTO HALL (ID, NAME, PLANURL, IMAGE_URL, COLOR, " +
                "BRANCH, OFFSET_X, OFFSET_Y, SCALEFACTOR, POS_LEFT, POS_TOP, POS_WIDTH, POS_HEIGHT, " +
                "BASE_WIDTH, BASE_HEIGHT) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
        SQLiteStatement statement_insert_halls = null;

        try
        {
            statement_insert_halls = db.compileStatement(sql_insert_halls);
            for (final HallData hallData : hallsData)
            {
                // Debug log of each hall before it is written.
                Log.d(TAG, String.format("insert HALL id: %s name: %s planUrl: %s imageUrl: %s",
                        hallData.getIdentifier(),
                        hallData.getName(),
                        hallData.getPlanURL(),
                        hallData.getImageURL()));

                statement_insert_halls.clearBindings();

                bindString(statement_insert_halls, 1, hallData.getIdentifier());
                bindString(statement_insert_halls, 2, hallData.getName());
                bindString(statement_insert_halls, 3, hallData.getPlanURL());
                bindString(statement_insert_halls, 4, hallData.getImageURL());
                bindString(statement_insert_halls, 5, hallData.getBgColor());
                bindString(statement_insert_halls, 6, hallData.getBranch());
                statement_insert_halls.bindLong(7, hallData.getOffsetX());
                statement_insert_halls.bindLong(8, hallData.getOffsetY());
                // SCALEFACTOR is the only real-valued column; offsets, positions and base sizes
                // are stored as integers.
                statement_insert_halls.bindDouble(9, hallData.getScaleFactor());
                statement_insert_halls.bindLong(10, hallData.getPosLeft());
                statement_insert_halls.bindLong(11, hallData.getPosTop());
                statement_insert_halls.bindLong(12, hallData.getPosWidth());
                statement_insert_halls.bindLong(13, hallData.getPosHeigt());
                statement_insert_halls.bindLong(14, hallData.getAreaBaseWidth());
                statement_insert_halls.bindLong(15, hallData.getAreaBaseHeight());

                statement_insert_halls.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(statement_insert_halls);
        }
    }

    /**
     * TRADEMARK has a single column and no key, so OR REPLACE never meets a conflict and each call
     * appends one row per title, including titles already stored.
     */
    public void insertTrademarks(final LinkedHashMap<String, TrademarkData> trademarks)
    {
        SQLiteDatabase db = getWritableDatabase();

        final String sql_insert_trademarks = "INSERT OR REPLACE INTO TRADEMARK (TRADEMARK) VALUES (?);";
        SQLiteStatement statement_insert_trademarks = null;

        try
        {
            statement_insert_trademarks = db.compileStatement(sql_insert_trademarks);
            for (final TrademarkData trademarkData : trademarks.values())
            {
                statement_insert_trademarks.clearBindings();

                bindString(statement_insert_trademarks, 1, trademarkData.getTitle());

                statement_insert_trademarks.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(statement_insert_trademarks);
        }
    }
    //endregion

    //region select

    public Collection<CountryData> selectAllCountries()
    {
        // Returns only countries that at least one exhibitor refers to, because of the inner join,
        // with the third column counting that country's exhibitors. For example a country with
        // three exhibitor rows comes back with count 3, and a country with none is left out.
        // Ordered by name as SQLite compares text.
        final ArrayList<CountryData> countries = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT COUNTRY.ID, COUNTRY.NAME, COUNT(*) FROM COUNTRY " +
                "JOIN EXHIBITOR ON EXHIBITOR.COUNTRY_ID==COUNTRY.ID " +
                "GROUP BY COUNTRY.ID " +
                "ORDER BY COUNTRY.NAME";

        final Cursor cursor = db.rawQuery(sql, null);
        // Guards both a null cursor and an empty result; close below also accepts null.
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                CountryData countryData = new CountryData();

                countryData.setIdentifier(cursor.getString(0));
                countryData.setName(cursor.getString(1));
                countryData.setExhibitorCount(cursor.getInt(2));

                countries.add(countryData);
            }
        }
        close(cursor);

        return countries;
    }

    public List<ProductCategoryItem> selectAllExhibitorProductCategories()
    {
        final ArrayList<ProductCategoryItem> productCategoriesItems = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();
        // The inner join leaves out links that point to no exhibitor row. Each remaining link
        // becomes one item of category key and exhibitor ID, so an exhibitor in two categories
        // yields two items.
        final String sqlSelectExhibitorProductCategory = "SELECT EC.PC_ID, EC.EXHIBITOR_ID FROM EXHIBITORPRODUCTCATEGORY AS EC JOIN EXHIBITOR AS E ON E.ID = EC.EXHIBITOR_ID";
        final Cursor cursor = db.rawQuery(sqlSelectExhibitorProductCategory, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                final ProductCategoryItem productCategoryItem = new ProductCategoryItem(
                        cursor.getString(0),
                        cursor.getLong(1));
                productCategoriesItems.add(productCategoryItem);
            }
        }
        close(cursor);

        return productCategoriesItems;
    }

    /**
     * Loads halls that have at least one EXHIBITORHALL row, one row per hall because of GROUP BY.
     * With filterNoPlan true only halls with a non-empty PLANURL are returned and no exhibitor
     * count is selected; with false every such hall comes back with COUNT(*) as its number of
     * exhibitor hall rows.
     */
    public ArrayList<HallData> selectAllHalls(final boolean filterNoPlan)
    {
        final ArrayList<HallData> halls = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String selectFilterNoPlan =
                new StringBuilder().append("SELECT HALL.ID, HALL.NAME, HALL.PLANURL, HALL.IMAGE_URL, HALL.COLOR, HALL.BRANCH, HALL.OFFSET_X, HALL.OFFSET_Y, HALL.SCALEFACTOR, HALL.POS_LEFT, HALL.POS_TOP, HALL.POS_WIDTH, HALL.POS_HEIGHT, HALL.BASE_WIDTH, HALL.BASE_HEIGHT ").
                        append("FROM HALL ").
                        append("JOIN EXHIBITORHALL ON EXHIBITORHALL.HALL_ID==HALL.ID ").toString();
        // The plan filter goes only into the filtered variant; the unfiltered query below is built
        // separately and has the extra count column.
        selectFilterNoPlan += "WHERE HALL.PLANURL IS NOT NULL AND HALL.PLANURL != '' ";
        selectFilterNoPlan += "GROUP BY HALL.ID ";
        final String sql = filterNoPlan ? selectFilterNoPlan :
                new StringBuilder().append("SELECT HALL.ID, HALL.NAME, HALL.PLANURL, HALL.IMAGE_URL, HALL.COLOR, HALL.BRANCH, HALL.OFFSET_X, HALL.OFFSET_Y, HALL.SCALEFACTOR, HALL.POS_LEFT, HALL.POS_TOP, HALL.POS_WIDTH, HALL.POS_HEIGHT, HALL.BASE_WIDTH, HALL.BASE_HEIGHT, COUNT(*) ").
                        append("FROM HALL ").
                        append("JOIN EXHIBITORHALL ON EXHIBITORHALL.HALL_ID==HALL.ID ").
                        append("GROUP BY HALL.ID ").toString();
        final Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                HallData data = new HallData();

                data.setIdentifier(cursor.getString(0));
                data.setName(cursor.getString(1));
                data.setPlanURL(cursor.getString(2));
                data.setImageURL(cursor.getString(3));
                data.setBgColor(cursor.getString(4));
                data.setBranch(cursor.getString(5));
                data.setOffsetX(cursor.getLong(6));
                data.setOffsetY(cursor.getLong(7));
                data.setScaleFactor(cursor.getDouble(8));
                data.setPosLeft(cursor.getInt(9));
                data.setPosTop(cursor.getInt(10));
                data.setPosWidth(cursor.getInt(11));
                data.setPosHeight(cursor.getInt(12));
                data.setAreaBaseWidth(cursor.getInt(13));
                data.setAreaBaseHeight(cursor.getInt(14));
                // Only the unfiltered query has a sixteenth column, so the exhibitor count is set
                // only then and otherwise keeps HallData's default.
                if (cursor.getColumnCount() > 15)
                {
                    data.setExhibitorCount(cursor.getInt(15));
                }

                halls.add(data);
            }
        }
        close(cursor);

        // Sorted in memory by HallData's own ordering, since neither query has an ORDER BY.
        Collections.sort(halls);

        return halls;
    }

    /**
     * Returns every category keyed by ID, in SORT order, which the LinkedHashMap keeps. Synonyms
     * are not loaded here.
     */
    public LinkedHashMap<String, ProductCategoryData> selectAllProductCategories()
    {
        final LinkedHashMap<String, ProductCategoryData> allProductCategories = new LinkedHashMap<>();

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT PC.ID, PC.NAME, PC.PARENT_ID, PC.SORT FROM PRODUCTCATEGORY AS PC ORDER BY PC.SORT";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                String identifier = cursor.getString(0);
                ProductCategoryData productCategoryData = new ProductCategoryData(
                        identifier,
                        cursor.getString(1));
                productCategoryData.setParentId(cursor.getString(2));
                productCategoryData.setSort(cursor.getLong(3));

                // IDs are the table's primary key, so no entry overwrites another.
                allProductCategories.put(identifier, productCategoryData);
            }
        }
        close(cursor);

        return allProductCategories;
    }

    public List<ProductCategoryItem> selectAllProductInfoProductCategories()
    {
        final ArrayList<ProductCategoryItem> productCategoriesItems = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();
        // Same shape as the exhibitor version: the inner join leaves out links to products that no
        // longer exist, and each remaining link becomes one item.
        final String sqlSelectProductInfoProductCategory = "SELECT PC.PC_ID, PC.PRODUCT_ID FROM PRODUCTINFOPRODUCTCATEGORY AS PC JOIN PRODUCTINFO AS P ON P.ID = PC.PRODUCT_ID";
        final Cursor cursor = db.rawQuery(sqlSelectProductInfoProductCategory, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                final ProductCategoryItem productCategoryItem = new ProductCategoryItem(
                        cursor.getString(0),
                        cursor.getLong(1));
                productCategoriesItems.add(productCategoryItem);
            }
        }
        close(cursor);

        return productCategoriesItems;
    }

    /**
     * Keyed by tag ID in a HashMap, which keeps no order.
     */
    public HashMap<Long, TagData> selectAllTags()
    {
        HashMap<Long, TagData> tags = new HashMap<>();

        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT TAG.ID, TAG.NAME, TAG.LOGOURL FROM TAG";
        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                TagData tagData = new TagData();
                tagData.setIdentifier(cursor.getLong(0));
                tagData.setName(cursor.getString(1));
                tagData.setLogoUrl(cursor.getString(2));

                tags.put(tagData.getIdentifier(), tagData);
            }
        }
        close(cursor);

        return tags;
    }

    /**
     * Returns every FAIRINFO ID in query order, including "MAINFAIR" when updateFairData stored
     * data under an empty fair ID.
     */
    public ArrayList<String> selectSubFairs()
    {
        ArrayList<String> subFairs = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        // An empty argument array works like null here, since the query has no placeholders.
        String[] selectionArgs = {};

        Cursor fairCursor = db.rawQuery("SELECT ID FROM FAIRINFO", selectionArgs);
        if (fairCursor != null && fairCursor.getCount() > 0)
        {
            while (fairCursor.moveToNext())
            {
                subFairs.add(fairCursor.getString(0));
            }
        }
        close(fairCursor);

        return subFairs;
    }

    /**
     * The aggregate query returns one row even for empty tables; count stays 0 only if no row can
     * be read.
     */
    public long selectEventCount()
    {
        String sql = "SELECT DISTINCT count(*) FROM EVENT AS E LEFT JOIN EVENTDATE" + " AS ED ON ED.EVENT_ID = E.ID";
        SQLiteDatabase db = getReadableDatabase();

        long count = 0;
        final Cursor eventCursor = db.rawQuery(sql, null);
        if (eventCursor != null && eventCursor.getCount() > 0 && eventCursor.moveToNext())
        {
            count = eventCursor.getLong(0);
        }
        close(eventCursor);

        return count;
    }

    /**
     * Loads events in two queries that share one filter. The first reads the event columns, and
     * DISTINCT folds the repeats the EVENTDATE join creates for events with several dates. The
     * second joins EVENTDATE twice: ED decides which events match and ED2 brings every date of
     * each matched event, so an event found through one date still gets all its dates, added in
     * start order.
     */
    public LinkedHashMap<String, EventData> selectEvents(final SearchCriteria searchCriteria)
    {
        // Timing is logged under the tag "speed" after each query and once at the end.
        long start = System.currentTimeMillis();
        Log.d("speed", "selectEvents start");

        final LinkedHashMap<String, EventData> events = new LinkedHashMap<>();

        String
                selectColumns =
                "E.ID, E.NAME, E.TEXTHTML, E.URL, E.LOCATION, E.EVENT_LOCATION, E.TYPES, E.SUB_TITLE, E.CONTACTS, E" + ".PRICE, E.FLAGS, E.SUITABLE_FROM_AGE, E.CATEGORIES, E.TARGET_AUDIENCE, E.GENRES, E.SERIES";

        // Only one kind of filter applies, checked in this order: a single day, a date range,
        // search text, an event ID. With none of them set there is no WHERE and every event is
        // returned.
        String selection = null;

        if (searchCriteria.getSearchDate() != null && searchCriteria.getSearchDate2() == null)
        {
            long searchStart = searchCriteria.getSearchDate().getTime();
            // Single day: the event must start and end within 24 hours from the given time. With
            // searchStart 0, an event from 3600000 to 7200000 matches, while one ending at
            // 90000000 does not.
            long searchEnd = searchStart + 86400000; // 1 day
            selection =
                    String.format(Locale.US, "(%d <= ED.START_DATE AND ED.END_DATE < %d)", searchStart, searchEnd);
        }
        else if (searchCriteria.getSearchDate() != null && searchCriteria.getSearchDate2() != null)
        {
            long searchStart = searchCriteria.getSearchDate().getTime();
            long searchEnd = searchCriteria.getSearchDate2().getTime();
            // Date range is an overlap test: the event starts no later than the range end and ends
            // no earlier than the range start. For the range 10 to 20, an event from 15 to 30
            // matches and one from 21 to 30 does not.
            selection =
                    String.format(Locale.US, "\n(ED.START_DATE <= %d AND %d <= ED.END_DATE)\n", searchEnd, searchStart);
        }
        else if (!(searchCriteria.getSearchText() == null || searchCriteria.getSearchText().length() <= 0))
        {
            // Single quotes are doubled so the text stays inside the SQL string literal; O'Neil
            // becomes O''Neil.
            String escaped = searchCriteria.getSearchText().replace("%", "%%").replace("'", "''")
                    .replace("_", "__");

            ArrayList<String> searchWords = new ArrayList<>();
            // Splitting on single spaces leaves empty pieces where spaces repeat; those pieces are
            // dropped.
            for (String searchWord : escaped.split(" "))
            {
                if (searchWord.length() > 0)
                {
                    searchWords.add(searchWord);
                }
            }
            // Every word must appear in the name: jazz night gives (E.NAME LIKE '%jazz%' AND
            // E.NAME LIKE '%night%'). SQLite's LIKE ignores case for ASCII letters only. Text made
            // only of spaces gives (E.NAME LIKE '%%'), which matches every non-null name.
            selection = String.format("(E.NAME LIKE '%%%s%%')", TextUtils.join("%' AND E.NAME LIKE '%", searchWords));
        }
        else if (searchCriteria.getEventIdentifier() != null)
        {
            // The ID is quoted as text after its quotes are doubled, matching the text IDs
            // insertEvents writes.
            selection = String.format(Locale.US, "E.ID = '%s'",
                    String.valueOf(searchCriteria.getEventIdentifier()).replace("'", "''"));
        }

        // The join with EVENTDATE is there so the date filters can refer to ED; without a filter
        // it only adds rows that DISTINCT folds away again.
        String sql = String.format("SELECT DISTINCT %s FROM EVENT AS E LEFT JOIN EVENTDATE AS ED ON ED.EVENT_ID = E" +
                ".ID", selectColumns);

        if (!Utils.isNullOrEmpty(selection))
        {
            sql = String.format("%s WHERE %s", sql, selection);
        }

        SQLiteDatabase db = getReadableDatabase();

        final Cursor eventCursor = db.rawQuery(sql, null);
        Log.d("speed", "selectEvents " + (System.currentTimeMillis() - start) + "ms query: " + sql);
        if (eventCursor != null && eventCursor.getCount() > 0)
        {
            while (eventCursor.moveToNext())
            {
                EventData eventData = new EventData();
                String identifier = eventCursor.getString(0);
                eventData.setIdentifier(identifier);
                eventData.setTitle(eventCursor.getString(1));
                eventData.setTextHtml(eventCursor.getString(2));
                eventData.setURL(eventCursor.getString(3));
                eventData.setLocation(eventCursor.getString(4));
                eventData.setEventLocationJson(eventCursor.getString(5));
                eventData.setTypes(eventCursor.getString(6));
                eventData.setSubTitle(eventCursor.getString(7));
                eventData.setContacts(eventCursor.getString(8));
                eventData.setPrice(eventCursor.getString(9));
                eventData.setFlags(eventCursor.getInt(10));
                eventData.setSuitableFromAge(eventCursor.getInt(11));
                eventData.setCategories(eventCursor.getString(12));
                eventData.setTargetAudience(eventCursor.getString(13));
                eventData.setGenres(eventCursor.getString(14));
                eventData.setSeries(eventCursor.getString(15));

                // Keyed by ID in the order rows arrive; the first query has no ORDER BY, so that
                // order is whatever SQLite returns.
                events.put(identifier, eventData);
            }
        }
        close(eventCursor);

        String
                sql2 =
                String.format("SELECT DISTINCT %s FROM EVENT AS E LEFT JOIN EVENTDATE AS ED ON ED.EVENT_ID = E.ID",
                        "E.ID, ED2.START_DATE, ED2.END_DATE");
        // ED2 is a second join on the dates of the same event. The filter only names ED, so it
        // limits which events appear but not which of their dates are listed.
        sql2 += " LEFT JOIN EVENTDATE AS ED2 ON ED2.EVENT_ID = E.ID";
        if (!Utils.isNullOrEmpty(selection))
        {
            sql2 = String.format("%s WHERE %s", sql2, selection);
        }
        // Ordering by start makes addStartEnd receive each event's dates from earliest to latest.
        sql2 += " ORDER BY ED2.START_DATE";
        final Cursor eventCursor2 = db.rawQuery(sql2, null);
        Log.d("speed", "selectEvents " + (System.currentTimeMillis() - start) + "ms query: " + sql2);
        if (eventCursor2 != null && eventCursor2.getCount() > 0)
        {
            while (eventCursor2.moveToNext())
            {
                final String identifier = eventCursor2.getString(0);
                events.get(identifier)
                        .addStartEnd(new EventStartEnd(eventCursor2.getLong(1), eventCursor2.getLong(2)));
            }
        }
        close(eventCursor2);
        Log.d("speed", "selectEvents end" + (System.currentTimeMillis() - start) + "ms");

        return events;
    }

    /**
     * Like selectEvents, but filters by location and date only and can fold results to one event
     * per location. asGroup adds GROUP BY LOWER(E.LOCATION), so locations that differ only in case
     * form one group. ignoreFilter drops the WHERE from the event query only; the date query still
     * applies it, so events outside the filter come back without dates. GENRES and SERIES are not
     * loaded here.
     */
    public LinkedHashMap<String, EventData> selectEventsByLocation(final SearchCriteria searchCriteria,
            final boolean asGroup, boolean ignoreFilter)
    {
        final LinkedHashMap<String, EventData> events = new LinkedHashMap<>();

        String locationSelection = null;
        if (!searchCriteria.getEventLocations().isEmpty())
        {
            // Each location becomes a LIKE pattern with no added wildcards, and the patterns are
            // OR-combined: Hall 1 and Hall 2 give (( E.LOCATION LIKE 'Hall 1') OR ( E.LOCATION
            // LIKE 'Hall 2')). Quotes in a location are doubled as in the other text filters.
            final Object[] locations = searchCriteria.getEventLocations().toArray();
            for (int i = 0; i < locations.length; i++)
            {
                String tempSelection = String.format("( E.LOCATION LIKE '%s')",
                        String.valueOf(locations[i]).replace("'", "''"));
                if (i == 0)
                {
                    locationSelection = tempSelection;
                }
                else
                {
                    locationSelection = String.format("%s OR %s", locationSelection, tempSelection);
                }
            }

            locationSelection = String.format("(%s)", locationSelection);
        }

        String selection = locationSelection;
        // The day and range tests are the same as in selectEvents and are joined to the location
        // filter with AND when both exist. Search text and event ID in the criteria are not used
        // by this method.
        if (searchCriteria.getSearchDate() != null && searchCriteria.getSearchDate2() == null)
        {
            long searchStart = searchCriteria.getSearchDate().getTime();
            long searchEnd = searchStart + 86400000; // 1 day
            if (selection != null)
            {
                selection = String.format(Locale.US,
                        "%s AND " + "(%d <= ED.START_DATE AND ED.END_DATE < %d)",
                        selection,
                        searchStart,
                        searchEnd);
            }
            else
            {
                selection =
                        String.format(Locale.US,
                                " (%d <= ED.START_DATE AND ED.END_DATE < %d)",
                                searchStart,
                                searchEnd);
            }
        }
        else if (searchCriteria.getSearchDate() != null && searchCriteria.getSearchDate2() != null)
        {
            long searchStart = searchCriteria.getSearchDate().getTime();
            long searchEnd = searchCriteria.getSearchDate2().getTime();
            if (selection != null)
            {
                selection = String.format(Locale.US,
                        "\n %s AND (ED.START_DATE <= %d AND %d <= ED.END_DATE)\n",
                        selection,
                        searchEnd,
                        searchStart);
            }
            else
            {
                selection =
                        String.format(Locale.US,
                                "\n (ED.START_DATE <= %d AND %d <= ED.END_DATE)\n",
                                searchEnd,
                                searchStart);
            }
        }

        // Fourteen columns, ending with TARGET_AUDIENCE; the read loop below stops at the same
        // position.
        String selectColumns =
                "E.ID, E.NAME, E.TEXTHTML, E.URL, E.LOCATION, E.EVENT_LOCATION, E.TYPES, E.SUB_TITLE, E.CONTACTS, E" + ".PRICE, E.FLAGS, E.SUITABLE_FROM_AGE, E.CATEGORIES, E.TARGET_AUDIENCE";

        String
                sql =
                String.format("SELECT DISTINCT %s FROM EVENT AS E LEFT" + " JOIN EVENTDATE AS ED ON ED.EVENT_ID = E" +
                        ".ID", selectColumns);

        // The filter is added here only when ignoreFilter is false; the date query further down
        // adds it either way.
        if (!Utils.isNullOrEmpty(selection) && !ignoreFilter)
        {
            sql = String.format("%s WHERE %s", sql, selection);
        }

        String sortSql = "ORDER BY LOWER(E.LOCATION) ASC ";

        // With asGroup SQLite returns one row per lower-cased location, and the query does not fix
        // which event of a group supplies the other columns.
        String sql2 = asGroup ? String.format("%s GROUP BY LOWER(E.LOCATION) ", sql) : sql;

        sql2 = String.format("%s %s", sql2, sortSql);

        SQLiteDatabase db = getReadableDatabase();

        final Cursor eventCursor = db.rawQuery(sql2, null);

        if (eventCursor != null && eventCursor.getCount() > 0)
        {
            while (eventCursor.moveToNext())
            {
                EventData eventData = new EventData();
                String identifier = eventCursor.getString(0);
                eventData.setIdentifier(identifier);
                eventData.setTitle(eventCursor.getString(1));
                eventData.setTextHtml(eventCursor.getString(2));
                eventData.setURL(eventCursor.getString(3));
                eventData.setLocation(eventCursor.getString(4));
                eventData.setEventLocationJson(eventCursor.getString(5));
                eventData.setTypes(eventCursor.getString(6));
                eventData.setSubTitle(eventCursor.getString(7));
                eventData.setContacts(eventCursor.getString(8));
                eventData.setPrice(eventCursor.getString(9));
                eventData.setFlags(eventCursor.getInt(10));
                eventData.setSuitableFromAge(eventCursor.getInt(11));
                eventData.setCategories(eventCursor.getString(12));
                eventData.setTargetAudience(eventCursor.getString(13));

                events.put(identifier, eventData);
            }
        }
        close(eventCursor);

        String sqlDates = "SELECT DISTINCT %s FROM EVENT AS E LEFT JOIN EVENTDATE AS ED ON ED.EVENT_ID = E.ID";
        // Built in the same way as the date query of selectEvents, with ED for the filter and ED2
        // for the listed dates.
        sqlDates = String.format(sqlDates, "E.ID, ED2.START_DATE, ED2.END_DATE");
        sqlDates += " LEFT JOIN EVENTDATE AS ED2 ON ED2.EVENT_ID = E.ID";
        if (!Utils.isNullOrEmpty(selection))
        {
            sqlDates = String.format("%s WHERE %s", sqlDates, selection);
        }
        sqlDates += " ORDER BY ED2.START_DATE";

        final Cursor eventCursor2 = db.rawQuery(sqlDates, null);
        if (eventCursor2 != null && eventCursor2.getCount() > 0)
        {
            while (eventCursor2.moveToNext())
            {
                final String identifier = eventCursor2.getString(0);
                EventData data = events.get(identifier);
                // Needed because the date query can return events the first query did not keep,
                // for example the other events of a group when asGroup is set.
                if (data == null)
                {
                    continue;
                }
                data.addStartEnd(new EventStartEnd(eventCursor2.getLong(1), eventCursor2.getLong(2)));
            }
        }
        close(eventCursor2);

        return events;
    }

    /**
     * Maps each stand registration in the given hall to the logo URL of an exhibitor marked main
     * there. Rows without a logo are left out, and if two main exhibitors share a registration,
     * the row read last wins.
     */
    public LinkedHashMap<String, String> selectMainExhibitorLogos(final String hallId)
    {
        final LinkedHashMap<String, String>
                exhibitorLogosByRegistration =
                new LinkedHashMap<String, String>();

        SQLiteDatabase db = getReadableDatabase();
        String sql =
                "SELECT EH.REGISTRATION, E.LOGOURL FROM EXHIBITORHALL AS EH JOIN EXHIBITOR AS E ON E" +
                        ".ID = EH.EXHIBITOR_ID WHERE EH.HALL_ID = ? AND EH.MAIN > 0 AND E.LOGOURL IS NOT NULL";

        // String.valueOf turns a null hallId into the text "null" rather than SQL NULL.
        Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(hallId) });
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                exhibitorLogosByRegistration.put(cursor.getString(0), cursor.getString(1));
            }
        }
        close(cursor);

        return exhibitorLogosByRegistration;
    }

    /**
     * Loads every exhibitor registered at one map stand: its main exhibitor, further main
     * exhibitors and sub exhibitors, matched through EXHIBITORHALL.REGISTRATION. A second query
     * attaches all hall rows for the same registrations. The result is keyed by exhibitor ID, so
     * an exhibitor listed under two of these registrations appears once, with the fields of the
     * row read last.
     */
    public SparseArray<ExhibitorMainData> selectExhibitors(final MapStandData standData)
    {
        final SparseArray<ExhibitorMainData> exhibitors = new SparseArray<>();

        // registration ids of the stand's main exhibitor, its other main exhibitors and its sub exhibitors
        final ArrayList<String> registrationIds = new ArrayList<>();
        // getMainExhibitor must not be null; its registration is always first in the list.
        registrationIds.add(standData.getMainExhibitor().getRegistrationId());
        for (final MapExhibitorData exhibitorData : standData.getMainExhibitors().values())
        {
            final String registrationId = exhibitorData.getRegistrationId();
            // contains keeps the list free of repeats while keeping first-seen order.
            if (!registrationIds.contains(registrationId))
            {
                registrationIds.add(registrationId);
            }
        }
        for (final MapExhibitorData exhibitorData : standData.getSubExhibitors().values())
        {
            final String registrationId = exhibitorData.getRegistrationId();
            if (!registrationIds.contains(registrationId))
            {
                registrationIds.add(registrationId);
            }
        }

        // Registration IDs are inlined as quoted literals with doubled quotes, so A1 and B'2 give
        // 'A1','B''2'. The two counting subqueries set hasWordmarks and hasTrademarks without
        // loading those rows, and main rows sort first.
        final String sql = String.format("SELECT E.ID, E.NAME, E.COUNTRY_ID, E.CITY, E.LOGOURL, E.PREMIUM, C.NAME, " +
                        "E.SUBFAIRS, E.TAGS, E.FAIR_ID, EH.REGISTRATION, EH.MAIN, " +
                        "(SELECT count(1) FROM EXHIBITORWORDMARK AS W WHERE W.EXHIBITOR_ID = E.ID) as hasWordmarks, " +
                        "(SELECT count(1) FROM EXHIBITORTRADEMARK AS T WHERE T.EXHIBITOR_ID = E.ID) as hasTrademarks " +
                        " FROM EXHIBITORHALL AS EH JOIN EXHIBITOR AS E ON E.ID = EH.EXHIBITOR_ID " +
                        "LEFT JOIN COUNTRY AS C ON C.ID = E.COUNTRY_ID WHERE EH.REGISTRATION in (%s) " +
                        "ORDER BY EH.MAIN DESC",
                "'" + TextUtils.join("','", escapeSqlValues(registrationIds)) + "'");
        final SQLiteDatabase db = getReadableDatabase();
        final Cursor mainCursor = db.rawQuery(sql, null);
        if (mainCursor != null && mainCursor.getCount() > 0)
        {
            while (mainCursor.moveToNext())
            {
                final ExhibitorMainData exhibitorMainData = new ExhibitorMainData();
                final int identifier = mainCursor.getInt(0);
                exhibitorMainData.setIdentifier(identifier);
                exhibitorMainData.setName(mainCursor.getString(1));
                exhibitorMainData.setCountryCode(mainCursor.getString(2));
                exhibitorMainData.setCity(mainCursor.getString(3));
                exhibitorMainData.setLogoUrl(mainCursor.getString(4));
                exhibitorMainData.setPremium(mainCursor.getInt(5) == 1);
                exhibitorMainData.setCountryName(mainCursor.getString(6));
                // SUBFAIRS is split on '|' escaped as "\\|", because String.split takes a regular
                // expression and a bare '|' there would split between every character.
                Collections.addAll(exhibitorMainData.getSubfairs(), mainCursor.getString(7).split("\\|"));
                String tags = mainCursor.getString(8);
                // The empty check keeps an exhibitor without tags from getting one empty tag,
                // since splitting an empty text yields one empty element.
                if (tags != null && tags.length() > 0)
                {
                    Collections.addAll(exhibitorMainData.getTags(), tags.split("\\|"));
                }
                exhibitorMainData.setFairId(mainCursor.getString(9));
                // MAIN comes from the stand row, so the same exhibitor can be main at one stand
                // and not at another.
                exhibitorMainData.setMainExhibitor(mainCursor.getInt(11) > 0);
                exhibitorMainData.setHasWordmarks(mainCursor.getInt(12) > 0);
                exhibitorMainData.setHasTrademarks(mainCursor.getInt(13) > 0);

                // Keyed by the int ID, which the hall loop below uses to find the exhibitor again.
                exhibitors.put(identifier, exhibitorMainData);
            }
        }
        close(mainCursor);

        // Uses the same registration list, so each loaded exhibitor gets only its hall rows for
        // these registrations, not its stands elsewhere.
        final String sqlSelectExhibitorHall = String.format("SELECT EH.EXHIBITOR_ID, EH.STAND, H.NAME, H.ID, EH" +
                        ".REGISTRATION, EH.MAIN FROM EXHIBITORHALL AS EH " + " JOIN HALL AS H ON H.ID = EH.HALL_ID" +
                        " WHERE EH.REGISTRATION IN (%s)",
                "'" + TextUtils.join("','", escapeSqlValues(registrationIds)) + "'");
        final Cursor cursor = db.rawQuery(sqlSelectExhibitorHall, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                // Hall rows whose exhibitor is not in the array are skipped; getInt matches the
                // int keys of the SparseArray.
                final ExhibitorMainData exhibitorMainData = exhibitors.get(cursor.getInt(0));
                if (exhibitorMainData == null)
                {
                    continue;
                }
                final String stand = cursor.getString(1);
                final String hallName = cursor.getString(2);
                final String hallId = cursor.getString(3);
                final String registration = cursor.getString(4);
                final boolean isMain = cursor.getInt(5) > 0;
                final Hall hall = new Hall(hallId, hallName, stand, registration, isMain);

                exhibitorMainData.getHalls().add(hall);
            }
        }
        close(cursor);

        return exhibitors;
    }

    /**
     * Returns the wordmarks of one exhibitor in storage order. The ID is passed as bound text, and
     * SQLite applies the column's integer affinity to it before comparing, so "15" matches 15.
     */
    public ArrayList<ExhibitorWordmarkData> selectWordmarks(final long exhibitorId)
    {
        final ArrayList<ExhibitorWordmarkData> wordmarks = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        String sqlSelectWordmarks = "SELECT IMGURL, LINKURL FROM EXHIBITORWORDMARK WHERE EXHIBITOR_ID = ?";
        Cursor cursor = db.rawQuery(sqlSelectWordmarks, new String[]
                { "" + exhibitorId });
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                ExhibitorWordmarkData wordmark = new ExhibitorWordmarkData();
                wordmark.setLogoUrl(cursor.getString(0));
                wordmark.setLinkUrl(cursor.getString(1));

                wordmarks.add(wordmark);
            }
        }
        close(cursor);

        return wordmarks;
    }

    /**
     * HAS_DETAILS counts as true only for exactly 1, the value insertExhibitors writes for true;
     * the column defaults to 1 when a row omits it.
     */
    public ArrayList<TrademarkData> selectTrademarks(final long exhibitorId)
    {
        final ArrayList<TrademarkData> trademarks = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();

        String sqlSelectTrademarks = "SELECT TRADEMARK_ID, TRADEMARK, HAS_DETAILS FROM " +
                "EXHIBITORTRADEMARK WHERE EXHIBITOR_ID = ?";
        Cursor trademarksCursor = db.rawQuery(sqlSelectTrademarks, new String[] { "" + exhibitorId });
        if (trademarksCursor != null && trademarksCursor.getCount() > 0)
        {
            while (trademarksCursor.moveToNext())
            {
                String id = trademarksCursor.getString(0);
                String title = trademarksCursor.getString(1);
                boolean details = trademarksCursor.getInt(2) == 1;

                // The constructor takes title first and ID second, while the query selects them in
                // the reverse order.
                trademarks.add(new TrademarkData(title, id, details));
            }
        }
        close(trademarksCursor);

        return trademarks;
    }

    /**
     * Returns one exhibitor with country name, link flags, main exhibitor ID and halls, or null
     * when no EXHIBITOR row has this ID. The LEFT JOIN keeps exhibitors whose country row is
     * absent, with a null country name.
     */
    public ExhibitorMainData getExhibitor(final long id)
    {
        ExhibitorMainData returnExhibitor = null;

        final SQLiteDatabase db = getReadableDatabase();
        String
                sql =
                "SELECT E.ID, E.NAME, E.COUNTRY_ID, E.CITY, E.LOGOURL, E.PREMIUM, C.NAME, E.SUBFAIRS, E.TAGS, E" +
                        ".FAIR_ID, E.MAIN_EXHIBITOR_ID, " +
                        "(SELECT count(1) FROM EXHIBITORWORDMARK AS W WHERE W.EXHIBITOR_ID = E.ID) as hasWordmarks, " +
                        "(SELECT count(1) FROM EXHIBITORTRADEMARK AS T WHERE T.EXHIBITOR_ID = E.ID) as " +
                        "hasTrademarks " +
                        "FROM EXHIBITOR AS E LEFT JOIN COUNTRY  AS C ON C.ID = E.COUNTRY_ID WHERE E.ID=?";
        Cursor cursor = db.rawQuery(sql, new String[]
                { "" + id });
        if (cursor != null && cursor.getCount() > 0)
        {
            if (cursor.moveToFirst())
            {
                returnExhibitor = new ExhibitorMainData();
                returnExhibitor.setIdentifier(cursor.getInt(0));
                returnExhibitor.setName(cursor.getString(1));
                returnExhibitor.setCountryCode(cursor.getString(2));
                returnExhibitor.setCity(cursor.getString(3));
                returnExhibitor.setLogoUrl(cursor.getString(4));
                returnExhibitor.setPremium(cursor.getInt(5) == 1);
                returnExhibitor.setCountryName(cursor.getString(6));
                Collections.addAll(returnExhibitor.getSubfairs(), cursor.getString(7).split("\\|"));
                String tags = cursor.getString(8);
                if (tags != null && tags.length() > 0)
                {
                    Collections.addAll(returnExhibitor.getTags(), tags.split("\\|"));
                }
                returnExhibitor.setFairId(cursor.getString(9));
                // Only this single-exhibitor read fills the main exhibitor ID; the list reads
                // leave it at the model's default.
                returnExhibitor.setMainExhibitorId(cursor.getInt(10));
                returnExhibitor.setHasWordmarks(cursor.getInt(11) > 0);
                returnExhibitor.setHasTrademarks(cursor.getInt(12) > 0);
            }
        }
        close(cursor);

        // Returning early skips the hall query for an unknown ID.
        if (returnExhibitor == null)
        {
            return null;
        }

        String
                sqlSelectExhibitorHall =
                "SELECT EH.EXHIBITOR_ID, EH.STAND, H.NAME, H.ID, EH" + ".REGISTRATION, EH.MAIN FROM EXHIBITORHALL " +
                        "AS EH" + " JOIN HALL AS H ON H.ID = EH.HALL_ID" + " WHERE EH.EXHIBITOR_ID=?";
        Cursor hallCursor = db.rawQuery(sqlSelectExhibitorHall, new String[]
                { "" + id });
        if (hallCursor != null && hallCursor.getCount() > 0)
        {
            while (hallCursor.moveToNext())
            {
                final int exhibitorId = hallCursor.getInt(0);
                // The WHERE already limits rows to this exhibitor; this check compares the int
                // column value with the long id.
                if (exhibitorId != id)
                {
                    continue;
                }

                final String stand = hallCursor.getString(1);
                final String hallName = hallCursor.getString(2);
                final String hallId = hallCursor.getString(3);
                final String registration = hallCursor.getString(4);
                final boolean isMain = hallCursor.getInt(5) > 0;
                final Hall hall = new Hall(hallId, hallName, stand, registration, isMain);

                returnExhibitor.getHalls().add(hall);
            }
        }
        close(hallCursor);

        return returnExhibitor;
    }

    /**
     * Returns one product with its exhibitor and category name, or null when no PRODUCTINFO row
     * has this ID. The LEFT JOINs yield one row per category link and only the first row is used,
     * so a product in several categories reports one of them, chosen by SQLite's row order.
     */
    public ProductInfoData getProductInfo(final Long id)
    {
        ProductInfoData returnProducts = null;

        final SQLiteDatabase db = getReadableDatabase();
        final String
                sql =
                "SELECT PI.ID, PI.NAME, PI.THUMBNAILURL, E.NAME, PI.EXHIBITOR_ID, PC.NAME" + " FROM PRODUCTINFO AS " +
                        "PI LEFT JOIN PRODUCTINFOPRODUCTCATEGORY AS PPC ON PPC.PRODUCT_ID = PI.ID " + "LEFT JOIN " +
                        "PRODUCTCATEGORY AS PC ON PC.ID = PPC.PC_ID LEFT JOIN EXHIBITOR AS E ON E.ID = PI" +
                        ".EXHIBITOR_ID WHERE PI.ID=?";
        Cursor cursor = db.rawQuery(sql, new String[]
                { "" + id });
        if (cursor != null && cursor.getCount() > 0)
        {
            if (cursor.moveToFirst())
            {
                returnProducts = new ProductInfoData();
                returnProducts.setIdentifier(cursor.getInt(0));
                returnProducts.setName(cursor.getString(1));
                returnProducts.setThumbnailUrl(cursor.getString(2));
                returnProducts.setExhibitorName(cursor.getString(3));
                returnProducts.setExhibitorIdentifier(cursor.getInt(4));
                returnProducts.setProductCategoryName(cursor.getString(5));
            }
        }
        close(cursor);

        return returnProducts;
    }

    /**
     * Returns the categories that have at least one exhibitor link, each once because of DISTINCT,
     * ordered by parent ID and then SORT. The cursor, with the columns ID, PARENT_ID and NAME, is
     * handed to addSubcategories.
     */
    public ProductCategoryData selectProductCategoriesExhibitor()
    {
        final ProductCategoryData productCategories = new ProductCategoryData();

        SQLiteDatabase db = getReadableDatabase();
        final String sqlSelectExhibitorProductCategory =
                "SELECT DISTINCT P0.ID, P0.PARENT_ID, P0.NAME FROM PRODUCTCATEGORY P0 JOIN EXHIBITORPRODUCTCATEGORY" +
                        " AS EC0 ON EC0.PC_ID = P0.ID ORDER BY PARENT_ID, SORT";
        final Cursor cursor = db.rawQuery(sqlSelectExhibitorProductCategory, null);
        // An empty cursor is still passed on; only a null cursor is skipped.
        if (cursor != null)
        {
            productCategories.addSubcategories(cursor);
        }
        close(cursor);

        return productCategories;
    }

    /**
     * The LEFT JOIN to child categories adds one row per child, but DISTINCT on the three P0
     * columns folds them back, so the set equals the categories that have at least one product
     * link.
     */
    public ProductCategoryData selectProductCategoriesProduct()
    {
        final ProductCategoryData productCategories = new ProductCategoryData();

        SQLiteDatabase db = getReadableDatabase();
        final String sqlSelectProductInfoProductCategory =
                "SELECT DISTINCT P0.ID, P0.PARENT_ID, P0.NAME FROM PRODUCTCATEGORY P0 JOIN PRODUCTINFOPRODUCTCATEGORY" +
                        " AS PC0 ON PC0.PC_ID = P0.ID" + " LEFT JOIN " +
                        "PRODUCTCATEGORY P1 ON P1.PARENT_ID = P0.ID " + "ORDER BY P0.PARENT_ID, P0.SORT";
        final Cursor cursor = db.rawQuery(sqlSelectProductInfoProductCategory, null);
        if (cursor != null)
        {
            productCategories.addSubcategories(cursor);
        }
        close(cursor);

        return productCategories;
    }

    /**
     * Returns the categories that linked exhibitors fall into under the given filters, each with
     * its ancestor path and the number of distinct matching exhibitors. A null criteria returns an
     * empty map rather than all categories, and the set filters are combined with AND.
     */
    public HashMap<String, ProductCategoryData> selectProductCategoriesExhibitor(final SearchCriteria searchCriteria)
    {
        final HashMap<String, ProductCategoryData> productCategories = new HashMap<>();
        if (searchCriteria == null)
        {
            return productCategories;
        }

        // PC2, PC3 and PC4 are the parent, grandparent and great-grandparent, each reached by LEFT
        // JOIN, so shallower categories still appear, with null names for the levels above them.
        String
                sql =
                "SELECT PC.ID, PC.NAME, PC.SORT, PC2.NAME, PC3.NAME, PC4.NAME, COUNT(DISTINCT E.ID) FROM PRODUCTCATEGORY AS PC" + " JOIN " +
                        "EXHIBITORPRODUCTCATEGORY AS EPC ON EPC.PC_ID = PC.ID JOIN EXHIBITOR AS E ON E.ID = EPC" +
                        ".EXHIBITOR_ID " + "LEFT JOIN PRODUCTCATEGORY  AS PC2 ON PC2.ID = PC.PARENT_ID " + "LEFT JOIN " +
                        "PRODUCTCATEGORY  AS PC3 ON PC3.ID = PC2.PARENT_ID " + "LEFT JOIN PRODUCTCATEGORY  AS PC4 ON" +
                        " PC4.ID = PC3.PARENT_ID";
        String selection;

        final ArrayList<String> operands = new ArrayList<>();
        if (searchCriteria.getProductCategoryIds() != null && searchCriteria.getProductCategoryIds().size() > 0)
        {
            // Prefix match on any of the given IDs, OR-combined: 01 and 02 give (EPC.PC_ID LIKE
            // '01%' OR EPC.PC_ID LIKE '02%'), which also takes in every category whose ID starts
            // with 01 or 02.
            operands.add(String.format("(EPC.PC_ID LIKE '%s%%')",
                    TextUtils.join("%' OR EPC.PC_ID LIKE '", escapeSqlValues(searchCriteria.getProductCategoryIds()))));
        }
        if (searchCriteria.getExhibitorIdentifier() != null)
        {
            // Formatted with %d, so the identifier goes into the SQL as a bare number, not a
            // quoted text.
            operands.add(String.format("(E.ID = %d)", searchCriteria.getExhibitorIdentifier()));
        }
        if (searchCriteria.getHallID() != null && searchCriteria.getHallID().length() > 0)
        {
            // The hall join is added only with a hall filter, since it repeats rows for each
            // stand; COUNT(DISTINCT E.ID) counts each exhibitor once either way.
            sql += " JOIN EXHIBITORHALL AS EH ON EH.EXHIBITOR_ID = E.ID";
            operands.add(String.format("(EH.HALL_ID = '%s')", searchCriteria.getHallID().replace("'", "''")));
        }
        if (searchCriteria.getSearchText() != null && searchCriteria.getSearchText().length() > 0)
        {
            // Normalized after the escaping, as in the exhibitor search; the product search
            // further down skips this step.
            String escaped = Utils.normalizeString(
                    searchCriteria.getSearchText().replace("%", "%%").replace("'", "''").replace("_", "__"));

            ArrayList<String> searchWords = new ArrayList<>();
            for (String searchWord : escaped.split(" "))
            {
                if (searchWord.length() > 0)
                {
                    searchWords.add(searchWord);
                }
            }
            // Matches when every word is in the upper-cased name, or every word is in SYNONYMS: A
            // and B give ((UPPER(PC.NAME) LIKE '%A%' AND UPPER(PC.NAME) LIKE '%B%') OR
            // (PC.SYNONYMS LIKE '%A%' AND PC.SYNONYMS LIKE '%B%')).
            String
                    q2 =
                    String.format("((UPPER(PC.NAME) LIKE '%%%s%%')", TextUtils.join("%' AND UPPER(PC.NAME) LIKE '%", searchWords));
            q2 += String.format(" OR (PC.SYNONYMS LIKE '%%%s%%'))", TextUtils.join("%' AND PC.SYNONYMS LIKE '%",
                    searchWords));
            operands.add(q2);
        }

        if (operands.size() != 0)
        {
            selection = String.format("%s WHERE %s", sql, TextUtils.join(" AND ", operands));
        }
        else
        {
            selection = sql;
        }
        // Grouping by category ID gives one row per category, and the count is taken within each
        // group.
        selection += " GROUP BY PC.ID ORDER BY PC.SORT";

        SQLiteDatabase db = getReadableDatabase();
        final Cursor cursor = db.rawQuery(selection, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                ProductCategoryData data = new ProductCategoryData(cursor.getString(0), cursor.getString(1));
                data.setSort(cursor.getLong(2));
                final ArrayList<String> pathSegments = new ArrayList<>();
                // Segments are added from the farthest ancestor down, so great-grandparent A,
                // grandparent B and parent C give "A > B > C", and a category with only parent C
                // gives "C". A top-level category gets an empty path.
                final String path3 = cursor.getString(5);
                if (path3 != null && path3.length() > 0)
                {
                    pathSegments.add(path3);
                }
                final String path2 = cursor.getString(4);
                if (path2 != null && path2.length() > 0)
                {
                    pathSegments.add(path2);
                }
                final String path1 = cursor.getString(3);
                if (path1 != null && path1.length() > 0)
                {
                    pathSegments.add(path1);
                }

                data.setParentPath(TextUtils.join(" > ", pathSegments));
                // COUNT(DISTINCT E.ID) is the number of exhibitors in this category under the
                // current filters.
                data.setItemCount(cursor.getInt(6));
                productCategories.put(data.getIdentifier(), data);
            }
        }
        close(cursor);

        return productCategories;
    }

    /**
     * Same shape as the exhibitor version, counting distinct matching products per category. Here
     * the exhibitor filter joins EXHIBITORPRODUCTCATEGORY on the category, so it keeps categories
     * the exhibitor is linked to, while the hall filter goes through each product's EXHIBITOR_ID.
     */
    public HashMap<String, ProductCategoryData> selectProductCategoriesProduct(final SearchCriteria searchCriteria)
    {
        final HashMap<String, ProductCategoryData> productCategories = new HashMap<>();
        if (searchCriteria == null)
        {
            return productCategories;
        }

        String
                select =
                "SELECT PC.ID, PC.NAME, PC.SORT, PC2.NAME, PC3.NAME, PC4.NAME, COUNT(DISTINCT P.ID) FROM " +
                        "PRODUCTCATEGORY AS PC JOIN PRODUCTINFOPRODUCTCATEGORY AS PPC ON PPC.PC_ID = PC.ID JOIN " +
                        "PRODUCTINFO" + " AS P ON P.ID = PPC.PRODUCT_ID " + "LEFT JOIN PRODUCTCATEGORY  AS PC2 ON PC2" +
                        ".ID = PC.PARENT_ID " + "LEFT JOIN PRODUCTCATEGORY  AS PC3 ON PC3.ID = PC2.PARENT_ID " +
                        "LEFT JOIN " + "PRODUCTCATEGORY  AS PC4 ON PC4.ID = PC3.PARENT_ID";

        final ArrayList<String> operands = new ArrayList<>();
        if (searchCriteria.getProductCategoryIds() != null && searchCriteria.getProductCategoryIds().size() > 0)
        {
            // Same prefix match as the exhibitor version, applied to the product link table.
            operands.add(String.format("(PPC.PC_ID LIKE '%s%%')",
                    TextUtils.join("%' OR PPC.PC_ID LIKE '", escapeSqlValues(searchCriteria.getProductCategoryIds()))));
        }
        if (searchCriteria.getExhibitorIdentifier() != null)
        {
            // The exhibitor filter is tied to the category, not to the product's own EXHIBITOR_ID
            // column.
            select += " JOIN EXHIBITORPRODUCTCATEGORY AS EPC ON EPC.PC_ID = PC.ID";
            operands.add(String.format("(EPC.EXHIBITOR_ID = %d)", searchCriteria.getExhibitorIdentifier()));
        }
        if (searchCriteria.getHallID() != null && searchCriteria.getHallID().length() > 0)
        {
            // A product detached with EXHIBITOR_ID 0 matches no EXHIBITORHALL row, so it drops out
            // under a hall filter.
            select += " JOIN EXHIBITORHALL AS EH ON EH.EXHIBITOR_ID = P.EXHIBITOR_ID";
            operands.add(String.format("(EH.HALL_ID = '%s')", searchCriteria.getHallID().replace("'", "''")));
        }
        if (searchCriteria.getSearchText() != null && searchCriteria.getSearchText().length() > 0)
        {
            String escaped = Utils.normalizeString(
                    searchCriteria.getSearchText().replace("%", "%%").replace("'", "''").replace("_", "__"));

            ArrayList<String> searchWords = new ArrayList<>();
            for (String searchWord : escaped.split(" "))
            {
                if (searchWord.length() > 0)
                {
                    searchWords.add(searchWord);
                }
            }
            String
                    q2 =
                    String.format("((UPPER(PC.NAME) LIKE '%%%s%%')",
                            TextUtils.join("%' AND UPPER(PC.NAME) LIKE '%", searchWords));
            q2 += String.format(" OR (PC.SYNONYMS LIKE '%%%s%%'))", TextUtils.join("%' AND PC.SYNONYMS LIKE '%",
                    searchWords));
            operands.add(q2);
        }

        if (operands.size() != 0)
        {
            // Unlike the exhibitor version, the WHERE is appended in place to the query text.
            select += String.format(" WHERE %s", TextUtils.join(" AND ", operands));
        }
        select += " GROUP BY PC.ID ORDER BY PC.SORT";

        SQLiteDatabase db = getReadableDatabase();
        final Cursor productsCursor = db.rawQuery(select, null);
        if (productsCursor != null && productsCursor.getCount() > 0)
        {
            while (productsCursor.moveToNext())
            {
                ProductCategoryData data = new ProductCategoryData(productsCursor.getString(0),
                        productsCursor.getString(1));
                data.setSort(productsCursor.getLong(2));
                final ArrayList<String> pathSegments = new ArrayList<>();
                final String path3 = productsCursor.getString(5);
                if (path3 != null && path3.length() > 0)
                {
                    pathSegments.add(path3);
                }
                final String path2 = productsCursor.getString(4);
                if (path2 != null && path2.length() > 0)
                {
                    pathSegments.add(path2);
                }
                final String path1 = productsCursor.getString(3);
                if (path1 != null && path1.length() > 0)
                {
                    pathSegments.add(path1);
                }

                data.setParentPath(TextUtils.join(" > ", pathSegments));
                // COUNT(DISTINCT P.ID) is the number of products in this category that pass all
                // filters.
                data.setItemCount(productsCursor.getInt(6));
                productCategories.put(data.getIdentifier(), data);
            }
        }

        close(productsCursor);

        return productCategories;
    }

    /**
     * Builds one SQL template with three %s slots, for the columns, the WHERE keyword and the
     * joined conditions, and uses it twice: with the full column list to load exhibitors, and with
     * only E.ID as a subquery that limits the hall query to the same exhibitors. Joins are
     * appended only for the filters in use. The result is keyed by ID, so an exhibitor matched by
     * several joined rows appears once.
     */
    public HashMap<Long, ExhibitorMainData> selectExhibitors(final SearchCriteria searchCriteria)
    {
        StringBuilder
                selector =
                new StringBuilder().append("SELECT %s FROM EXHIBITOR AS E").append(" LEFT JOIN " +
                        "COUNTRY AS C ON C.ID = E.COUNTRY_ID");
        final ArrayList<String> operands = new ArrayList<>();
        if (searchCriteria
                .getProductCategoryIds() != null && searchCriteria.getProductCategoryIds().size() > 0)
        {
            // Category IDs match by prefix as in the category queries; the single category object
            // is consulted only when no ID list is set.
            selector.append(" JOIN EXHIBITORPRODUCTCATEGORY" + " AS EPC ON EPC.EXHIBITOR_ID = E.ID");
            operands.add(String.format("(EPC.PC_ID LIKE '%s%%')",
                    TextUtils.join("%' OR EPC.PC_ID LIKE '", escapeSqlValues(searchCriteria.getProductCategoryIds()))));
        }
        else if (searchCriteria
                .getProductCategory() != null)
        {
            // selection state 0 selects the exhibitors without product category
            if (searchCriteria.getProductCategory().getSelectionState() == 0)
            {
                selector.append(" JOIN EXHIBITORPRODUCTCATEGORY AS EPC ON EPC.EXHIBITOR_ID = E.ID");
                operands.add("(EPC.PC_ID = '')");
            }
            else if (!TextUtils.isEmpty(searchCriteria.getProductCategory().getIdentifier()))
            {
                selector.append(" JOIN EXHIBITORPRODUCTCATEGORY AS EPC ON EPC.EXHIBITOR_ID = E.ID");
                // An exact match on the selected category's ID, unlike the prefix match above.
                operands.add(
                        String.format("(EPC.PC_ID = '%s')", String.valueOf(searchCriteria
                                .getProductCategory().getIdentifier()).replace("'", "''")));
            }
        }
        if (!TextUtils.isEmpty(searchCriteria
                .getHallID()))
        {
            selector.append(" JOIN EXHIBITORHALL AS EH ON EH.EXHIBITOR_ID = E.ID");
            operands.add(String.format("(EH.HALL_ID = '%s')", searchCriteria.getHallID().replace("'", "''")));
        }
        if (searchCriteria
                .getMainExhibitorIdentifier() != null)
        {
            // Compared as quoted text with the integer column; SQLite applies MAIN_EXHIBITOR_ID's
            // integer affinity to numeric text before comparing, so '7' matches 7.
            operands.add(String.format("(E.MAIN_EXHIBITOR_ID = '%s')",
                    String.valueOf(searchCriteria.getMainExhibitorIdentifier()).replace("'", "''")));
        }
        if (!TextUtils.isEmpty(searchCriteria.getSearchText()))
        {
            String escaped = Utils.normalizeString(searchCriteria.getSearchText().replace("%", "%%")
                    .replace("'", "''").replace("_", "__"));

            ArrayList<String> searchWords = new ArrayList<>();
            for (String searchWord : escaped.split(" "))
            {
                if (searchWord.length() > 0)
                {
                    searchWords.add(searchWord);
                }
            }

            // Every word must be in the name, or every word in TRADEMARKS, or every word in
            // SYNONYMS; the three alternatives sit inside one bracket so the AND with the other
            // filters covers all of them.
            String
                    condition =
                    String.format("((UPPER(E.NAME) LIKE '%%%s%%')", TextUtils.join("%' AND UPPER(E.NAME) LIKE '%",
                            searchWords));

            condition += String.format("OR (E.TRADEMARKS LIKE '%%%s%%')", TextUtils.join("%' AND E.TRADEMARKS LIKE '%",
                    searchWords));
            condition += String.format("OR (E.SYNONYMS LIKE '%%%s%%'))", TextUtils.join("%' AND E.SYNONYMS LIKE '%",
                    searchWords));

            operands.add(condition);
        }
        // These two slots take "WHERE" and the conditions, or two empty strings, so the same
        // template serves with and without filters.
        selector.append(" %s%s");
        String
                sql =
                String.format(selector.toString(), "E.ID, E.NAME, E.COUNTRY_ID, E.CITY, E.LOGOURL, E.PREMIUM, C" +
                                ".NAME, E.SUBFAIRS, E.TAGS, E.FAIR_ID, " +
                                "(SELECT count(1) FROM EXHIBITORWORDMARK AS W WHERE W.EXHIBITOR_ID = E.ID) as " +
                                "hasWordmarks, " +
                                "(SELECT count(1) FROM EXHIBITORTRADEMARK AS T WHERE T.EXHIBITOR_ID = E.ID) as " +
                                "hasTrademarks ",
                        operands.size() > 0 ? "WHERE" : "",
                        TextUtils.join(" AND ", operands));
        final HashMap<Long, ExhibitorMainData> exhibitorMainDatas = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        final Cursor mainCursor = db.rawQuery(sql, null);
        if (mainCursor != null && mainCursor.getCount() > 0)
        {
            while (mainCursor.moveToNext())
            {
                final ExhibitorMainData exhibitorMainData = new ExhibitorMainData();
                exhibitorMainData.setIdentifier(mainCursor.getInt(0));
                exhibitorMainData.setName(mainCursor.getString(1));
                exhibitorMainData.setCountryCode(mainCursor.getString(2));
                exhibitorMainData.setCity(mainCursor.getString(3));
                exhibitorMainData.setLogoUrl(mainCursor.getString(4));
                exhibitorMainData.setPremium(mainCursor.getInt(5) == 1);
                exhibitorMainData.setCountryName(mainCursor.getString(6));
                Collections.addAll(exhibitorMainData.getSubfairs(), mainCursor.getString(7).split("\\|"));
                String tags = mainCursor.getString(8);
                if (tags != null && tags.length() > 0)
                {
                    Collections.addAll(exhibitorMainData.getTags(), tags.split("\\|"));
                }
                exhibitorMainData.setFairId(mainCursor.getString(9));
                exhibitorMainData.setHasWordmarks(mainCursor.getInt(10) > 0);
                exhibitorMainData.setHasTrademarks(mainCursor.getInt(11) > 0);

                exhibitorMainDatas.put(exhibitorMainData.getIdentifier(), exhibitorMainData);
            }
        }
        close(mainCursor);

        String sqlSelectExhibitorHall =
                "SELECT EH.EXHIBITOR_ID, EH.STAND, H.NAME, H.ID, EH" + ".REGISTRATION, EH.MAIN FROM EXHIBITORHALL " +
                        "AS EH " + " JOIN HALL AS H ON H.ID = EH.HALL_ID";
        // Without filters every hall row is read and rows of exhibitors not in the map are skipped
        // below; with filters the template becomes a subquery that returns the matching IDs.
        if (operands.size() > 0)
        {
            sqlSelectExhibitorHall += String.format(" WHERE EH.EXHIBITOR_ID IN (%s)",
                    String.format(selector.toString(),
                            "E.ID",
                            operands.size() > 0 ? "WHERE" : "", TextUtils.join(" AND ", operands)));
        }
        Cursor cursor = db.rawQuery(sqlSelectExhibitorHall, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                // Read as int and widened to long so the lookup boxes to Long, the map's key type;
                // an int would box to Integer and find no entry.
                final long exhibitorId = cursor.getInt(0);
                final ExhibitorMainData exhibitorMainData = exhibitorMainDatas.get(exhibitorId);
                if (exhibitorMainData == null)
                {
                    continue;
                }
                final String stand = cursor.getString(1);
                final String hallName = cursor.getString(2);
                final String hallId = cursor.getString(3);
                final String registration = cursor.getString(4);
                final boolean isMain = cursor.getInt(5) > 0;
                final Hall hall = new Hall(hallId, hallName, stand, registration, isMain);

                exhibitorMainData.getHalls().add(hall);
            }
        }
        close(cursor);

        return exhibitorMainDatas;
    }

    /**
     * Counts every EXHIBITOR row, regardless of halls or categories.
     */
    public long getExhibitorsCount()
    {
        SQLiteDatabase db = getReadableDatabase();
        return DatabaseUtils.queryNumEntries(db, "EXHIBITOR");
    }

    /**
     * Loads the exhibitors linked to exactly this category ID, with their halls. The ID is a bound
     * argument, and the hall query nests the same template with E.ID, whose single ? takes the
     * same selectionArgs, so both queries see the same exhibitors.
     */
    public HashMap<Long, ExhibitorMainData> selectExhibitors(final String productCategoryId)
    {
        final String
                sqlTemplate =
                "SELECT %s FROM EXHIBITOR AS E LEFT JOIN COUNTRY AS C" + "   ON" +
                        " C.ID = E.COUNTRY_ID JOIN EXHIBITORPRODUCTCATEGORY AS EPC ON EPC.EXHIBITOR_ID = E.ID WHERE " +
                        "EPC.PC_ID" +
                        " = " +
                        "?";
        // String.valueOf turns a null ID into the text "null" rather than SQL NULL.
        final String[] selectionArgs = new String[] { String.valueOf(productCategoryId) };
        String
                sql =
                String.format(sqlTemplate,
                        "E.ID, E.NAME, E.COUNTRY_ID, E.CITY, E.LOGOURL, E.PREMIUM, C.NAME, E" +
                                ".SUBFAIRS, E" + ".TAGS, E.FAIR_ID, " +
                                "(SELECT count(1) FROM EXHIBITORWORDMARK AS W WHERE W.EXHIBITOR_ID = E.ID) as " +
                                "hasWordmarks, " + "(SELECT count(1) FROM EXHIBITORTRADEMARK AS T WHERE T" +
                                ".EXHIBITOR_ID = E" +
                                ".ID) as hasTrademarks ");
        final HashMap<Long, ExhibitorMainData> exhibitorMainDatas = new HashMap<>();
        SQLiteDatabase db = getReadableDatabase();
        final Cursor mainCursor = db.rawQuery(sql, selectionArgs);
        if (mainCursor != null && mainCursor.getCount() > 0)
        {
            while (mainCursor.moveToNext())
            {
                final ExhibitorMainData exhibitorMainData = new ExhibitorMainData();
                exhibitorMainData.setIdentifier(mainCursor.getInt(0));
                exhibitorMainData.setName(mainCursor.getString(1));
                exhibitorMainData.setCountryCode(mainCursor.getString(2));
                exhibitorMainData.setCity(mainCursor.getString(3));
                exhibitorMainData.setLogoUrl(mainCursor.getString(4));
                exhibitorMainData.setPremium(mainCursor.getInt(5) == 1);
                exhibitorMainData.setCountryName(mainCursor.getString(6));
                Collections.addAll(exhibitorMainData.getSubfairs(), mainCursor.getString(7).split("\\|"));
                String tags = mainCursor.getString(8);
                if (tags != null && tags.length() > 0)
                {
                    Collections.addAll(exhibitorMainData.getTags(), tags.split("\\|"));
                }
                exhibitorMainData.setFairId(mainCursor.getString(9));
                exhibitorMainData.setHasWordmarks(mainCursor.getInt(10) > 0);
                exhibitorMainData.setHasTrademarks(mainCursor.getInt(11) > 0);
                exhibitorMainDatas.put(exhibitorMainData.getIdentifier(), exhibitorMainData);
            }
        }
        close(mainCursor);

        String sqlSelectExhibitorHall = "SELECT EH.EXHIBITOR_ID, EH.STAND, H.NAME, H.ID, EH" +
                ".REGISTRATION, EH.MAIN FROM EXHIBITORHALL AS EH " + " JOIN HALL AS H ON H" +
                ".ID = EH.HALL_ID" + " WHERE EH.EXHIBITOR_ID IN (%s)";
        // The nested template keeps its one placeholder, so the hall query also has exactly one ?
        // to bind.
        sqlSelectExhibitorHall = String.format(sqlSelectExhibitorHall,
                String.format(sqlTemplate, "E.ID"));
        Cursor cursor = db.rawQuery(sqlSelectExhibitorHall, selectionArgs);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                // Widened to long so the lookup boxes to Long, the map's key type.
                final long exhibitorId = cursor.getInt(0);
                final ExhibitorMainData exhibitorMainData = exhibitorMainDatas.get(exhibitorId);
                if (exhibitorMainData == null)
                {
                    continue;
                }
                final String stand = cursor.getString(1);
                final String hallName = cursor.getString(2);
                final String hallId = cursor.getString(3);
                final String registration = cursor.getString(4);
                final boolean isMain = cursor.getInt(5) > 0;
                final Hall hall = new Hall(hallId, hallName, stand, registration, isMain);

                exhibitorMainData.getHalls().add(hall);
            }
        }
        close(cursor);

        return exhibitorMainDatas;
    }

    /**
     * With a null or empty fairId every FAIRINFO row is read and the "MAINFAIR" row wins;
     * otherwise the first row read is kept. Rows A, MAINFAIR, B return MAINFAIR's data, and rows
     * A, B return A's. With a fairId only that row is read, and null comes back when nothing
     * matches.
     */
    public String selectFairData(final String fairId)
    {
        final boolean allFairs = fairId == null || fairId.length() == 0;
        String sql = allFairs ?
                "SELECT ID, FAIRDATA FROM FAIRINFO" :
                "SELECT ID, FAIRDATA FROM FAIRINFO WHERE ID = ?;";
        final String[] selectionArgs = allFairs ? null : new String[] { fairId };
        SQLiteDatabase db = getReadableDatabase();
        String returnDataStr = null;
        final Cursor fairCursor = db.rawQuery(sql, selectionArgs);
        if (fairCursor != null && fairCursor.getCount() > 0)
        {
            while (fairCursor.moveToNext())
            {
                final String id = fairCursor.getString(0);
                // The first row sets the value and a MAINFAIR row replaces it; rows after MAINFAIR
                // never replace it.
                if (returnDataStr == null || id.equals("MAINFAIR"))
                {
                    returnDataStr = fairCursor.getString(1);
                }
            }
        }
        close(fairCursor);

        return returnDataStr;
    }

    /**
     * Returns products that match the criteria, or all products when criteria is null, keyed by
     * ID. The LEFT JOINs yield one row per category link and put replaces earlier rows of the same
     * ID, so a product in several categories keeps the category name of the row read last. ORDER
     * BY name only orders the rows; the HashMap does not keep that order.
     */
    public HashMap<Long, ProductInfoData> selectProductInfos(final SearchCriteria searchCriteria)
    {
        final HashMap<Long, ProductInfoData> products = new HashMap<>();
        String sqlSelectproductinfo = "SELECT PI.ID, PI.NAME, PI.THUMBNAILURL, E.NAME, PI.EXHIBITOR_ID, PC.NAME FROM PRODUCTINFO AS PI LEFT JOIN PRODUCTINFOPRODUCTCATEGORY AS PPC ON PPC.PRODUCT_ID = PI.ID LEFT JOIN PRODUCTCATEGORY AS PC ON PC.ID = PPC.PC_ID LEFT JOIN EXHIBITOR AS E ON E.ID = PI.EXHIBITOR_ID";
        String selection;

        final ArrayList<String> operands = new ArrayList<>();
        if (searchCriteria != null)
        {
            if (searchCriteria.getProductCategoryIds() != null && searchCriteria.getProductCategoryIds().size() > 0)
            {
                // Category IDs match by prefix; a single category object is used only when no ID
                // list is given, and then matches exactly.
                operands.add(String.format("(PC.ID LIKE '%s%%')",
                        TextUtils.join("%' OR PC.ID LIKE '", escapeSqlValues(searchCriteria.getProductCategoryIds()))));
            }
            else if (searchCriteria.getProductCategory() != null
                    && !TextUtils.isEmpty(searchCriteria.getProductCategory().getIdentifier()))
            {
                operands.add(
                        String.format("PC.ID = '%s'",
                                String.valueOf(searchCriteria.getProductCategory().getIdentifier()).replace("'", "''")));
            }
        }
        if (searchCriteria != null && searchCriteria
                .getExhibitorIdentifier() != null)
        {
            operands.add(String.format("(E.ID = %d)", searchCriteria.getExhibitorIdentifier()));
        }
        if (searchCriteria != null && searchCriteria
                .getHallID() != null && searchCriteria.getHallID().length() > 0)
        {
            // An inner join on the hall after the LEFT JOIN to EXHIBITOR, so under a hall filter
            // products without an exhibitor drop out.
            sqlSelectproductinfo += " JOIN EXHIBITORHALL AS EH ON EH.EXHIBITOR_ID = E.ID";
            operands.add(String.format("(EH.HALL_ID = '%s')", searchCriteria.getHallID().replace("'", "''")));
        }
        if (searchCriteria != null && searchCriteria
                .getSearchText() != null && searchCriteria.getSearchText().length() > 0)
        {
            // Unlike the category and exhibitor searches, this text is not normalized and only the
            // product name is searched.
            String escaped = searchCriteria.getSearchText().replace("%", "%%").replace("'", "''").replace("_", "__");

            ArrayList<String> searchWords = new ArrayList<>();
            for (String searchWord: escaped.split(" "))
            {
                if (searchWord.length() > 0)
                {
                    searchWords.add(searchWord);
                }
            }
            String q2 = String.format("(PI.NAME LIKE '%%%s%%')", TextUtils.join("%' AND PI.NAME LIKE '%", searchWords));
            operands.add(q2);
        }

        if (operands.size() != 0)
        {
            selection = String.format("%s WHERE %s", sqlSelectproductinfo, TextUtils.join(" AND ", operands));
        }
        else
        {
            selection = sqlSelectproductinfo;
        }
        // Appended after the WHERE, so the ordering applies with and without filters.
        selection = selection + " ORDER BY PI.NAME";

        SQLiteDatabase db = getReadableDatabase();

        final Cursor cursor = db.rawQuery(selection, null);
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                ProductInfoData data = new ProductInfoData();
                data.setIdentifier(cursor.getLong(0));
                data.setName(cursor.getString(1));
                data.setThumbnailUrl(cursor.getString(2));
                data.setExhibitorName(cursor.getString(3));
                data.setExhibitorIdentifier(cursor.getLong(4));
                data.setProductCategoryName(cursor.getString(5));
                products.put(data.getIdentifier(), data);
            }
        }
        close(cursor);

        return products;
    }

    /**
     * True when at least one product category link exists, since moveToFirst is false on an empty
     * result.
     */
    public boolean hasProductCategories()
    {
        SQLiteDatabase db = getReadableDatabase();
        String sql = "SELECT * FROM PRODUCTINFOPRODUCTCATEGORY";

        Cursor cursor = db.rawQuery(sql, null);
        boolean result = cursor.moveToFirst();

        close(cursor);

        return result;
    }

    //endregion

    //region update

    public boolean resetDb()
    {
        // Closes the helper's open database first, so it is opened again from scratch below; an
        // IllegalStateException from closing is printed and ignored.
        try
        {
            close();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        SQLiteDatabase db = null;
        try
        {
            // Reopening runs onCreate or onUpgrade first if the stored version calls for it. A
            // locked database leaves db null, and the method then returns false without changing
            // anything.
            db = getWritableDatabase();
        }
        catch (SQLiteDatabaseLockedException e)
        {
            e.printStackTrace();
        }
        if (db != null)
        {
            synchronized (db)
            {
                // onUpgrade ignores both version numbers, so -1 only serves as a value below
                // CURRENT_VERSION: it drops every table and index and calls onCreate, leaving
                // empty tables and a fresh MAIN row.
                onUpgrade(db, (-1), CURRENT_VERSION);
                resetMainData();
            }
        }

        return db != null;
    }

    /**
     * Writes the version into the single MAIN row with ID 1 that onCreate creates. Returns false
     * only when execSQL throws; an UPDATE that matches no row still returns true.
     */
    public boolean updateAgendaVersion(final long newVersion)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET AGENDA_VERSION=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            // The ? is bound from the Object array, so the long is stored as an integer.
            db.execSQL(sqlUpdate, new Object[] { newVersion });
            // The cached MAIN values would otherwise still show the old version.
            resetMainData();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Drops the cached MainDatabaseData; the next getter call builds a new one from this helper.
     */
    public void resetMainData()
    {
        mMainDatabaseData = null;
    }

    /**
     * Same pattern as updateAgendaVersion, for the catalogue version.
     */
    public boolean updateCatalogueVersion(final long newVersion)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET CATALOGUE_VERSION=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { newVersion });
            // The cached MAIN values would otherwise still show the old version.
            resetMainData();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same pattern as updateAgendaVersion, for the congress version.
     */
    public boolean updateCongressVersion(final long newVersion)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET CONGRESS_VERSION=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { newVersion });
            // The cached MAIN values would otherwise still show the old version.
            resetMainData();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    public boolean updateFairData(final String fairDataStr, String fairId)
    {
        SQLiteDatabase db = getWritableDatabase();
        boolean successfulUpdated = true;
        // An empty fair ID is stored as "MAINFAIR", the row selectFairData prefers when asked for
        // all fairs. fairId must not be null, since length() is called on it.
        fairId = fairId.length() == 0 ? "MAINFAIR" : fairId;
        try
        {
            // INSERT OR REPLACE on the ID key, so each fair ID holds one data text and a later
            // call replaces it.
            db.execSQL("INSERT OR REPLACE INTO FAIRINFO (ID, FAIRDATA) VALUES (?, ?);",
                    new Object[] { fairId, fairDataStr });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same pattern as updateAgendaVersion, for the news version.
     */
    public boolean updateNewsVersion(final long newVersion)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET NEWS_VERSION=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { newVersion });
            // The cached MAIN values would otherwise still show the old version.
            resetMainData();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same MAIN row update as the version setters; the cache is reset so getDbPreviewInfo builds a
     * new MainDatabaseData on its next call.
     */
    public boolean updateDBPreviewInfo(final String DBPreviewInfo)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET DBPREVIEWINFO=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { DBPreviewInfo });
            resetMainData();
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Writes SERVER in the MAIN row; unlike the version updates it leaves the cached
     * MainDatabaseData in place.
     */
    public boolean updateServer(final String server)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET SERVER=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { server });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Android binds the Boolean argument as 1 for true and 0 for false, matching the INT column;
     * like updateServer it leaves the cache in place.
     */
    public boolean updateEventFlag(final boolean eventFlag)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET EVENT_FLAG=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { eventFlag });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same as updateEventFlag, for TAGS_FLAG.
     */
    public boolean updateTagsFlag(final boolean tagsFlag)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET TAGS_FLAG=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { tagsFlag });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same as updateEventFlag, for SM_FLAG.
     */
    public boolean updateSMFlag(final boolean smFlag)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET SM_FLAG=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { smFlag });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same as updateEventFlag, for TM_FLAG.
     */
    public boolean updateTMFlag(final boolean tmFlag)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET TM_FLAG=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { tmFlag });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    /**
     * Same as updateEventFlag, for NEWCONTACT_FLAG.
     */
    public boolean updateNewcontactFlag(final boolean newcontactFlag)
    {
        SQLiteDatabase db = getWritableDatabase();
        final String sqlUpdate = "UPDATE MAIN SET NEWCONTACT_FLAG=? WHERE ID = 1;";
        boolean successfulUpdated = true;
        try
        {
            db.execSQL(sqlUpdate, new Object[] { newcontactFlag });
        }
        catch (final SQLException e)
        {
            e.printStackTrace();
            successfulUpdated = false;
        }

        return successfulUpdated;
    }

    //endregion

    //region helper

    private void bindString(final SQLiteStatement statement, final int position, final String string)
    {
        // SQLiteStatement.bindString throws IllegalArgumentException for null, so null is written
        // as SQL NULL instead; the inserts use this helper for their text values.
        if (string == null)
        {
            statement.bindNull(position);
        }
        else
        {
            statement.bindString(position, string);
        }
    }

    private void close(final Cursor cursor)
    {
        // Lets callers pass the cursor of any query without their own null check.
        if (cursor == null)
        {
            return;
        }

        cursor.close();
    }

    private void close(final SQLiteStatement statement)
    {
        // Null when compileStatement threw before the assignment, which the finally blocks above
        // rely on.
        if (statement == null)
        {
            return;
        }

        statement.releaseReference();
        statement.close();
    }

    private void execute(String query, ArrayList<String> list)
    {
        // A null or empty list runs nothing, which also keeps an empty IN () clause out of the
        // SQL.
        if (list == null || list.size() == 0)
        {
            return;
        }
        SQLiteDatabase db = getWritableDatabase();
        // Fills the query's single %s with quoted IDs whose quotes are doubled: "3" and "o'k" give
        // '3','o''k', so DELETE FROM TAG WHERE ID in ('3','o''k'). The query needs exactly one %s
        // and no other % sign, and an SQLException from execSQL goes to the caller.
        query = String.format(query, "'" + TextUtils.join("','", escapeSqlValues(list)) + "'");
        db.execSQL(query);
    }

    /**
     * Makes each value fit inside a single-quoted SQL literal by doubling its quotes;
     * String.valueOf turns numbers into their text and null into "null". The caller adds the
     * surrounding quotes.
     */
    private static ArrayList<String> escapeSqlValues(final Iterable<?> values)
    {
        final ArrayList<String> escaped = new ArrayList<>();
        for (final Object value : values)
        {
            escaped.add(String.valueOf(value).replace("'", "''"));
        }
        return escaped;
    }

    //endregion

    //region create

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // Creates every table and index in one transaction, so a failure leaves none of them
        // created. IF NOT EXISTS lets this run over tables that already exist without error. When
        // SQLiteOpenHelper calls this it already holds a transaction, and this one nests inside
        // it.
        try
        {
            db.beginTransaction();

            // Create the SQL string and firing command
            String tableName = "MAIN";
            // MAIN uses INTEGER PRIMARY KEY, so the ID of its single row is the rowid.
            String sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName +
                    " (ID INTEGER PRIMARY KEY ASC, CATALOGUE_VERSION INT, AGENDA_VERSION INT, NEWS_VERSION INT, " +
                    "SERVER TEXT,DBPREVIEWINFO TEXT, SM_FLAG INT, EVENT_FLAG INT, TAGS_FLAG INT, TM_FLAG INT, " +
                    "NEWCONTACT_FLAG INT,CONGRESS_VERSION INT);";
            db.execSQL(sSql1);

            // Seeds the single MAIN row with ID 1 that the update methods target; its other
            // columns start as NULL.
            String sSql = "INSERT OR REPLACE INTO MAIN (ID) VALUES (1);";
            db.execSQL(sSql);

            tableName = "FAIRINFO";
            // One FAIRDATA text per fair ID; updateFairData stores the main fair under "MAINFAIR".
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName + " (ID TEXT PRIMARY KEY ASC, FAIRDATA TEXT);";
            db.execSQL(sSql1);

            tableName = "EXHIBITOR";
            // ID INTEGER PRIMARY KEY makes the exhibitor ID the rowid, so REPLACE and lookups by
            // ID use the table's own key.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName +
                    " (ID INTEGER PRIMARY KEY ASC, NAME TEXT, " + "COUNTRY_ID TEXT, CITY TEXT, " +
                    "LOGOURL TEXT," + "PREMIUM INTEGER, SUBFAIRS TEXT, TAGS TEXT, TRADEMARKS TEXT, SYNONYMS TEXT, " +
                    "FAIR_ID TEXT, " + "MAIN_EXHIBITOR_ID INTEGER)" + ";";
            db.execSQL(sSql1);

            tableName = "EXHIBITORPRODUCTCATEGORY";
            // This table has no key. Repeated links are avoided only by the deletes that run
            // before inserts when insertMode is false.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName + " (EXHIBITOR_ID INTEGER, PC_ID TEXT);";
            db.execSQL(sSql1);

            // Indexes on both link columns serve lookups by exhibitor, as in the delete passes,
            // and by category, as in the category filters.
            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EXHIBITORPRODUCTCATEGORY ON EXHIBITORPRODUCTCATEGORY (EXHIBITOR_ID ASC);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EXHIBITORPRODUCTCATEGORY2 ON EXHIBITORPRODUCTCATEGORY (PC_ID ASC)" +
                    ";";
            db.execSQL(sSql1);

            tableName = "EXHIBITORHALL";
            // One row per exhibitor stand, with no key; HALL_ID holds the hall name from the
            // import and is joined to HALL.ID.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName + " (" + "EXHIBITOR_ID INTEGER, " +
                    "HALL_ID " + "TEXT, " + "STAND TEXT, REGISTRATION TEXT, MAIN INTEGER);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EXHIBITORHALL ON EXHIBITORHALL (EXHIBITOR_ID ASC);";
            db.execSQL(sSql1);

            tableName = "EXHIBITORWORDMARK";
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName +
                    " (EXHIBITOR_ID INTEGER, IMGURL TEXT, LINKURL TEXT);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EXHIBITORWORDMARK ON EXHIBITORWORDMARK (EXHIBITOR_ID ASC);";
            db.execSQL(sSql1);

            tableName = "EXHIBITORTRADEMARK";
            // HAS_DETAILS defaults to 1 when a row omits it; insertExhibitors always sets it.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName + " (EXHIBITOR_ID INTEGER, TRADEMARK TEXT, " +
                    "TRADEMARK_ID INTEGER, HAS_DETAILS INTEGER DEFAULT 1);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EXHIBITORTRADEMARK ON EXHIBITORTRADEMARK (EXHIBITOR_ID ASC);";
            db.execSQL(sSql1);

            tableName = "PRODUCTCATEGORY";
            // PARENT_ID is null for top-level categories, and the index on it serves the parent
            // joins of the category queries.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID TEXT PRIMARY KEY ASC, NAME TEXT, PARENT_ID TEXT" +
                    " DEFAULT NULL, SYNONYMS TEXT, SORT INTEGER);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_PRODUCTCATEGORY ON PRODUCTCATEGORY (PARENT_ID);";
            db.execSQL(sSql1);

            tableName = "PRODUCTINFO";
            // ID INT PRIMARY KEY is not a rowid alias, since only the exact type INTEGER is; it is
            // still unique, which the INSERT OR IGNORE upserts depend on.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName +
                    " (ID INT  PRIMARY KEY ASC, NAME TEXT, THUMBNAILURL TEXT, EXHIBITOR_ID INTEGER);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_PRODUCTINFO ON PRODUCTINFO (NAME ASC);";
            db.execSQL(sSql1);

            tableName = "PRODUCTINFOPRODUCTCATEGORY";
            // No key and no index; a product's category links are removed only by the delete pass
            // of insertProducts.
            sSql1 = "CREATE TABLE IF NOT" + " EXISTS " + tableName + " (PRODUCT_ID INTEGER, PC_ID TEXT);";
            db.execSQL(sSql1);

            tableName = "COUNTRY";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID TEXT PRIMARY KEY ASC, NAME TEXT);";
            db.execSQL(sSql1);

            tableName = "HALL";
            // The column order here differs from the insert statement, but the inserts and selects
            // name their columns, so only the names have to match.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (ID TEXT PRIMARY KEY ASC, NAME TEXT, PLANURL TEXT, BRANCH TEXT," +
                    " IMAGE_URL TEXT, COLOR TEXT," +
                    " OFFSET_X INTEGER, OFFSET_Y INTEGER, SCALEFACTOR REAL, " +
                    "POS_LEFT INTEGER, POS_TOP INTEGER, " +
                    "POS_WIDTH INTEGER, POS_HEIGHT INTEGER, " +
                    "BASE_WIDTH INTEGER, BASE_HEIGHT INTEGER" +
                    ");";
            db.execSQL(sSql1);

            tableName = "TAG";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID INT  PRIMARY KEY ASC, NAME TEXT, LOGOURL TEXT);";
            db.execSQL(sSql1);

            tableName = "TRADEMARK";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (TRADEMARK TEXT);";
            db.execSQL(sSql1);

            tableName = "EVENT";
            // GENRES and SERIES have no declared type, so SQLite keeps whatever value is bound
            // without converting it.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (ID STRING PRIMARY KEY, NAME TEXT, TEXTHTML TEXT, URL TEXT, LOCATION TEXT, EVENT_LOCATION TEXT" +
                    ", TYPES TEXT,"
                    + " SUB_TITLE TEXT, CONTACTS TEXT, PRICE TEXT, FLAGS INT, SUITABLE_FROM_AGE INT, CATEGORIES TEXT" +
                    ", " +
                    "TARGET_AUDIENCE TEXT, GENRES, SERIES);";
            db.execSQL(sSql1);

            tableName = "EVENTDATE";
            // One row per date range, several per event, with no key; times are integers.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (EVENT_ID STRING, START_DATE INT, END_DATE INT);";
            db.execSQL(sSql1);

            sSql1 = "CREATE INDEX IF NOT EXISTS IDX_EVENTDATE ON EVENTDATE (EVENT_ID ASC);";
            db.execSQL(sSql1);

            tableName = "CONGRESS_SESSION";
            // STARTDATE and ENDDATE are text; the formatted columns hold display strings computed
            // once at insert time.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (ID INTEGER PRIMARY KEY, TITLE TEXT, STARTDATE TEXT, ENDDATE TEXT, TYPE_ID INTEGER, PROGRAM " +
                    "TEXT, URL TEXT, LANGUAGE_ID TEXT, TRANSLATIONS TEXT, TYPE TEXT, LOCATION TEXT, " +
                    "FORMATTED_STARTTIME TEXT, FORMATTED_ENDTIME TEXT, FORMATTED_STARTDAY TEXT, CONTRIBUTOR TEXT" +
                    ")";
            db.execSQL(sSql1);

            tableName = "CONGRESS_LECTURE";
            // Each lecture belongs to one session through SESSION_ID, which selectLectures filters
            // on.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (ID INTEGER PRIMARY KEY, TITLE TEXT, TYPE_ID INTEGER, DESCRIPTION TEXT, ABSTRACT_URL TEXT, URL" +
                    " " +
                    "TEXT, SESSION_ID INTEGER, FOREIGN KEY(SESSION_ID) REFERENCES CONGRESS_SESSION(ID)" + ")";
            db.execSQL(sSql1);

            tableName = "CONGRESS_SESSION_PERSON";
            // The composite key makes each session-person pair unique, so INSERT OR REPLACE of a
            // repeated pair leaves one row.
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (SESSION_ID INTEGER NOT NULL, PERSON_ID INTEGER NOT NULL, PRIMARY KEY(SESSION_ID, PERSON_ID))";
            db.execSQL(sSql1);

            tableName = "CONGRESS_LECTURE_PERSON";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (LECTURE_ID INTEGER NOT NULL, PERSON_ID INTEGER NOT NULL, PRIMARY KEY(LECTURE_ID, PERSON_ID))";
            db.execSQL(sSql1);

            tableName = "CONGRESS_PERSON";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (ID INTEGER PRIMARY KEY, ACADEMIC TEXT, FIRSTNAME TEXT, LASTNAME TEXT, COMPANY TEXT, COUNTRY " +
                    "TEXT)";
            db.execSQL(sSql1);

            tableName = "CONGRESS_TYPE";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY, VALUE TEXT)";
            db.execSQL(sSql1);

            tableName = "CONGRESS_SUBTOPIC";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY, VALUE TEXT)";
            db.execSQL(sSql1);

            tableName = "CONGRESS_SESSION_SUBTOPIC";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName +
                    " (SESSION_ID INTEGER NOT NULL, SUBTOPIC_ID INTEGER NOT NULL, PRIMARY KEY(SESSION_ID, " +
                    "SUBTOPIC_ID))";
            db.execSQL(sSql1);

            tableName = "CONGRESS_ROLE";
            sSql1 = "CREATE TABLE IF NOT EXISTS " + tableName + " (ID INTEGER PRIMARY KEY, VALUE TEXT)";
            db.execSQL(sSql1);

            // Marked successful only after every statement ran; an exception skips this, and
            // endTransaction then rolls all of it back.
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Ignores both version numbers: every call drops all indexes and tables and then recreates
        // them through onCreate, so stored data is discarded. Indexes are dropped before their
        // tables, and the drops run in one transaction that ends before onCreate starts its own.
        try
        {
            db.beginTransaction();

            String sSql;
            String tableName;

            sSql = "DROP INDEX IF EXISTS IDX_EVENTDATE";
            db.execSQL(sSql);

            tableName = "EVENTDATE";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "EVENT";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "TRADEMARK";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "TAG";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "HALL";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_PRODUCTINFO";
            db.execSQL(sSql);

            tableName = "PRODUCTINFO";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_PRODUCTCATEGORY";
            db.execSQL(sSql);

            tableName = "PRODUCTCATEGORY";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_EXHIBITORTRADEMARK";
            db.execSQL(sSql);

            tableName = "EXHIBITORTRADEMARK";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_EXHIBITORWORDMARK";
            db.execSQL(sSql);

            tableName = "EXHIBITORWORDMARK";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_EXHIBITORHALL";
            db.execSQL(sSql);

            tableName = "EXHIBITORHALL";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_EXHIBITORPRODUCTCATEGORY2";
            db.execSQL(sSql);

            sSql = "DROP INDEX IF EXISTS IDX_EXHIBITORPRODUCTCATEGORY";
            db.execSQL(sSql);

            tableName = "EXHIBITORPRODUCTCATEGORY";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "EXHIBITOR";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "FAIRINFO";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "MAIN";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_SESSION";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_LECTURE";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_SESSION_PERSON";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_LECTURE_PERSON";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_PERSON";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_TYPE";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_SUBTOPIC";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_SESSION_SUBTOPIC";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            tableName = "CONGRESS_ROLE";
            sSql = "DROP TABLE IF EXISTS " + tableName;
            db.execSQL(sSql);

            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }

        // Runs after the drop transaction has ended; when resetDb calls onUpgrade outside the
        // helper's transaction, the drops are therefore committed before the tables are created
        // again.
        onCreate(db);
    }

    //endregion

    //region congress

    public void insertCongress(Congress congress)
    {
        // Types go first because insertSessions looks up each session's type text in CONGRESS_TYPE
        // through getTypeById. Persons, subtopics and roles only fill lookup tables, and the link
        // rows written with the sessions do not need them to exist first. Holds the same database
        // lock as insertEvents.
        SQLiteDatabase db = getWritableDatabase();
        synchronized (db)
        {
            insertTypes(congress.getTypes(), db);
            insertSessions(congress.getSessions(), db);
            insertPersons(congress.getPersons(), db);
            insertSubTopics(congress.getSubtopics(), db);
            insertRoles(congress.getRoles(), db);
        }
    }

    /**
     * Upserts each session with its person links, subtopic links, lectures and lecture person
     * links, using five statements compiled once. For each session the link rows and lectures are
     * executed before the session row itself, since all of them are keyed by the session ID alone.
     * An SQLiteException ends the whole method, leaving the sessions already done in place.
     */
    public void insertSessions(final ArrayList<CongressSession> sessions, SQLiteDatabase db)
    {
        if (sessions == null || sessions.isEmpty())
        {
            return;
        }

        final String insertSessionStatementSql = "INSERT OR REPLACE INTO CONGRESS_SESSION (ID, TITLE, STARTDATE, " +
                "ENDDATE, " +
                "TYPE_ID, PROGRAM, URL, LANGUAGE_ID, TRANSLATIONS, TYPE, LOCATION, FORMATTED_STARTTIME, " +
                "FORMATTED_ENDTIME, FORMATTED_STARTDAY, CONTRIBUTOR) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
        SQLiteStatement insertSessionStatement = null;
        final String insertLectureStatementSql = "INSERT OR REPLACE INTO CONGRESS_LECTURE (ID, TITLE, TYPE_ID, " +
                "DESCRIPTION, ABSTRACT_URL, URL, SESSION_ID) VALUES (?,?,?,?,?,?,?);";
        SQLiteStatement insertLectureStatement = null;
        final String insertSessionPersonStatementSql = "INSERT OR REPLACE INTO CONGRESS_SESSION_PERSON (SESSION_ID, " +
                "PERSON_ID) VALUES (?,?);";
        SQLiteStatement insertSessionPersonStatement = null;
        final String insertLecturePersonStatementSql = "INSERT OR REPLACE INTO CONGRESS_LECTURE_PERSON (LECTURE_ID, " +
                "PERSON_ID) VALUES (?,?);";
        SQLiteStatement insertLecturePersonStatement = null;
        final String insertSessionSubTopicStatementSql = "INSERT OR REPLACE INTO CONGRESS_SESSION_SUBTOPIC (SESSION_ID" +
                ", SUBTOPIC_ID) VALUES (?,?);";
        SQLiteStatement insertSessionSubTopicStatement = null;
        try
        {
            insertSessionStatement = db.compileStatement(insertSessionStatementSql);
            insertLectureStatement = db.compileStatement(insertLectureStatementSql);
            insertSessionPersonStatement = db.compileStatement(insertSessionPersonStatementSql);
            insertLecturePersonStatement = db.compileStatement(insertLecturePersonStatementSql);
            insertSessionSubTopicStatement = db.compileStatement(insertSessionSubTopicStatementSql);
            // Translations are stored as JSON text, which the session reads parse back with Gson.
            Gson gson = new Gson();
            for (final CongressSession session : sessions)
            {
                insertSessionStatement.clearBindings();
                insertSessionStatement.bindLong(1, session.getItemId());
                bindString(insertSessionStatement, 2, session.getTitle());
                bindString(insertSessionStatement, 3, session.getStartdate());
                bindString(insertSessionStatement, 4, session.getEnddate());
                insertSessionStatement.bindLong(5, session.getTypeId());
                bindString(insertSessionStatement, 6, session.getProgram());
                bindString(insertSessionStatement, 7, session.getUrl());
                bindString(insertSessionStatement, 8, session.getLanguage());
                bindString(insertSessionStatement, 9, gson.toJson(session.getTranslations()));
                // Reads CONGRESS_TYPE, so a type not inserted beforehand leaves TYPE null.
                bindString(insertSessionStatement, 10, getTypeById(session.getTypeId()));
                bindString(insertSessionStatement, 11, session.getLocation());
                // The display time and day strings are derived from the start and end text once
                // here and stored, so the reads need no formatting.
                bindString(insertSessionStatement, 12, DateTime.formatTime(session.getStartdate()));
                bindString(insertSessionStatement, 13, DateTime.formatTime(session.getEnddate()));
                bindString(insertSessionStatement, 14, DateTime.formatDay(session.getStartdate()));
                bindString(insertSessionStatement, 15, session.getContributor());

                if (session.getPersons() != null && session.getPersons().size() > 0)
                {
                    for (final CongressSessionPerson sessionPerson : session.getPersons())
                    {
                        insertSessionPersons(insertSessionPersonStatement, session.getItemId(), sessionPerson
                                .getPersonId());
                    }
                }
                if (session.getSubTopicIds() != null && session.getSubTopicIds().length > 0)
                {
                    for (final Integer subtopicId : session.getSubTopicIds())
                    {
                        insertSessionSubTopics(insertSessionSubTopicStatement, session.getItemId(), subtopicId);
                    }
                }

                // Each lecture gets this session's ID as its SESSION_ID.
                insertLectures(insertLectureStatement, insertLecturePersonStatement, session.getLectures(), session
                        .getItemId());

                // The session row is executed last; its bindings stay intact because the link and
                // lecture inserts use their own statements.
                insertSessionStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertSessionStatement);
            close(insertLectureStatement);
            close(insertSessionPersonStatement);
            close(insertLecturePersonStatement);
            close(insertSessionSubTopicStatement);
        }
    }

    /**
     * Upserts each lecture by ID together with its person links; a null statement means nothing
     * was compiled and nothing is written. The lecture list must not be null, since it is iterated
     * directly.
     */
    private void insertLectures(final SQLiteStatement lectureStatement,
            final SQLiteStatement lecturePersonStatement, final ArrayList<CongressLecture> lectures,
            final int sessionId) throws SQLiteException
    {
        if (lectureStatement == null)
        {
            return;
        }

        for (final CongressLecture lecture : lectures)
        {
            lectureStatement.clearBindings();
            lectureStatement.bindLong(1, lecture.getId());
            bindString(lectureStatement, 2, lecture.getTitle());
            lectureStatement.bindLong(3, lecture.getTypeId());
            bindString(lectureStatement, 4, lecture.getDescription());
            bindString(lectureStatement, 5, lecture.getAbstractUrl());
            bindString(lectureStatement, 6, lecture.getUrl());
            lectureStatement.bindLong(7, sessionId);

            // Person links are written before the lecture row; both are keyed by the lecture ID
            // alone, so the order does not matter to the data.
            if (lecture.getPersons() != null && lecture.getPersons().size() > 0)
            {
                for (final CongressSessionPerson lecturePerson : lecture.getPersons())
                {
                    insertLecturePersons(lecturePersonStatement, lecture.getId(), lecturePerson.getPersonId());
                }
            }

            lectureStatement.execute();
        }
    }

    /**
     * No clearBindings is needed, because both parameters are rebound on every call.
     */
    private void insertLecturePersons(final SQLiteStatement lecturePersonStatement, final int lectureId,
                                      final int personId) throws SQLiteException
    {
        if (lecturePersonStatement == null)
        {
            return;
        }

        lecturePersonStatement.bindLong(1, lectureId);
        lecturePersonStatement.bindLong(2, personId);

        lecturePersonStatement.execute();
    }

    /**
     * Same as insertLecturePersons, for session links; the composite key turns a repeated pair
     * into one row.
     */
    private void insertSessionPersons(final SQLiteStatement sessionPersonStatement, final int sessionId,
                                      final int personId) throws SQLiteException
    {
        if (sessionPersonStatement == null)
        {
            return;
        }

        sessionPersonStatement.bindLong(1, sessionId);
        sessionPersonStatement.bindLong(2, personId);

        sessionPersonStatement.execute();
    }

    /**
     * Same as insertLecturePersons, for session subtopic links.
     */
    private void insertSessionSubTopics(final SQLiteStatement sessionSubTopicStatement, final int sessionId,
                                        final int subtopicId) throws SQLiteException
    {
        if (sessionSubTopicStatement == null)
        {
            return;
        }

        sessionSubTopicStatement.bindLong(1, sessionId);
        sessionSubTopicStatement.bindLong(2, subtopicId);

        sessionSubTopicStatement.execute();
    }

    /**
     * Upserts persons by ID; a null or empty list returns before anything is compiled.
     */
    private void insertPersons(final ArrayList<CongressPerson> persons, SQLiteDatabase db)
    {
        if (persons == null || persons.isEmpty())
        {
            return;
        }

        final String insertPersonStatementSql = "INSERT OR REPLACE INTO CONGRESS_PERSON (ID, ACADEMIC, " +
                "FIRSTNAME, LASTNAME, COMPANY, COUNTRY) VALUES (?,?,?,?,?,?);";
        SQLiteStatement insertPersonStatement = null;
        try
        {
            insertPersonStatement = db.compileStatement(insertPersonStatementSql);
            for (final CongressPerson person : persons)
            {
                insertPersonStatement.clearBindings();
                insertPersonStatement.bindLong(1, person.getPersonId());
                bindString(insertPersonStatement, 2, person.getAcademic());
                bindString(insertPersonStatement, 3, person.getFirstName());
                bindString(insertPersonStatement, 4, person.getLastName());
                bindString(insertPersonStatement, 5, person.getCompany());
                bindString(insertPersonStatement, 6, person.getCountry());

                insertPersonStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertPersonStatement);
        }
    }

    /**
     * Upserts the ID and text pairs that getTypeById reads.
     */
    private void insertTypes(final ArrayList<CongressType> types, SQLiteDatabase db)
    {
        if (types == null || types.isEmpty())
        {
            return;
        }

        final String insertTypeStatementSql = "INSERT OR REPLACE INTO CONGRESS_TYPE (ID, VALUE) VALUES (?,?);";
        SQLiteStatement insertTypeStatement = null;
        try
        {
            insertTypeStatement = db.compileStatement(insertTypeStatementSql);
            for (final CongressType type : types)
            {
                insertTypeStatement.clearBindings();
                insertTypeStatement.bindLong(1, type.getId());
                bindString(insertTypeStatement, 2, type.getValue());

                insertTypeStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertTypeStatement);
        }
    }

    /**
     * Returns the VALUE text of the type with this ID, or null when there is none. It runs one
     * query per call, and selectLectures calls it once per lecture.
     */
    private String getTypeById(final int typeId)
    {
        String type = null;
        String query = String.format("SELECT VALUE FROM CONGRESS_TYPE WHERE ID = %d", typeId);
        SQLiteDatabase db = getReadableDatabase();

        final Cursor cursor = db.rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst())
        {
            type = cursor.getString(0);
        }
        close(cursor);

        return type;
    }

    /**
     * Upserts subtopic ID and text pairs; selectSubTopics joins them to sessions.
     */
    private void insertSubTopics(final ArrayList<CongressSupTopic> subTopics, SQLiteDatabase db)
    {
        if (subTopics == null || subTopics.isEmpty())
        {
            return;
        }

        final String insertSubTopicStatementSql = "INSERT OR REPLACE INTO CONGRESS_SUBTOPIC (ID, VALUE) VALUES (?,?);";
        SQLiteStatement insertSubTopicStatement = null;
        try
        {
            insertSubTopicStatement = db.compileStatement(insertSubTopicStatementSql);
            for (final CongressSupTopic subTopic : subTopics)
            {
                insertSubTopicStatement.clearBindings();
                insertSubTopicStatement.bindLong(1, subTopic.getId());
                bindString(insertSubTopicStatement, 2, subTopic.getValue());

                insertSubTopicStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertSubTopicStatement);
        }
    }

    /**
     * Upserts role ID and text pairs; none of the reads in this class use CONGRESS_ROLE.
     */
    private void insertRoles(final ArrayList<CongressPersonRole> roles, SQLiteDatabase db)
    {
        if (roles == null || roles.isEmpty())
        {
            return;
        }

        final String insertRoleStatementSql = "INSERT OR REPLACE INTO CONGRESS_ROLE (ID, VALUE) VALUES (?,?);";
        SQLiteStatement insertRoleStatement = null;
        try
        {
            insertRoleStatement = db.compileStatement(insertRoleStatementSql);
            for (final CongressPersonRole role : roles)
            {
                insertRoleStatement.clearBindings();
                insertRoleStatement.bindLong(1, role.getId());
                bindString(insertRoleStatement, 2, role.getValue());

                insertRoleStatement.execute();
            }
        }
        catch (final SQLiteException e)
        {
            e.printStackTrace();
        }
        finally
        {
            close(insertRoleStatement);
        }
    }

    /**
     * Returns the sessions of one program in query order, with their lectures without persons,
     * subtopic names and subtopic IDs. Each session costs three more queries plus one per lecture
     * for its type. SELECT * means the positions below follow the CREATE TABLE order, from ID at 0
     * to CONTRIBUTOR at 14.
     */
    public ArrayList<CongressSession> selectCongressSessions(final String program)
    {
        ArrayList<CongressSession> sessions = new ArrayList<>();

        final String query = "SELECT * FROM CONGRESS_SESSION WHERE PROGRAM = ?";
        SQLiteDatabase db = getReadableDatabase();

        final Cursor sessionsCursor = db.rawQuery(query, new String[] { String.valueOf(program) });
        if (sessionsCursor != null && sessionsCursor.getCount() > 0)
        {
            Gson gson = new Gson();
            while (sessionsCursor.moveToNext())
            {
                final CongressSession session = new CongressSession();
                session.setItemid(sessionsCursor.getInt(0));
                session.setTitle(sessionsCursor.getString(1));
                session.setStartdate(sessionsCursor.getString(2));
                session.setEnddate(sessionsCursor.getString(3));
                session.setTypeId(sessionsCursor.getInt(4));
                session.setProgram(sessionsCursor.getString(5));
                session.setUrl(sessionsCursor.getString(6));
                session.setLanguage(sessionsCursor.getString(7));
                // Parsed into a raw ArrayList, so Gson picks the element types itself; a NULL
                // column parses to null.
                session.setTranslations(gson.fromJson(sessionsCursor.getString(8), ArrayList.class));
                session.setType(sessionsCursor.getString(9));
                session.setLocation(sessionsCursor.getString(10));
                session.setFormattedStartTime(sessionsCursor.getString(11));
                session.setFormattedEndTime(sessionsCursor.getString(12));
                session.setFormattedStartDay(sessionsCursor.getString(13));
                session.setContributor(sessionsCursor.getString(14));
                // false skips the lecture person queries that the single-session read performs.
                session.setLectures(selectLectures(session.getItemId(), false));
                session.setSubTopics(selectSubTopics(session.getItemId()));
                session.setSubTopicIds(selectSubTopicIds(session.getItemId()));
                sessions.add(session);
            }
        }

        close(sessionsCursor);

        return sessions;
    }

    /**
     * Same mapping as selectCongressSessions, but for one ID and with lecture persons and session
     * persons loaded too. Returns null when no session has this ID.
     */
    public CongressSession selectCongressSessionById(final int id)
    {
        CongressSession session = null;

        String[] selectionArgs = new String[] { "" + id };
        SQLiteDatabase db = getReadableDatabase();
        final Cursor sessionsCursor = db.rawQuery("SELECT * FROM CONGRESS_SESSION WHERE ID=?", selectionArgs);
        if (sessionsCursor != null && sessionsCursor.getCount() > 0)
        {
            Gson gson = new Gson();
            if (sessionsCursor.moveToFirst())
            {
                session = new CongressSession();
                session.setItemid(sessionsCursor.getInt(0));
                session.setTitle(sessionsCursor.getString(1));
                session.setStartdate(sessionsCursor.getString(2));
                session.setEnddate(sessionsCursor.getString(3));
                session.setTypeId(sessionsCursor.getInt(4));
                session.setProgram(sessionsCursor.getString(5));
                session.setUrl(sessionsCursor.getString(6));
                session.setLanguage(sessionsCursor.getString(7));
                session.setTranslations(gson.fromJson(sessionsCursor.getString(8), ArrayList.class));
                session.setType(sessionsCursor.getString(9));
                session.setLocation(sessionsCursor.getString(10));
                session.setFormattedStartTime(sessionsCursor.getString(11));
                session.setFormattedEndTime(sessionsCursor.getString(12));
                session.setFormattedStartDay(sessionsCursor.getString(13));
                session.setContributor(sessionsCursor.getString(14));
                session.setLectures(selectLectures(session.getItemId(), true));
                session.setSubTopics(selectSubTopics(session.getItemId()));
                session.setSubTopicIds(selectSubTopicIds(session.getItemId()));
                session.setSessionPersons(selectCongressPersonsForSession(session.getItemId()));
            }
        }
        close(sessionsCursor);

        return session;
    }

    /**
     * SELECT * lists the CONGRESS_PERSON columns first, so positions 0 to 5 are the person's. The
     * WHERE on the link table keeps only matched rows, so the LEFT JOIN acts as an inner join
     * here.
     */
    private ArrayList<CongressPerson> selectCongressPersonsForSession(final int id)
    {
        final String query = String.format("SELECT * FROM CONGRESS_PERSON" +
                " LEFT JOIN CONGRESS_SESSION_PERSON ON CONGRESS_PERSON.ID = CONGRESS_SESSION_PERSON.PERSON_ID" +
                " WHERE CONGRESS_SESSION_PERSON.SESSION_ID = %d", id);
        final Cursor personsCursor = getReadableDatabase().rawQuery(query, null);
        final ArrayList<CongressPerson> sessionPersons = new ArrayList<>();
        if (personsCursor != null && personsCursor.getCount() > 0)
        {
            while (personsCursor.moveToNext())
            {
                final CongressPerson person = new CongressPerson();
                person.setPersonId(personsCursor.getInt(0));
                person.setAcademic(personsCursor.getString(1));
                person.setFirstName(personsCursor.getString(2));
                person.setLastName(personsCursor.getString(3));
                person.setCompany(personsCursor.getString(4));
                person.setCountry(personsCursor.getString(5));
                sessionPersons.add(person);
            }
        }

        close(personsCursor);

        return sessionPersons;
    }

    /**
     * Joins the names of this session's subtopics with newlines, so A and B give "A\nB"; returns
     * null, not an empty string, when there are none. Column 1 is the subtopic's VALUE.
     */
    private String selectSubTopics(final int id)
    {
        String topics = null;

        final String query = String.format("SELECT * FROM CONGRESS_SUBTOPIC" +
                " LEFT JOIN CONGRESS_SESSION_SUBTOPIC ON CONGRESS_SUBTOPIC.ID = CONGRESS_SESSION_SUBTOPIC.SUBTOPIC_ID" +
                " WHERE CONGRESS_SESSION_SUBTOPIC.SESSION_ID = %d", id);
        SQLiteDatabase db = getReadableDatabase();

        final Cursor topicsCursor = db.rawQuery(query, null);
        if (topicsCursor != null && topicsCursor.getCount() > 0)
        {
            while (topicsCursor.moveToNext())
            {
                if (TextUtils.isEmpty(topics))
                {
                    topics = topicsCursor.getString(1);
                }
                else
                {
                    topics = topics.concat("\n" + topicsCursor.getString(1));
                }
            }
        }

        close(topicsCursor);

        return topics;
    }

    /**
     * Returns null, not an empty array, for a session without subtopics; otherwise the array is
     * sized to the row count and filled by cursor position.
     */
    private int[] selectSubTopicIds(final int id)
    {
        int[] ids = null;

        final String query = String.format("SELECT SUBTOPIC_ID" +
                " FROM CONGRESS_SESSION_SUBTOPIC" +
                " WHERE SESSION_ID = %d", id);
        SQLiteDatabase db = getReadableDatabase();

        final Cursor topicsCursor = db.rawQuery(query, null);
        if (topicsCursor != null && topicsCursor.getCount() > 0)
        {
            ids = new int[topicsCursor.getCount()];
            while (topicsCursor.moveToNext())
            {
                ids[topicsCursor.getPosition()] = topicsCursor.getInt(0);
            }
        }

        close(topicsCursor);

        return ids;
    }

    /**
     * Loads a session's lectures with their type text, and with their persons only when
     * loadPersons is true; selectCongressSessions passes false and selectCongressSessionById
     * passes true.
     */
    private ArrayList<CongressLecture> selectLectures(final int id, boolean loadPersons)
    {
        ArrayList<CongressLecture> lectures = new ArrayList<>();

        final String query = String.format("SELECT * FROM CONGRESS_LECTURE WHERE SESSION_ID = %d", id);
        SQLiteDatabase db = getReadableDatabase();

        final Cursor lecturesCursor = db.rawQuery(query, null);
        if (lecturesCursor != null && lecturesCursor.getCount() > 0)
        {
            while (lecturesCursor.moveToNext())
            {
                final CongressLecture lecture = new CongressLecture();
                lecture.setId(lecturesCursor.getInt(0));
                lecture.setTitle(lecturesCursor.getString(1));
                lecture.setTypeId(lecturesCursor.getInt(2));
                lecture.setDescription(lecturesCursor.getString(3));
                lecture.setAbstractUrl(lecturesCursor.getString(4));
                lecture.setUrl(lecturesCursor.getString(5));
                // One extra query per lecture for its type text.
                lecture.setType(getTypeById(lecture.getTypeId()));
                if (loadPersons)
                {
                    lecture.setCongressPersons(selectLecturePersons(lecture.getId()));
                }

                lectures.add(lecture);
            }
        }

        close(lecturesCursor);

        return lectures;
    }

    /**
     * Returns one filter item per subtopic used by at least one session of the program, sorted by
     * name. GROUP BY folds the repeats from several sessions, and positions 0 and 1 are the
     * subtopic's ID and VALUE because its table is listed first.
     */
    public ArrayList<FilterItem> selectCongressSubTopicsAsFilterItem(final String category, final String program)
    {
        final ArrayList<FilterItem> subTopics = new ArrayList<>();

        final String
                query =
                "SELECT * FROM CONGRESS_SUBTOPIC" + " JOIN CONGRESS_SESSION_SUBTOPIC ON CONGRESS_SUBTOPIC" +
                        ".ID = CONGRESS_SESSION_SUBTOPIC.SUBTOPIC_ID" + " JOIN CONGRESS_SESSION ON CONGRESS_SESSION.ID = CONGRESS_SESSION_SUBTOPIC.SESSION_ID WHERE CONGRESS_SESSION.PROGRAM = ? GROUP BY CONGRESS_SUBTOPIC.ID ORDER BY CONGRESS_SUBTOPIC.VALUE ASC";
        final Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(program) });
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                subTopics.add(new CongressFilterItem(category, cursor.getInt(0), cursor.getString(1)));
            }
        }

        close(cursor);

        return subTopics;
    }

    /**
     * Returns the types used by sessions of the program. The WHERE on the session column discards
     * types without sessions, as an inner join would, and GROUP BY leaves one item per type,
     * sorted by its text.
     */
    public ArrayList<FilterItem> selectCongressTypesAsFilterItem(final String category, final String program)
    {
        final ArrayList<FilterItem> types = new ArrayList<>();

        final String
                query =
                "SELECT * FROM CONGRESS_TYPE LEFT" + " JOIN CONGRESS_SESSION ON CONGRESS_TYPE.ID = " +
                        "CONGRESS_SESSION.TYPE_ID WHERE" + " CONGRESS_SESSION.PROGRAM = ? GROUP BY " +
                        "CONGRESS_TYPE.ID ORDER BY CONGRESS_TYPE" + ".VALUE ASC";
        final Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { String.valueOf(program) });
        if (cursor != null && cursor.getCount() > 0)
        {
            while (cursor.moveToNext())
            {
                types.add(new CongressFilterItem(category, cursor.getInt(0), cursor.getString(1)));
            }
        }

        close(cursor);

        return types;
    }

    /**
     * Counts every stored session, across all programs.
     */
    public long selectCongressCount()
    {
        String sql = "SELECT DISTINCT count(*) FROM CONGRESS_SESSION";
        SQLiteDatabase db = getReadableDatabase();

        long count = 0;
        final Cursor congressCursor = db.rawQuery(sql, null);
        if (congressCursor != null && congressCursor.getCount() > 0 && congressCursor.moveToNext())
        {
            count = congressCursor.getLong(0);
        }
        close(congressCursor);

        return count;
    }

    /**
     * Same mapping as selectCongressPersonsForSession, for the persons linked to one lecture.
     */
    public ArrayList<CongressPerson> selectLecturePersons(final int id)
    {
        final String query = String.format("SELECT * FROM CONGRESS_PERSON" +
                " LEFT JOIN CONGRESS_LECTURE_PERSON ON CONGRESS_PERSON.ID = CONGRESS_LECTURE_PERSON.PERSON_ID" +
                " WHERE CONGRESS_LECTURE_PERSON.LECTURE_ID = %d", id);
        final Cursor personsCursor = getReadableDatabase().rawQuery(query, null);
        final ArrayList<CongressPerson> lecturePersons = new ArrayList<>();
        if (personsCursor != null && personsCursor.getCount() > 0)
        {
            while (personsCursor.moveToNext())
            {
                final CongressPerson person = new CongressPerson();
                person.setPersonId(personsCursor.getInt(0));
                person.setAcademic(personsCursor.getString(1));
                person.setFirstName(personsCursor.getString(2));
                person.setLastName(personsCursor.getString(3));
                person.setCompany(personsCursor.getString(4));
                person.setCountry(personsCursor.getString(5));
                lecturePersons.add(person);
            }
        }

        close(personsCursor);

        return lecturePersons;
    }

    /**
     * All persons sorted by last name; NOCASE ignores case for ASCII letters only.
     */
    public ArrayList<CongressPerson> selectCongressPersons()
    {
        final ArrayList<CongressPerson> persons = new ArrayList<>();

        SQLiteDatabase db = getReadableDatabase();
        final Cursor personsCursor = db
                .rawQuery("SELECT * FROM CONGRESS_PERSON ORDER BY LASTNAME COLLATE NOCASE ASC", null);
        if (personsCursor != null && personsCursor.getCount() > 0)
        {
            while (personsCursor.moveToNext())
            {
                final CongressPerson person = new CongressPerson();
                person.setPersonId(personsCursor.getInt(0));
                person.setAcademic(personsCursor.getString(1));
                person.setFirstName(personsCursor.getString(2));
                person.setLastName(personsCursor.getString(3));
                person.setCompany(personsCursor.getString(4));
                person.setCountry(personsCursor.getString(5));
                persons.add(person);
            }
        }

        close(personsCursor);

        return persons;
    }

    /**
     * Returns null when no person has this ID; a found person also gets their sessions, through
     * both session and lecture links.
     */
    public CongressPerson selectCongressPersonById(final int id)
    {
        CongressPerson person = null;

        final String query = String.format("SELECT * FROM CONGRESS_PERSON WHERE ID = %d", id);
        SQLiteDatabase db = getReadableDatabase();
        final Cursor personCursor = db.rawQuery(query, null);
        if (personCursor != null && personCursor.getCount() > 0 && personCursor.moveToFirst())
        {
            person = new CongressPerson();
            person.setPersonId(personCursor.getInt(0));
            person.setAcademic(personCursor.getString(1));
            person.setFirstName(personCursor.getString(2));
            person.setLastName(personCursor.getString(3));
            person.setCompany(personCursor.getString(4));
            person.setCountry(personCursor.getString(5));
            person.setSessions(selectSessionsForPersonId(id));
        }

        close(personCursor);

        return person;
    }

    /**
     * Sessions where the person is linked directly, UNION sessions that hold a lecture the person
     * is linked to; UNION removes duplicates, so a session reached both ways appears once.
     * STARTDATE is text, so the order is by text comparison.
     */
    public ArrayList<CongressSession> selectSessionsForPersonId(final int id)
    {

        final String query = String.format("SELECT CONGRESS_SESSION.* FROM CONGRESS_SESSION" +
                " LEFT JOIN CONGRESS_SESSION_PERSON ON CONGRESS_SESSION.ID = CONGRESS_SESSION_PERSON.SESSION_ID" +
                " WHERE CONGRESS_SESSION_PERSON.PERSON_ID = %d" +
                " UNION" +
                " SELECT CONGRESS_SESSION.* FROM CONGRESS_SESSION" +
                " JOIN CONGRESS_LECTURE ON CONGRESS_LECTURE.SESSION_ID = CONGRESS_SESSION.ID" +
                " JOIN CONGRESS_LECTURE_PERSON ON CONGRESS_LECTURE_PERSON.LECTURE_ID = CONGRESS_LECTURE.ID" +
                " WHERE CONGRESS_LECTURE_PERSON.PERSON_ID = %d" +
                " ORDER BY STARTDATE ASC", id, id);
        final ArrayList<CongressSession> sessions = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        final Cursor sessionCursor = db.rawQuery(query, null);
        if (sessionCursor != null && sessionCursor.getCount() > 0)
        {
            new Gson();
            while (sessionCursor.moveToNext())
            {
                final CongressSession session = new CongressSession();
                session.setItemid(sessionCursor.getInt(0));
                session.setTitle(sessionCursor.getString(1));
                session.setStartdate(sessionCursor.getString(2));
                session.setEnddate(sessionCursor.getString(3));
                // Positions follow CONGRESS_SESSION, since only its columns are selected: 9 is
                // TYPE and 10 LOCATION. Lectures, subtopics and translations are not loaded for
                // these sessions.
                session.setType(sessionCursor.getString(9));
                session.setLocation(sessionCursor.getString(10));
                session.setFormattedStartTime(sessionCursor.getString(11));
                session.setFormattedEndTime(sessionCursor.getString(12));
                session.setFormattedStartDay(sessionCursor.getString(13));
                sessions.add(session);
            }
        }

        close(sessionCursor);

        return sessions;
    }

    //endregion
}
