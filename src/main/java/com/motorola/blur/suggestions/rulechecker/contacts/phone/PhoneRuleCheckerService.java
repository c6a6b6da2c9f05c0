/*
 * Scans the device call log for the last 90 days and tags matching contacts, and their phone data
 * rows, with rule mimetypes. checkRule builds a fresh PhoneDatabaseDigester and then runs seven
 * checks in a fixed order. Each check resets the digester's hashes, queries the call log, feeds
 * rows to count, resolves each counted number to a contact with findPerson, and writes the results
 * through the base class's mark and clear calls. findPerson leaves the matched contact in the
 * shared mCD field, so mCD must be read right after a successful findPerson and before the next
 * lookup.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.phone;

import android.database.Cursor;
import android.provider.CallLog;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class PhoneRuleCheckerService extends BaseRuleCheckerService {

    /**
     * Log tag used by every logv and logw call in this class.
     */
    protected static final String TAG = PhoneRuleCheckerService.class.getSimpleName();
    
    /**
     * These two action strings and the two interval constants are handed to the base class
     * constructor below; this class never reads them again itself.
     */
    public static final String ACTION_RULE_REGISTER_PHONE =
            "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_PHONE";
    public static final String ACTION_RULE_CHECK_PHONE =
            "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_PHONE";
    // Rule check once per 15 minutes
    public static final int POLL_INTERVAL_SEC = 15*60;
    // allow checks at most once per 10min
    public static final int MIN_CHECK_INTERVAL_SEC = 10*60;

    // how many days worth of call logs to consider in determining rule inclusion.
    private static final long CALLLOG_DAY_NUM = 90L;
    // milliseconds in a 90 day period
    private static final long CALLLOG_START_WINDOW = CALLLOG_DAY_NUM * 24L * 60L * 60L * 1000L;

    // how recent the most recent inbound phone call should be, to trigger the MRU callers rule (2 hours)
    private static final long MRU_CALLER_WINDOW = 2L * 60L * 60L * 1000L;
    // minimum number of inbound phone calls within the call log window
    private static final int MIN_FREQ_INBOUND = 4;
    // minimum number of outbound phone calls within the call log window
    private static final int MIN_FREQ_OUTBOUND = 3;
    // minimum number of outbound phone calls within the call log window to trigger high frequency rule
    private static final int MIN_FREQ_OUTBOUND_HIGH = 6;
    // minimum number of outbound phone calls in the time block around the present hour of day
    private static final int MIN_FREQ_OUTBOUND_TIMEBLOCK = 2;
   
    /**
     * Created anew at the start of each checkRule and shared by all seven checks, which run one
     * after another. Each check calls cleanHashes before it counts, and then reads mDataCount,
     * mContactIds, mDataIdMap and mCD from this one instance.
     */
    private PhoneDatabaseDigester mPhoneDatabaseDigester;

    public PhoneRuleCheckerService() {
        // The base class receives the register and check actions along with the 15‑minute poll and
        // 10‑minute minimum interval, in seconds.
        super(ACTION_RULE_REGISTER_PHONE, ACTION_RULE_CHECK_PHONE, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    /**
     * Runs every phone rule once and returns true only if every check reports success;
     * checkPhoneFreq always returns true, so only the other six can make the result false.
     */
    @Override
    public boolean checkRule() {
        RuleCheckerUtils.logv(TAG, "checkRule PHONE");
        boolean isSuccess = true;
        // A new digester per run means counts and contact lookups from an earlier run never carry
        // over.
        mPhoneDatabaseDigester = new PhoneDatabaseDigester(this);
        // The check is called first and isSuccess second, so the && never short‑circuits past a
        // check: a failure in one rule still lets all later rules run and refresh their data.
        isSuccess = checkPhoneFreq() && isSuccess;
        isSuccess = checkPhoneInbound() && isSuccess;
        isSuccess = checkPhoneOutbound() && isSuccess;
        isSuccess = checkPhoneOutboundHigh() && isSuccess;
        isSuccess = checkPhoneOutTimeblock() && isSuccess;
        isSuccess = checkPhoneRecentIn() && isSuccess;
        isSuccess = checkPhoneMutual() && isSuccess;
        return isSuccess;
    }

    /**
     * Buckets contacts into ten cumulative levels by total call count, of all call types, in the
     * 90‑day window; level k (index k‑1) holds every contact with at least k calls. Each level is
     * written to its own frequent_NN mimetype after old marks for that mimetype are cleared.
     */
    private boolean checkPhoneFreq() {
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneFreq");
        final String[] FREQ_RULE_MIMETYPES = new String[] {
            "vnd.android.cursor.item/blur_rule_phone_frequent_01",
            "vnd.android.cursor.item/blur_rule_phone_frequent_02",
            "vnd.android.cursor.item/blur_rule_phone_frequent_03",
            "vnd.android.cursor.item/blur_rule_phone_frequent_04",
            "vnd.android.cursor.item/blur_rule_phone_frequent_05",
            "vnd.android.cursor.item/blur_rule_phone_frequent_06",
            "vnd.android.cursor.item/blur_rule_phone_frequent_07",
            "vnd.android.cursor.item/blur_rule_phone_frequent_08",
            "vnd.android.cursor.item/blur_rule_phone_frequent_09",
            "vnd.android.cursor.item/blur_rule_phone_frequent_10"
        };
        // Ten levels; the hard‑coded cases 1 to 10 in the switches below must stay in step with
        // this array length.
        final int NUM_RULES = FREQ_RULE_MIMETYPES.length;
        
        // Java cannot create generic arrays directly, so raw HashSet and HashMap arrays are
        // created and the unchecked warning suppressed; each slot is filled with an empty
        // collection before use.
        @SuppressWarnings("unchecked")
        HashSet<Long>[] contactIds = new HashSet[NUM_RULES];
        for (int ctr = 0, len = contactIds.length; ctr < len; ctr++) {
            contactIds[ctr] = new HashSet<Long>();
        }
        @SuppressWarnings("unchecked")
        HashMap<Long,Long>[] dataIdMap = new HashMap[NUM_RULES];
        for (int ctr = 0, len = dataIdMap.length; ctr < len; ctr++) {
            dataIdMap[ctr] = new HashMap<Long,Long>();
        }

        // Resets the digester before this check's counting pass, as every check does before its
        // query.
        mPhoneDatabaseDigester.cleanHashes();
        int contactCount;
        Cursor c = null;
        try {
            // Lower bound for the DATE column: now minus 90 days, i.e. 90 × 86,400,000 =
            // 7,776,000,000 ms back.
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            // No TYPE filter here, so incoming, outgoing and any other call types all add to a
            // number's total.
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? "
                    , new String []{Long.toString(whereValue)}
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                    // Records this row in the digester; the loop below reads mDataCount as a
                    // per‑number call total.
                    mPhoneDatabaseDigester.count(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // findPerson returns non‑zero on a match and fills mCD with that contact's id and phone
        // data row id; numbers with no matching contact are skipped entirely.
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            // find the person for the given number
            if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                contactCount = mPhoneDatabaseDigester.mDataCount.get(number);
                // Counts above ten are clipped so that they land in all ten levels; for example,
                // 14 calls behaves like 10.
                if (contactCount > NUM_RULES) {
                    contactCount = NUM_RULES;
                }
                /* intentional fall through for switch statement */
                switch (contactCount) {
                    // Fall‑through adds the contact to every level at or below its count: 4 calls
                    // enters case 4 and adds to indices 3, 2, 1 and 0, i.e. frequent_04 through
                    // frequent_01. A count of 0 or less hits default and adds nothing.
                    case 10:
                        contactIds[9].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 9:
                        contactIds[8].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 8:
                        contactIds[7].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 7:
                        contactIds[6].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 6:
                        contactIds[5].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 5:
                        contactIds[4].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 4:
                        contactIds[3].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 3:
                        contactIds[2].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 2:
                        contactIds[1].add(mPhoneDatabaseDigester.mCD.mContactId);
                    case 1:
                        contactIds[0].add(mPhoneDatabaseDigester.mCD.mContactId);
                        break;
                    default:
                        break;
                }
                // The same clipped count drives a second fall‑through that maps the phone data row
                // id to its contact id at each level. The map keeps one entry per data id, so a
                // repeated data id simply overwrites itself.
                contactCount = mPhoneDatabaseDigester.mDataCount.get(number);
                if (contactCount > NUM_RULES) {
                    contactCount = NUM_RULES;
                }
                /* intentional fall through for switch statement */
                switch (contactCount) {
                    case 10:
                        dataIdMap[9].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 9:
                        dataIdMap[8].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 8:
                        dataIdMap[7].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 7:
                        dataIdMap[6].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 6:
                        dataIdMap[5].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 5:
                        dataIdMap[4].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 4:
                        dataIdMap[3].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 3:
                        dataIdMap[2].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 2:
                        dataIdMap[1].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                    case 1:
                        dataIdMap[0].put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                        break;
                    default:
                        break;
                }
            }
        }
        // Each level is cleared before it is marked, so contacts that dropped below a level since
        // the last run lose that mark; a level with an empty set ends up with no marks.
        for (int ii = 0; ii < NUM_RULES; ii++) {
            RuleCheckerUtils.logv(TAG, "Rule " + FREQ_RULE_MIMETYPES[ii] + " Contact IDs " + contactIds[ii].toString() + " Data IDs " + dataIdMap[ii].toString());
            
            // first delete old rule data, then mark everything from the result set
            clearContactsRule(FREQ_RULE_MIMETYPES[ii], null, null);
            markContactsRule(FREQ_RULE_MIMETYPES[ii], contactIds[ii]);
            // same for the data rows
            clearDataRule(FREQ_RULE_MIMETYPES[ii], null, null);
            markDataRule(FREQ_RULE_MIMETYPES[ii], dataIdMap[ii]);
        }
        RuleCheckerUtils.logv(TAG, "END checkPhoneFreq: " + String.valueOf(true));
        // The clear and mark calls above return nothing that is checked here, so this check
        // reports true whatever they did.
        return true;
    }


    // inbound call top frequent rule
    private boolean checkPhoneInbound() {
        // Marks contacts whose numbers had at least MIN_FREQ_INBOUND (4) incoming calls in the
        // 90‑day window, under the frequent_in mimetype.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneInbound");

        boolean isSuccess = true;

        Cursor c = null;
        int contactCount;

        // The digester's mContactIds and mDataIdMap are filled below and passed to
        // markRuleWithIds, so they are reset before this check's counting.
        mPhoneDatabaseDigester.cleanHashes();
        try {
            // Same 90‑day lower bound as checkPhoneFreq, with the query limited to rows of
            // INCOMING_TYPE.
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? AND " + 
                    CallLog.Calls.TYPE + " =? "
                    , new String []{
                    Long.toString(whereValue),
                    Integer.toString(CallLog.Calls.INCOMING_TYPE)
                    }
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                    mPhoneDatabaseDigester.count(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
            
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            contactCount = mPhoneDatabaseDigester.mDataCount.get(number);

            // The threshold is inclusive: a number with exactly 4 incoming calls qualifies, and
            // one with 3 does not.
            if (contactCount >= MIN_FREQ_INBOUND ) {
                // find the person for the given number
                if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                    mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                    mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // markRuleWithIds' result decides this check's return value; the ids collected from all
        // qualifying numbers go in one call.
        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_frequent_in", mPhoneDatabaseDigester.mContactIds, mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneInbound: " + String.valueOf(isSuccess));
        return isSuccess;
    }

    // outbound call top frequent rule
    private boolean checkPhoneOutbound() {
        // Marks contacts with at least MIN_FREQ_OUTBOUND (3) outgoing calls in the 90‑day window,
        // under the frequent_out mimetype.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneOutbound");

        boolean isSuccess = true;
     
        Cursor c = null;
        int contactCount;

        mPhoneDatabaseDigester.cleanHashes();
        try {
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? AND " + 
                    CallLog.Calls.TYPE + " =? "
                    , new String []{
                    Long.toString(whereValue),
                    Integer.toString(CallLog.Calls.OUTGOING_TYPE)
                    }
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                    mPhoneDatabaseDigester.count(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            contactCount = mPhoneDatabaseDigester.mDataCount.get(number);

            // Inclusive threshold: 3 outgoing calls qualify, 2 do not.
            if (contactCount >= MIN_FREQ_OUTBOUND ) {
                // find the person for the given number
                if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                    mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                    mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                }
            }
        }

        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_frequent_out", mPhoneDatabaseDigester.mContactIds, mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneOutbound: " + String.valueOf(isSuccess));
        return isSuccess;
    }

    // high outbound call top frequent rule
    private boolean checkPhoneOutboundHigh() {
        // Runs the same outgoing query as checkPhoneOutbound but with a threshold of
        // MIN_FREQ_OUTBOUND_HIGH (6). If the call log is unchanged between the two queries, every
        // contact marked here is also marked frequent_out.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneOutbound-HIGH");

        boolean isSuccess = true;
     
        Cursor c = null;
        int contactCount;

        mPhoneDatabaseDigester.cleanHashes();
        try {
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? AND " + 
                    CallLog.Calls.TYPE + " =? "
                    , new String []{
                    Long.toString(whereValue),
                    Integer.toString(CallLog.Calls.OUTGOING_TYPE)
                    }
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                    mPhoneDatabaseDigester.count(c);
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            contactCount = mPhoneDatabaseDigester.mDataCount.get(number);

            // Inclusive: 6 or more outgoing calls qualify.
            if (contactCount >= MIN_FREQ_OUTBOUND_HIGH ) {
                // find the person for the given number
                if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                    mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                    mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                }
            }
        }

        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_frequent_out_high", mPhoneDatabaseDigester.mContactIds, mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneOutbound-HIGH: " + String.valueOf(isSuccess));
        return isSuccess;
    }

    // Top frequent callers during a time block spanning 1 hour on either side of the current hour.
    // Look at call logs. For each outbound call, compute the hour of the call and count
    // the numbers called within the hour block; numbers called at least
    // MIN_FREQ_OUTBOUND_TIMEBLOCK times get marked.
    private boolean checkPhoneOutTimeblock () {
        // Counts outgoing calls from the 90‑day window whose local hour of day falls in an
        // inclusive window around the current hour, and marks numbers reaching the threshold under
        // the timeblock_frequent_out mimetype.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneOutTimeblock");

        boolean isSuccess = true;
     
        Cursor c = null;

        // determine now and form the time block, "timeblock-1" hours on either side of the current hour.
        int minHour = 0;
        // If the calendar work below throws, minHour and maxHour both stay 0, so only calls placed
        // during hour 0 are counted.
        int maxHour = 0;
        Date now = new Date();
        try {
            // Use a calendar to compute hour of day
            Calendar cal = Calendar.getInstance();
            cal.setTime(now);

            // MIN_FREQ_OUTBOUND_TIMEBLOCK ‑ 1 is used as the span on each side, so it is 1 hour
            // here. At 14:xx the window is 13 to 15; at 0:xx it is 23 to 1.
            int nowHour = cal.get(Calendar.HOUR_OF_DAY) % 24;
            // Adding 24 before the modulo keeps the result non‑negative when nowHour is smaller
            // than the span: (0 + 24 ‑ 1) % 24 = 23.
            minHour = (nowHour + 24 - (MIN_FREQ_OUTBOUND_TIMEBLOCK-1)) % 24;
            maxHour = (nowHour + (MIN_FREQ_OUTBOUND_TIMEBLOCK-1)) % 24;

            RuleCheckerUtils.logv(TAG, "NOW Hour:" + nowHour + " Min:" + minHour + " Max:" + maxHour + " for Date " + now.toString());

        } catch (Exception e) {
            RuleCheckerUtils.logw(TAG, "Unable to compute hour of day for NOW " + now + " - " + e.toString());
        }

        mPhoneDatabaseDigester.cleanHashes();

        try {
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? AND " + 
                    CallLog.Calls.TYPE + " =? "
                    , new String []{
                    Long.toString(whereValue),
                    Integer.toString(CallLog.Calls.OUTGOING_TYPE)
                    }
                    , CallLog.Calls.DATE + " asc"
                );

            if (c != null) {
                while (c.moveToNext()) {
                    // The date column holds the call time in epoch milliseconds, which computeHour
                    // turns into a local hour.
                    long ts = c.getLong(PhoneDatabaseDigester.sCallLogDateColumn);
                    // obtain the timestamp, and compute the hour of day (over a 24 window)
                    int tsHour = computeHour(ts);
                    // Rows whose hour could not be computed are skipped. When minHour > maxHour
                    // the window wraps past midnight: for 23 to 1, hours 23, 0 and 1 match, while
                    // hour 12 fails both sides.
                    if (tsHour != -1) {
                        // use an inclusive check, so if range is 1/1 it maps to 3 hours
                        if ((minHour <= maxHour && tsHour >= minHour && tsHour <= maxHour) ||
                                (minHour > maxHour && (tsHour>=minHour || tsHour <= maxHour)))  {
                            // Only calls inside the hour window are counted; others still come
                            // from the query but are ignored.
                            mPhoneDatabaseDigester.count(c);
                        }
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        
        int contactCount;
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            contactCount = mPhoneDatabaseDigester.mDataCount.get(number);

            // The same constant that sets the window span is also the count threshold: at least 2
            // calls in the window are needed.
            if (contactCount >= MIN_FREQ_OUTBOUND_TIMEBLOCK ) {
                // find the person for the given number
                if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                    mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                    mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // Contacts gathered above replace the marks for the timeblock rule through
        // markRuleWithIds.
        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_timeblock_frequent_out", 
                mPhoneDatabaseDigester.mContactIds, 
                mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneOutTimeblock: " + String.valueOf(isSuccess));
        return isSuccess;
    }


    // "Most recent incoming call".
    // Looks at the incoming calls in the call log window.
    // Compute the difference between now and each phone call.
    // If less than 2 hours, then suggest this number.
    private boolean checkPhoneRecentIn () {
        // Selects numbers with any incoming call within MRU_CALLER_WINDOW (2 hours) of now. The
        // query still fetches the full 90‑day incoming set and filters row by row.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneRecentIn");

        boolean isSuccess = true;
        Cursor c = null;

        // determine delta between now and each phone call

        long now = new Date().getTime();
        RuleCheckerUtils.logv(TAG, "NOW:" + String.valueOf(now));

        mPhoneDatabaseDigester.cleanHashes();
        try {
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? AND " + 
                    CallLog.Calls.TYPE + " =? "
                    , new String []{
                    Long.toString(whereValue),
                    Integer.toString(CallLog.Calls.INCOMING_TYPE)
                    }
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                   long ts = c.getLong(PhoneDatabaseDigester.sCallLogDateColumn);
                   // A call 90 minutes ago gives diff = 5,400,000, which is ≤ 7,200,000, so it is
                   // counted. A timestamp later than now gives a negative diff and is also
                   // counted.
                   long diff = now-ts;
                   if (diff <= MRU_CALLER_WINDOW) {
                       // mark every call in the recent window
                       mPhoneDatabaseDigester.count(c);
                   }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // There is no count threshold: a single recent incoming call is enough for a matched
        // contact to be marked.
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            // find the person for the given number
            if (mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
            }
        }

        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_recent_in", mPhoneDatabaseDigester.mContactIds, mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneRecentIn: " + String.valueOf(isSuccess));
        return isSuccess;
    }

    // numbers with both incoming and outgoing calls in the call log window
    private boolean checkPhoneMutual () {
        // Marks contacts whose number had at least one incoming and at least one outgoing call in
        // the 90‑day window, under the mutual mimetype.
        RuleCheckerUtils.logv(TAG, "BEGIN checkPhoneMutual");

        boolean isSuccess = true;
        Cursor c = null;

        mPhoneDatabaseDigester.cleanHashes();
        // Outgoing tallies go into this local map, keyed by number, while incoming tallies use the
        // digester's mDataCount, so the two directions stay separate.
        HashMap<String,Integer> outNumberHash = new HashMap<String,Integer> ();

        try {
            long whereValue = System.currentTimeMillis() - CALLLOG_START_WINDOW;
            // A single query with no TYPE filter; the switch below routes each row by its type.
            c = getContentResolver().query(
                    CallLog.Calls.CONTENT_URI
                    , PhoneDatabaseDigester.sCallLogProjection
                    , CallLog.Calls.DATE + " >? "
                    , new String []{
                    Long.toString(whereValue),
                    }
                    , CallLog.Calls.DATE + " asc"
                );
            if (c != null) {
                while (c.moveToNext()) {
                    // Row types other than incoming and outgoing fall to default and count toward
                    // neither side.
                    int type = c.getInt(PhoneDatabaseDigester.sCallLogTypeColumn);
                    switch (type) {
                        case CallLog.Calls.INCOMING_TYPE:
                            mPhoneDatabaseDigester.count(c);
                            break;
                        case CallLog.Calls.OUTGOING_TYPE:
                            mPhoneDatabaseDigester.count(c, outNumberHash);
                            break;
                        default:
                            break;
                    }
                }
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Integer iCount;
        for (String number : mPhoneDatabaseDigester.mDataCount.keySet()) {
            // Only numbers present in both tallies pass. iCount is assigned inside the condition
            // and null‑checked before it is unboxed. findPerson is the last test, so a contact
            // lookup, which also overwrites mCD, happens only for numbers already known to be
            // mutual.
            if (mPhoneDatabaseDigester.mDataCount.get(number) >= 1 &&
                    (iCount = outNumberHash.get(number)) != null &&
                    iCount >= 1 &&
                    mPhoneDatabaseDigester.findPerson(number, PhoneDatabaseDigester.SOURCE_PHONE) != 0) {
                mPhoneDatabaseDigester.mContactIds.add(mPhoneDatabaseDigester.mCD.mContactId);
                mPhoneDatabaseDigester.mDataIdMap.put(mPhoneDatabaseDigester.mCD.mDataId, mPhoneDatabaseDigester.mCD.mContactId);
            }
        }

        isSuccess = markRuleWithIds("vnd.android.cursor.item/blur_rule_phone_mutual", mPhoneDatabaseDigester.mContactIds, mPhoneDatabaseDigester.mDataIdMap) && isSuccess;

        RuleCheckerUtils.logv(TAG, "END checkPhoneMutual: " + String.valueOf(isSuccess));
        return isSuccess;            
    }

    // Returns the hour of day corresponding to the timestamp, or -1 if failed.
    private int computeHour (long ts) {
        // Converts epoch milliseconds to the hour of day (0 to 23) using Calendar.getInstance,
        // i.e. the default time zone and locale. Returns ‑1 only if an exception is caught, and
        // callers skip the row in that case.
        int hour = -1;
        Date tsDate = null;
        try {
            // Use a calendar to compute hour of day
            Calendar cal = Calendar.getInstance();
            tsDate = new Date (ts);
            cal.setTime(tsDate);
            hour = cal.get(Calendar.HOUR_OF_DAY) % 24;
            RuleCheckerUtils.logv(TAG, "Hour of day " + hour + " for Date " + tsDate.toString());
        } catch (Exception e) {
            RuleCheckerUtils.logw(TAG, "Unable to compute hour of day for timestamp " + ts + " - " + e.toString());
        }
        return hour;
    }

}
