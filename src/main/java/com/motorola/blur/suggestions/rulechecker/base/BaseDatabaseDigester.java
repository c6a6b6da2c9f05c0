package com.motorola.blur.suggestions.rulechecker.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Lookup helper for subclasses. A successful findPerson overwrites mCD, which then holds the IDs
 * of the last match. Subclasses supply count() to tally cursor rows.
 */
public abstract class BaseDatabaseDigester {

    protected static final String TAG = BaseDatabaseDigester.class.getSimpleName();
    protected Context mContext;

    /**
     * DAY_IN_MILLIS is a long, so 90 * 86,400,000 = 7,776,000,000 ms is computed without int
     * overflow.
     */
    public static final long QUERY_PERIOD = 90 * (DateUtils.DAY_IN_MILLIS);
    public final HashSet<Long> mContactIds = new HashSet<Long>();
    public final HashMap<Long,Long> mDataIdMap = new HashMap<Long, Long>();
    public final HashMap<String,Integer> mDataCount = new HashMap<String, Integer>();

    /**
     * -1 has every bit set, so it passes every SOURCE_ mask test. The other flags start at bit 1,
     * and bit 0 is unused.
     */
    public static final int SOURCE_ALL = -1;
    public static final int SOURCE_EMAIL = 1<<1;
    public static final int SOURCE_SMS = 1<<2;
    public static final int SOURCE_MMS = 1<<3;
    public static final int SOURCE_PHONE = 1<<4;
    public static final int SOURCE_SOCIAL_MSG = 1<<5; 
    /**
     * Not reset when a lookup fails, so after a miss it may still hold earlier or partly updated
     * IDs.
     */
    public ContactDataStruct mCD = new ContactDataStruct();

    public static final class ContactDataStruct
    {
        public long mDataId = 0;
        public long mContactId = 0;
        public long mRawContactId = 0;
    }

    public BaseDatabaseDigester(Context context) {
        super();
        mContext = context;
    }


    /**
     * Determine if the data matches an existing contact and which one
     * @param messageDataUri The contacts URI to query for the data
     * @param rawIdColumn The name of the column holding the raw contact ID, or null to look it up by data ID
     * @param dataIdColumnKey The name of the column holding the data ID. E.g. Email._ID or Phone._ID
     * @param contactIdColumnKey The name of the column holding the contact ID
     * @return True if data found, false if not
     */
    protected boolean findPerson(Uri messageDataUri, String rawIdColumn, String dataIdColumnKey, String contactIdColumnKey) {

        boolean isDataPresent = false;
        Cursor cursor = null;
        
        try {
            /*
             * Limit to "1" to avoid retrieving too much data: a phone number
             * commonly matches several raw contacts.
             * */
            final Uri uri = messageDataUri.buildUpon()
                    .appendQueryParameter(PhoenixCompliantHelper.BLURCONTACTS_EXTENSIONS_QUERY_LIMIT, "1")
                    .build();

            RuleCheckerUtils.logi(TAG, "findPerson query start, uri = " + uri.toString());
            cursor = mContext.getContentResolver().query(uri, null, null, null, null);



            if (cursor != null) {
                RuleCheckerUtils.logd(TAG, "findPerson cursor count =" + cursor.getCount());


                // A null rawIdColumn gives -1, which makes each row fetch its raw contact ID with
                // a second query.
                int rawIdColumnIndex = (null == rawIdColumn ? -1 : cursor.getColumnIndexOrThrow(rawIdColumn));
                int dataIdIndex = cursor.getColumnIndexOrThrow(dataIdColumnKey);
                int contactIdColumnIndex = cursor.getColumnIndexOrThrow(contactIdColumnKey);

                // Stops after the first row, so only the first match fills mCD.
                while(isDataPresent==false && cursor.moveToNext())
                {
                    mCD.mDataId = cursor.getLong(dataIdIndex);
                    if(rawIdColumnIndex!=-1)
                        mCD.mRawContactId = cursor.getLong(rawIdColumnIndex);
                    else
                        mCD.mRawContactId = queryRawContactId(mCD.mDataId);
                    mCD.mContactId = cursor.getLong(contactIdColumnIndex);
                    isDataPresent = true;
                    RuleCheckerUtils.logi(TAG, "Found RawContact " + mCD.mRawContactId +
                            " DataId " + mCD.mDataId + " ContactId " + mCD.mContactId + " for URI " + uri.toString());
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing column, is logged and reported as no match.
            RuleCheckerUtils.loge(TAG, e + "findPerson Error");
        } finally {
            if (null != cursor) {
                cursor.close();
                cursor = null;
            }
        }
        return isDataPresent;
    }
    
    /**
     * With no row check, an empty or null cursor throws here. The calling findPerson catches that
     * and returns false.
     */
    private long queryRawContactId(long dataId) {
        Log.d(TAG, "try to query RawContactId by dataId:" + dataId);
        
        long rawContactId = -1;
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                    new String[] { ContactsContract.Data.RAW_CONTACT_ID },
                    ContactsContract.Data._ID + "=?", new String[] { String.valueOf(dataId) },
                    null);
            
            cursor.moveToFirst();
            rawContactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        Log.d(TAG, "found rawContactId = " + rawContactId);
        return rawContactId;
    }
    
    /**
     * Use Contacts to try and see if there is a match
     * @param dataToMatch The phone number or e-mail address to look up
     * @param sources Bit mask of the SOURCE_ values to search
     * @return The source that matched, or 0 if none
     */
    public int findPerson(String dataToMatch, int sources) {
        int match = 0;

        // Empty or null input returns 0 without querying.
        if (TextUtils.isEmpty(dataToMatch)) {
            return match;
        }

        Uri queryUri = null;

        // Phone is tried before email, and a phone match returns at once. The result is a single
        // SOURCE_ bit, never a combined mask.
        if ((sources & SOURCE_PHONE) != 0) {
            // Encoding keeps characters such as '+' or '@' inside one path segment.
            queryUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
                  Uri.encode(dataToMatch));
            // The phone filter passes no raw ID column, so the raw ID comes from the Data table.
            if(findPerson(queryUri,null, ContactsContract.CommonDataKinds.Phone._ID , ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) {
                match = SOURCE_PHONE;
                return match;
            }
        }
        if ((sources & SOURCE_EMAIL) != 0) {
            queryUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI,
                    Uri.encode(dataToMatch));
            if(findPerson(queryUri,ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Email._ID , ContactsContract.CommonDataKinds.Email.CONTACT_ID))
                match = SOURCE_EMAIL;
        }

        return match;
    }

    /**
     * Clears the three collections only; mCD keeps its values.
     */
    public void cleanHashes()
    {
        mContactIds.clear();
        mDataIdMap.clear();
        mDataCount.clear();
    }

    public abstract void count(Cursor cursor);

}
