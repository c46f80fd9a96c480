/*
 * Background loader that runs its DatabaseQuery through OfflineDatabase.getCursorFromQuery on each
 * load, so a failed query yields a null cursor.
 */
package com.evrovio.common.data;

import android.content.Context;
import android.database.Cursor;

public class OfflineDatabaseCursorLoader extends SimpleCursorLoader {


    DatabaseQuery dbq;

    public OfflineDatabaseCursorLoader(Context context,DatabaseQuery dbq) {
        super(context);
        this.dbq = dbq;
    }

    @Override
    public Cursor loadInBackground() {
        return OfflineDatabase.getCursorFromQuery(dbq,this.getContext());
    }

}
