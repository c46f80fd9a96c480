/*
 * Runs raw SQL against one process-wide SQLite database and feeds query results to list views
 * through loaders. Each entry point gets the single OfflineDatabase instance and runs its
 * statement while holding the lock on the application context. The schema callbacks and
 * purgeDatabase take the same lock, so none of these overlap. Query failures are swallowed:
 * statements without results do nothing and queries return null. Two loader helpers, one for the
 * framework API and one for the support library, attach an adapter to a ListView and restart a
 * loader that runs the query in the background.
 */
package com.evrovio.common.data;

import android.annotation.TargetApi;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;

public class OfflineDatabase extends SQLiteOpenHelper {

    public Context getContext() {
        return mCtx;
    }

    private static OfflineDatabase mInstance = null;
    private Context mCtx = null;

    private static final int DATABASE_VERSION = 1;

    /**
     * Only the first call creates the instance, so its databaseName fixes the file for the whole
     * process and later names are ignored. The application context is stored, so the static field
     * holds no activity.
     */
    public static synchronized OfflineDatabase getInstance(Context ctx, String databaseName) {
        if (mInstance == null) {
            mInstance = new OfflineDatabase(ctx.getApplicationContext(), databaseName);
        }
        return mInstance;
    }

    public static void executeSQLNoResult(DatabaseQuery query, Context context) {
        OfflineDatabase db = OfflineDatabase.getInstance(context, query.databaseName);
        SQLiteDatabase sqlDb = db.getWritableDatabase();

        try {
            synchronized (context.getApplicationContext()) {
                // rawQuery runs the statement only when the cursor is first moved, so moveToFirst
                // is what executes it; the cursor is then closed.
                Cursor cursor = sqlDb.rawQuery(query.getSql(), null);
                try {
                    cursor.moveToFirst();
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an open cursor the caller must close, or null if the query throws.
     */
    public static Cursor getCursorFromQuery(DatabaseQuery query, Context context) {
        OfflineDatabase db = OfflineDatabase.getInstance(context, query.databaseName);
        SQLiteDatabase sqlDb = db.getReadableDatabase();

        Cursor cursor = null;

        try {
            synchronized (context.getApplicationContext()) {
                cursor = sqlDb.rawQuery(query.getSql(), null);
            }
        } catch (Exception e) {

        }
        return cursor;
    }

    @TargetApi(11)
    public static Loader<Cursor> loadListViewWithData(Context context, View view, int viewId,
                                                      DatabaseQuery dbq, SimpleCursorAdapter mAdapter, LoaderManager loader) {
        // The view id doubles as the loader id, and restartLoader discards any earlier loader with
        // that id, so the new query replaces the list's data.
        ListView listview = (ListView) view.findViewById(viewId);
        listview.setAdapter(mAdapter);
        SimpleCursorLoader scl = new OfflineDatabaseCursorLoader(context, dbq);
        SimpleCursorAdapterLoader scal = new SimpleCursorAdapterLoader(mAdapter, scl);
        return loader.restartLoader(viewId, null, scal);
    }

    public static android.support.v4.content.Loader<Cursor> loadListViewWithDataSupport(Context context, View view, int viewId,
                                                                                        DatabaseQuery dbq, android.support.v4.widget.SimpleCursorAdapter mAdapter,
                                                                                        android.support.v4.app.LoaderManager loader) {
        ListView listview = (ListView) view.findViewById(viewId);
        listview.setAdapter(mAdapter);
        SimpleCursorLoaderSupport scl = new OfflineDatabaseCursorLoaderSupport(context, dbq);
        SimpleCursorAdapterLoaderSupport scal = new SimpleCursorAdapterLoaderSupport(mAdapter, scl);
        return loader.restartLoader(viewId, null, scal);
    }

    private OfflineDatabase(Context ctx, String databaseName) {
        super(ctx, databaseName, null, DATABASE_VERSION);
        mCtx = ctx;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Runs on every open, so MobileSetting exists even when onCreate did not make it.
        String sqlMS = "CREATE TABLE IF NOT EXISTS MobileSetting(isModified INTEGER, key TEXT, listId TEXT, value TEXT)";
        synchronized (mCtx.getApplicationContext()) {
            db.execSQL(sqlMS);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // date is filled with the insert time when a row leaves it out.
        String sqlMC = "CREATE TABLE MEDIACACHE(internalId TEXT, url TEXT, cacheStatus INTEGER, filename TEXT, date TEXT DEFAULT CURRENT_TIMESTAMP)";
        String sqlMS = "CREATE TABLE MobileSetting(isModified INTEGER, key TEXT, listId TEXT, value TEXT)";
        synchronized (mCtx.getApplicationContext()) {
            db.execSQL(sqlMC);
            db.execSQL(sqlMS);
        }
    }

    public void purgeDatabase() {
        synchronized (mCtx.getApplicationContext()) {
            // Empties every table listed in sqlite_master but keeps their definitions; names are
            // collected and the cursor closed before any DELETE runs.
            Cursor cursor =
                    this.getReadableDatabase().rawQuery("SELECT * FROM sqlite_master WHERE type='table'", null);
            ArrayList<String> tableNames = new ArrayList<String>();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        tableNames.add(cursor.getString(cursor.getColumnIndex("tbl_name")));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            SQLiteDatabase db = this.getWritableDatabase();
            for (String tableName : tableNames) {
                db.execSQL("DELETE FROM " + tableName);
            }
        }
    }
}
