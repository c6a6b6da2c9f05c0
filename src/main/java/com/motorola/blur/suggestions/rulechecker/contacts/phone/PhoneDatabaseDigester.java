/*
 * Tallies how many call-log rows share each phone number, so that frequently called numbers can be
 * found. Each cursor row is read through the projection below, and rows whose number is the
 * unknown or private caller marker are skipped. One count variant adds to the inherited mDataCount
 * map, and the other adds to a map the caller supplies.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.phone;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import com.motorola.blur.suggestions.rulechecker.base.BaseDatabaseDigester;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.HashMap;

public class PhoneDatabaseDigester extends BaseDatabaseDigester {

    /**
     * Entry order must match the column index constants below, because count reads columns by
     * position; reordering one without the other reads the wrong column.
     */
    public static final String[] sCallLogProjection = new String[] {
            CallLog.Calls._ID,         // 0
            CallLog.Calls.NUMBER,      // 1
            CallLog.Calls.TYPE,        // 2
            CallLog.Calls.DATE,        // 3
            CallLog.Calls.CACHED_NUMBER_TYPE,   // 4
            CallLog.Calls.CACHED_NUMBER_LABEL,  // 5
    };

    public static final int sCallLogIdColumn  = 0;
    public static final int sCallLogNumberColumn = 1;
    public static final int sCallLogTypeColumn = 2;
    public static final int sCallLogDateColumn = 3;
    public static final int sCallLogNumberTypeColumn = 4;
    public static final int sCallLogNumberLabelColumn = 5;

    public PhoneDatabaseDigester(Context ctx) {
        super(ctx);
    }

    @Override
    public void count(Cursor cursor) {
        // The number column must be non-null, since equals is called on it directly.
        String number   = cursor.getString(sCallLogNumberColumn);
        if (number.equals(PhoenixCompliantHelper.CALLERINFO_UNKNOWN_NUMBER) ||
                number.equals(PhoenixCompliantHelper.CALLERINFO_PRIVATE_NUMBER)) {
            return;
        }

        // Increments an existing tally or starts it at 1; for example, a number found in three
        // rows ends with 3.
        if (mDataCount.containsKey(number)) {
            mDataCount.put(number, mDataCount.get(number) + 1);
        } else {
            mDataCount.put(number, 1);
        }
    }

    /**
     * Applies the same skip and tally rules, but writes into dataCount and leaves mDataCount
     * unchanged.
     */
    public void count(Cursor cursor, HashMap<String, Integer> dataCount) {
        String number   = cursor.getString(sCallLogNumberColumn);
        if (number.equals(PhoenixCompliantHelper.CALLERINFO_UNKNOWN_NUMBER) ||
                number.equals(PhoenixCompliantHelper.CALLERINFO_PRIVATE_NUMBER)) {
            return;
        }

        if (dataCount.containsKey(number)) {
            dataCount.put(number, dataCount.get(number) + 1);
        } else {
            dataCount.put(number, 1);
        }
    }

}
