package com.motorola.blur.provider.dataCollector;

import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import standin.SqliteProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the data collector's provider: one row per observed message, with its contact,
 * contact data row, mimetype, direction (data1, 1 = outbound) and hour of day (data10), and the
 * counts of the rows matching a selection.
 */
public class DataCollectorProvider extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, contact_data_id INTEGER,"
                    + " mimetype TEXT, data1 INTEGER, data10 INTEGER)"
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final String keys;
        if ("contacts_total".equals(path.get(0))) {
            keys = "contact_id";
        } else if ("data_total".equals(path.get(0))) {
            keys = "contact_data_id, contact_id";
        } else {
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        final List<String> args = new ArrayList<String>();
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        final StringBuilder sql = new StringBuilder("SELECT " + keys + ", COUNT(*) AS total FROM data");
        if (!TextUtils.isEmpty(selection)) {
            sql.append(" WHERE ").append(selection);
        }
        sql.append(" GROUP BY ").append(keys);
        if (path.size() > 1) {
            sql.append(" HAVING COUNT(*) >= CAST(? AS INTEGER)");
            args.add(path.get(1));
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            sql.append(" ORDER BY ").append(sortOrder);
        }
        return mDb.rawQuery(sql.toString(), args.toArray(new String[0]));
    }
}
