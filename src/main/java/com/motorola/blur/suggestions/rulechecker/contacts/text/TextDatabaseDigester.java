/*
 * Tallies text messages per sender address in the inherited mDataCount map, adding one for each
 * cursor row passed in. SMS rows carry the address directly, read from the cursor column given by
 * sSmsAddressColumn. MMS rows carry only a thread id, so countMms queries the threads provider for
 * that thread's recipient ids, and lookupAddress resolves the first id to a canonical address.
 * Both paths skip addresses that are null or equal the unknown or private caller markers. The
 * generic count method does nothing, so callers must call countSms or countMms for each row.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.text;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.blur.suggestions.rulechecker.base.BaseDatabaseDigester;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

public class TextDatabaseDigester extends BaseDatabaseDigester {
    protected static final String TAG = TextDatabaseDigester.class.getSimpleName();

    /**
     * The order of this array fixes the index constants below; reordering it without updating
     * sSmsThreadIdColumn through sSmsDateColumn makes countSms read the wrong column.
     */
    public static final String[] sSmsProjection = new String[] {
        PhoenixCompliantHelper.TELEPHONY_SMS_THREAD_ID, PhoenixCompliantHelper.TELEPHONY_SMS_ADDRESS,
        PhoenixCompliantHelper.TELEPHONY_SMS_PERSON_ID, PhoenixCompliantHelper.TELEPHONY_SMS_DATE
    };

    public static final String[] sMmsProjection = new String[] {
        PhoenixCompliantHelper.TELEPHONY_MMS_THREAD_ID, PhoenixCompliantHelper.TELEPHONY_MMS_DATE
    };

    public static final int sSmsThreadIdColumn = 0;
    public static final int sSmsAddressColumn = 1;
    public static final int sSmsPersonIdColumn = 2;
    public static final int sSmsDateColumn = 3;

    public static final int sMmsThreadIdColumn = 0;
    public static final int sMmsDateColumn = 1;

    public TextDatabaseDigester(Context context) {
        super(context);
    }

    @Override
    public void count(Cursor cursor) {
        // Not Used
    }

    /**
     * Expects the cursor to sit on a row of a query that used sSmsProjection. For example, three
     * rows from the same address leave that address's count at 3.
     */
    public void countSms(Cursor cursor) {
        String address = cursor.getString(sSmsAddressColumn);

        if (address == null) {
            RuleCheckerUtils.logi(TAG, "SMS address NULL");
        } else {
            // Skip unknown and private numbers
            if (!address.equals(PhoenixCompliantHelper.CALLERINFO_UNKNOWN_NUMBER) &&
                !address.equals(PhoenixCompliantHelper.CALLERINFO_PRIVATE_NUMBER)) {
                // Address is not in the Map? Add it with count 1 OR Increment the counter
                if (!mDataCount.containsKey(address)) {
                    mDataCount.put(address, 1);
                } else {
                    // get cannot return null here because containsKey was just true, so unboxing
                    // and adding one is sound.
                    mDataCount.put(address, mDataCount.get(address) + 1);
                }
                RuleCheckerUtils.logd(TAG, "countSms: address="+address+", count="+String.valueOf(mDataCount.get(address)));
            }
        }
    }

    /**
     * Resolves the sender through the message's thread, not the row itself. Any exception in the
     * thread query is logged and leaves address null, so that message is not counted.
     */
    public void countMms(Cursor cursor, ContentResolver cr) {
        long threadId = cursor.getLong(sMmsThreadIdColumn);

        String address = null;
        // get thread recipients (unlike SMS: a list of space-separated ids instead of a single
        // address)
        Uri.Builder builder = PhoenixCompliantHelper.TELEPHONY_THREADS_CONTENT_URI.buildUpon();
        builder.appendQueryParameter("simple", "true");

        Cursor threadCursor = null;
        try {
            threadCursor = cr.query(builder.build(),
                new String[] {
                    PhoenixCompliantHelper.TELEPHONY_THREADS_RECIPIENT_IDS
                },
                PhoenixCompliantHelper.TELEPHONY_THREADS_ID+"=" + threadId, null,
                null);
            if (threadCursor != null) {
                // Only the first row with non-null recipient ids is used; break stops the scan
                // there.
                while (threadCursor.moveToNext()) {
                    String rids = threadCursor.getString(threadCursor
                            .getColumnIndex(PhoenixCompliantHelper.TELEPHONY_THREADS_RECIPIENT_IDS));

                    // look up the address of the first recipient
                    if (rids != null) {
                        address = lookupAddress(cr, rids);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            RuleCheckerUtils.logw(TAG, e.getMessage());
        } finally {
            if (threadCursor != null) {
                threadCursor.close();
            }
        }

        if (address == null) {
            RuleCheckerUtils.logd(TAG, "MMS address NULL");
        } else {
            // Skip unknown and private numbers
            if (!address.equals(PhoenixCompliantHelper.CALLERINFO_UNKNOWN_NUMBER) &&
                !address.equals(PhoenixCompliantHelper.CALLERINFO_PRIVATE_NUMBER)) {
                // Address is not in the Map? Add it with count 1 OR Increment the counter
                if (!mDataCount.containsKey(address)) {
                    mDataCount.put(address, 1);
                } else {
                    mDataCount.put(address, mDataCount.get(address) + 1);
                }
                RuleCheckerUtils.logd(TAG, "countMms: address="+address+", count="+String.valueOf(mDataCount.get(address)));
            }
        }
    }

    /**
     * Returns the canonical address for the first id in a space-separated list, or null if parsing
     * fails, the query fails or the query returns no row. For example, "12 34" is cut to "12", and
     * the path canonical-address/12 is appended to the mms-sms URI and queried.
     */
    private String lookupAddress(ContentResolver cr, String recipientIds) {
        String retVal = null;
        Cursor cursor = null;
        try {
            int pos = recipientIds.indexOf(' ');
            // A string with no space gives pos -1 and is used whole. A leading space gives pos 0,
            // which also keeps the whole string, so parseLong then throws and the catch below
            // handles it.
            if (pos > 0) {
                recipientIds = recipientIds.substring(0, pos);
            }
            long id = Long.parseLong(recipientIds);
            Uri canonicalAddressUri = PhoenixCompliantHelper.TELEPHONY_MMS_SMS_CONTENT_URI.buildUpon()
                    .appendPath("canonical-address").appendPath(Long.toString(id)).build();
            String[] columns = new String[] {
                PhoenixCompliantHelper.TELEPHONY_CANONICAL_ADDRESSES_COLUMNS_ADDRESS
            };
            cursor = cr.query(canonicalAddressUri, columns, null, null, null);
            if ((cursor != null) && cursor.moveToFirst()) {
                retVal = cursor.getString(0);
            }
        } catch (Throwable t) {
            RuleCheckerUtils.logw(TAG, t + "Unable to lookup canonical address for " + recipientIds);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return retVal;
    }
}
