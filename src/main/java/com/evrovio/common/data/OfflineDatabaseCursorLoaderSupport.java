/*
 * Support-library twin of OfflineDatabaseCursorLoader: each background load runs the stored
 * DatabaseQuery via OfflineDatabase.getCursorFromQuery, giving null if the query fails.
 */
package com.evrovio.common.data;

import android.content.Context;
import android.database.Cursor;

public class OfflineDatabaseCursorLoaderSupport extends SimpleCursorLoaderSupport {


    DatabaseQuery dbq;

    public OfflineDatabaseCursorLoaderSupport(Context context, DatabaseQuery dbq) {
        super(context);
        this.dbq = dbq;
    }

    @Override
    public Cursor loadInBackground() {
        return OfflineDatabase.getCursorFromQuery(dbq,this.getContext());
    }

}
