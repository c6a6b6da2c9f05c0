/*
 * Counts recent SMS and MMS messages per phone number and tags the matching contacts, and their
 * phone data rows, with text rule MIME types. checkRule builds a fresh TextDatabaseDigester and
 * runs five checks in a fixed order: ten tiered frequency rules over all messages, then an inbound
 * threshold, an outbound threshold, a higher outbound threshold, and an outbound threshold limited
 * to messages sent near the current hour of day. Each check resets the digester, queries SMS and
 * then MMS newer than now minus QUERY_PERIOD (oldest first), and feeds each row to the digester.
 * It then walks the digester's per-number counts, resolves numbers with findPerson, reads the
 * match from mCD, and rewrites the rule marks through the base class. The digester and its
 * collections are state shared by all checks, so the checks depend on checkRule having created it
 * first.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.text;

import android.content.ContentResolver;
import android.database.Cursor;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Supplies the text-message rule logic to BaseRuleCheckerService through the checkRule override;
 * the base class receives the action strings and timing values in the constructor.
 */
public class TextRuleCheckerService extends BaseRuleCheckerService {

    protected static final String TAG = TextRuleCheckerService.class.getSimpleName();

    /**
     * The register action and the check action are passed to the base constructor in that order,
     * register first.
     */
    public static final String ACTION_RULE_REGISTER_TEXT = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_TEXT";
    public static final String ACTION_RULE_CHECK_TEXT = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_TEXT";

    /**
     * 15 * 60 = 900 seconds, handed to the base class as its poll interval.
     */
    public static final int POLL_INTERVAL_SEC = 15 * 60; // every 15 minutes
    /**
     * 10 * 60 = 600 seconds, handed to the base class as its minimum interval between checks.
     */
    public static final int MIN_CHECK_INTERVAL_SEC = 10 * 60; // 10 minutes

    /**
     * Created anew at the start of each checkRule call and reused by all five checks; the private
     * check methods dereference it, so they only work after checkRule has assigned it.
     */
    private TextDatabaseDigester mTextDatabaseDigester;

    public TextRuleCheckerService() {
        // The argument order must match the base constructor: register action, check action, poll
        // seconds, minimum check seconds.
        super(ACTION_RULE_REGISTER_TEXT, ACTION_RULE_CHECK_TEXT, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    @Override
    public boolean checkRule() {
        RuleCheckerUtils.logv(TAG, "checkRule TEXT");

        // A new digester per run means no counts or contact matches carry over from the previous
        // run.
        mTextDatabaseDigester = new TextDatabaseDigester(this);

        boolean result = true;

        // The call sits to the left of && so each check still runs after an earlier one has
        // returned false; writing result && check() would skip the remaining checks once result
        // became false.
        result = checkTextFreq() && result;
        result = checkTextInbound() && result;
        result = checkTextOutbound() && result;
        result = checkTextOutboundHigh() && result;
        result = checkTextOutTimeblock() && result;

        return result;
    }

    /**
     * Builds ten nested rule sets: rule index i (MIME suffix i + 1) receives every contact whose
     * number has at least i + 1 messages in the period, counting SMS and MMS, inbound and outbound
     * together.
     */
    private boolean checkTextFreq() {
        boolean result = true;

        RuleCheckerUtils.logv(TAG, "BEGIN checkTextFreq");
        ContentResolver cr = getContentResolver();

        // The array position is the tier: index 0 is the lowest count threshold and index 9 the
        // highest, and the switch statements below depend on that order.
        final String FREQ_RULE_MIMETYPES[] = {
                "vnd.android.cursor.item/blur_rule_text_frequent_01",
                "vnd.android.cursor.item/blur_rule_text_frequent_02",
                "vnd.android.cursor.item/blur_rule_text_frequent_03",
                "vnd.android.cursor.item/blur_rule_text_frequent_04",
                "vnd.android.cursor.item/blur_rule_text_frequent_05",
                "vnd.android.cursor.item/blur_rule_text_frequent_06",
                "vnd.android.cursor.item/blur_rule_text_frequent_07",
                "vnd.android.cursor.item/blur_rule_text_frequent_08",
                "vnd.android.cursor.item/blur_rule_text_frequent_09",
                "vnd.android.cursor.item/blur_rule_text_frequent_10"
        };
        // Caps the per-number count in the switches, so any count of 10 or more lands in all ten
        // tiers.
        final int NUM_RULES = FREQ_RULE_MIMETYPES.length;

        @SuppressWarnings("unchecked")
        HashSet<Long>[] contactIdArr = new HashSet[NUM_RULES];
        for (int i = 0, n = contactIdArr.length; i < n; ++i) {
            contactIdArr[i] = new HashSet<Long>();
        }

        @SuppressWarnings("unchecked")
        HashMap<Long, Long>[] dataIdMapArr = new HashMap[NUM_RULES];
        for (int i = 0, n = dataIdMapArr.length; i < n; ++i) {
            dataIdMapArr[i] = new HashMap<Long, Long>();
        }

        // SMS section
        mTextDatabaseDigester.cleanHashes();
        Cursor cursor = null;
        try {
            // SMS dates are compared in milliseconds, so the cutoff is now minus QUERY_PERIOD used
            // as-is.
            cursor = cr.query(
                    PhoenixCompliantHelper.TELEPHONY_SMS_CONTENT_URI,
                    TextDatabaseDigester.sSmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " >? ", // selection
                    new String[] { Long.toString(System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) }, // args
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " asc" // sort order ASC by date
                    );
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // Each SMS row adds to the digester's per-number count in mDataCount.
                    mTextDatabaseDigester.countSms(cursor);
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // MMS section
        try {
            // MMS rows add to the same counts the SMS pass just built, so a number's total
            // combines both message types.
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_MMS_CONTENT_URI,
                    TextDatabaseDigester.sMmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " >? ", // selection
                    new String[] { Long.toString((System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) / 1000) }, // args in seconds, as MMS dates are
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // Unlike countSms, countMms also receives a ContentResolver along with the
                    // cursor.
                    mTextDatabaseDigester.countMms(cursor, getContentResolver());
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // maps populated above; convert to give rule based contact IDs
        for (String phoneNum : mTextDatabaseDigester.mDataCount.keySet()) {
            // A nonzero result means a contact was found; the code then reads the match from mCD,
            // so mCD must be read before the next findPerson call.
            if (mTextDatabaseDigester.findPerson(phoneNum, TextDatabaseDigester.SOURCE_PHONE) != 0) {
                // add to relevant hashsets; it's over kill, but we get sequentially larger sets
                // of contacts in each hashset
                int count = mTextDatabaseDigester.mDataCount.get(phoneNum).intValue();
                // Example: a count of 14 becomes 10, so this number's contact goes into all ten
                // tiers.
                if (count > NUM_RULES) {
                    count = NUM_RULES;
                }
                // The cases fall through on purpose: a count of 3 pre-decrements to 2, 1 and 0,
                // adding the contact to tiers _03, _02 and _01. A count of 0 or less reaches only
                // default and adds nothing.
                switch (count) {
                case 10:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 9:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 8:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 7:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 6:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 5:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 4:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 3:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 2:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                case 1:
                    contactIdArr[--count].add(mTextDatabaseDigester.mCD.mContactId);
                default:
                    // ignore non positive
                }

                // add to relevant hashmaps; again over kill, but we get sequentially
                // larger sets of contacts in each hashset
                count = mTextDatabaseDigester.mDataCount.get(phoneNum).intValue();
                // The count is read and capped again because the first switch decremented it down
                // to 0.
                if (count > NUM_RULES) {
                    count = NUM_RULES;
                }
                // Same fall-through as above, keyed by data ID; a data row reached through several
                // counted numbers keeps its last put.
                switch (count) {
                case 10:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 9:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 8:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 7:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 6:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 5:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 4:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 3:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 2:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                case 1:
                    dataIdMapArr[--count].put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                default:
                    // ignore non positive
                }
            }
        }

        // clear out old values
        for (int i = 0; i < NUM_RULES; ++i) {
            // Logs each tier's final contact and data IDs before they are written.
            RuleCheckerUtils.logv(TAG, "Rule " + FREQ_RULE_MIMETYPES[i]
                    + " Contact IDs " + contactIdArr[i].toString()
                    + " Data IDs " + dataIdMapArr[i].toString());

            // Each tier is cleared before it is marked, so contacts whose counts fell below the
            // tier lose the mark; reversing the two calls would erase the new marks.
            clearContactsRule(FREQ_RULE_MIMETYPES[i], null, null);
            markContactsRule(FREQ_RULE_MIMETYPES[i], contactIdArr[i]);

            // Data-row marks follow the same clear-then-mark order as the contact marks.
            clearDataRule(FREQ_RULE_MIMETYPES[i], null, null);
            markDataRule(FREQ_RULE_MIMETYPES[i], dataIdMapArr[i]);
        }

        RuleCheckerUtils.logv(TAG, "END checkTextFreq: " + String.valueOf(result));
        return result;
    }

    /**
     * At least 4 received messages in the past 90 days from the same person
     *
     */
    private boolean checkTextInbound() {
        // Counts only received messages, using the SMS and MMS inbox URIs, and marks the single
        // frequent_in rule.
        RuleCheckerUtils.logv(TAG, "BEGIN checkTextInbound");

        boolean result = true;

        // The digester is shared with the other checks, so its counts and collected IDs are reset
        // before this pass adds to them.
        mTextDatabaseDigester.cleanHashes();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_SMS_INBOX_CONTENT_URI,
                    TextDatabaseDigester.sSmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " >? ", // selection
                    new String[] { Long.toString(System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) }, // args
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countSms(cursor);
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        try {
            // Same seconds-based cutoff as the other MMS queries, applied to the MMS inbox.
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_MMS_INBOX_CONTENT_URI,
                    TextDatabaseDigester.sMmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " >? ", // selection
                    new String[] { Long.toString((System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) / 1000) }, // args in seconds, as MMS dates are
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countMms(cursor, getContentResolver());
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // maps populated above; convert to give rule based contact IDs
        for (String phoneNum : mTextDatabaseDigester.mDataCount.keySet()) {
            // Numbers below the threshold are skipped before findPerson, so contact lookups run
            // only for numbers that qualify.
            if (mTextDatabaseDigester.mDataCount.get(phoneNum).intValue() >= THRESHOLD_FREQUENTIN_INBOUND) {
                if (mTextDatabaseDigester.findPerson(phoneNum, TextDatabaseDigester.SOURCE_PHONE) != 0) {
                    // The digester's own mContactIds and mDataIdMap collect the result here and
                    // are passed to markRuleWithIds below.
                    mTextDatabaseDigester.mContactIds.add(mTextDatabaseDigester.mCD.mContactId);
                    mTextDatabaseDigester.mDataIdMap.put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // result is still true at this point, so markRuleWithIds always runs and its return value
        // becomes this check's result.
        result = result && markRuleWithIds(
                "vnd.android.cursor.item/blur_rule_text_frequent_in",
                mTextDatabaseDigester.mContactIds,
                mTextDatabaseDigester.mDataIdMap);

        RuleCheckerUtils.logd(TAG, "END checkTextInbound: " + String.valueOf(result));

        return result;
    }

    /**
     * At least 3 sent messages in the past 90 days to the same person
     *
     */
    private boolean checkTextOutbound() {
        // Same steps as checkTextInbound, but it reads the SMS and MMS sent folders and compares
        // counts with THRESHOLD_FREQUENTOUT_OUTBOUND.
        RuleCheckerUtils.logd(TAG, "BEGIN checkTextOutbound");

        boolean result = true;

        mTextDatabaseDigester.cleanHashes();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_SMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sSmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " >? ", // selection
                    new String[] { Long.toString(System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) }, // args
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countSms(cursor);
                }
            }
        } finally {
            // The cursor variable is reused for the MMS query below, so this close must run before
            // it is reassigned.
            if (null != cursor)
                cursor.close();
        }

        try {
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_MMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sMmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " >? ", // selection
                    new String[] { Long.toString((System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) / 1000) }, // args in seconds, as MMS dates are
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countMms(cursor, getContentResolver());
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // maps populated above; convert to give rule based contact IDs
        for (String phoneNum : mTextDatabaseDigester.mDataCount.keySet()) {
            // Only this constant and the rule MIME type differ from the inbound check.
            if (mTextDatabaseDigester.mDataCount.get(phoneNum).intValue() >= THRESHOLD_FREQUENTOUT_OUTBOUND) {
                if (mTextDatabaseDigester.findPerson(phoneNum, TextDatabaseDigester.SOURCE_PHONE) != 0) {
                    mTextDatabaseDigester.mContactIds.add(mTextDatabaseDigester.mCD.mContactId);
                    mTextDatabaseDigester.mDataIdMap.put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // The frequent_out rule receives only contacts that passed the threshold and were found by
        // findPerson.
        result = result && markRuleWithIds(
                "vnd.android.cursor.item/blur_rule_text_frequent_out",
                mTextDatabaseDigester.mContactIds,
                mTextDatabaseDigester.mDataIdMap);

        RuleCheckerUtils.logd(TAG, "END checkTextOutbound: " + String.valueOf(result));

        return result;
    }

    /**
     * At least 6 sent messages in the past 90 days to the same person
     *
     */
    private boolean checkTextOutboundHigh() {
        // Runs the same sent-folder queries as checkTextOutbound and counts again from scratch;
        // only the threshold constant and the target rule differ.
        RuleCheckerUtils.logd(TAG, "BEGIN checkTextOutbound-HIGH");

        boolean result = true;

        mTextDatabaseDigester.cleanHashes();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_SMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sSmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " >? ", // selection
                    new String[] { Long.toString(System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) }, // args
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countSms(cursor);
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        try {
            cursor = getContentResolver().query(
                    PhoenixCompliantHelper.TELEPHONY_MMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sMmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " >? ", // selection
                    new String[] { Long.toString((System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) / 1000) }, // args in seconds, as MMS dates are
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    mTextDatabaseDigester.countMms(cursor, getContentResolver());
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // maps populated above; convert to give rule based contact IDs
        for (String phoneNum : mTextDatabaseDigester.mDataCount.keySet()) {
            // A contact can meet this threshold and checkTextOutbound's, and is marked for each
            // rule it meets.
            if (mTextDatabaseDigester.mDataCount.get(phoneNum).intValue() >= THRESHOLD_FREQUENTOUT_HIGH_OUTBOUND) {
                if (mTextDatabaseDigester.findPerson(phoneNum, TextDatabaseDigester.SOURCE_PHONE) != 0) {
                    mTextDatabaseDigester.mContactIds.add(mTextDatabaseDigester.mCD.mContactId);
                    mTextDatabaseDigester.mDataIdMap.put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // Marks the frequent_out_high rule with this pass's contacts and data rows.
        result = result && markRuleWithIds(
                "vnd.android.cursor.item/blur_rule_text_frequent_out_high",
                mTextDatabaseDigester.mContactIds,
                mTextDatabaseDigester.mDataIdMap);

        RuleCheckerUtils.logd(TAG, "END checkTextOutbound-HIGH: " + String.valueOf(result));

        return result;
    }

    /**
     * At least 2 sent messages in the past 90 days to the same person during the current
     * time window of (now - 1 hour, now + 1 hour)
     *
     */
    private boolean checkTextOutTimeblock() {
        // Counts only sent messages whose local hour of day lies within one hour either side of
        // the current hour, on any day in the query period.
        RuleCheckerUtils.logd(TAG, "BEGIN checkTextOutTimeblock");

        boolean result = true;

        ContentResolver cr = getContentResolver();

        // These stay 0 if computing the current hour fails, leaving a window of hour 0 only.
        int nowHour = 0;
        int minHour = 0;
        int maxHour = 0;

        Date nowDate = new Date();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTime(nowDate);
            // Example: at 14:30, nowHour is 14, minHour 13 and maxHour 15; at 00:10, minHour is 23
            // and maxHour 1, since adding 24 keeps the subtraction from going negative.
            nowHour = cal.get(Calendar.HOUR_OF_DAY) % 24;
            minHour = (nowHour + 24 - 1) % 24;
            maxHour = (nowHour + 1) % 24;
            RuleCheckerUtils.logd(TAG, "NOW Hour:" + nowHour + " Min:" + minHour + " Max:" + maxHour + " for Date " + nowDate.toString());
        } catch (Exception e) {
            // After this failure the window remains 0..0, so only messages sent during hour 0 are
            // counted.
            RuleCheckerUtils.logw(TAG, "Unable to compute hour of day for NOW " + nowDate + " - " + e.toString());
        }

        mTextDatabaseDigester.cleanHashes();
        Cursor cursor = null;
        try {
            cursor = cr.query(
                    PhoenixCompliantHelper.TELEPHONY_SMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sSmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " >? ", // selection
                    new String[] { Long.toString(System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) }, // args
                    PhoenixCompliantHelper.TELEPHONY_SMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // SMS dates are already in milliseconds and go straight to computeHour.
                    long timestamp = cursor.getLong(TextDatabaseDigester.sSmsDateColumn);
                    // computeHour returns -1 only when it throws; such rows are skipped and not
                    // counted.
                    int eventHour = computeHour(timestamp);
                    if (eventHour != -1) {
                        // Bounds are inclusive whole hours: with min 13 and max 15, messages from
                        // 13:00 through 15:59 are counted, close to three hours of clock time.
                        if (minHour <= maxHour) {
                            // normal case, i.e. min hour is before max hour
                            if (eventHour >= minHour && eventHour <= maxHour) {
                                // Only rows inside the window reach the digester, so mDataCount
                                // holds just the time-filtered counts.
                                mTextDatabaseDigester.countSms(cursor);
                            }
                        } else {
                            // special case, min hour is after max hour, i.e.
                            // min 23, max 1
                            if (eventHour >= minHour || eventHour <= maxHour) {
                                mTextDatabaseDigester.countSms(cursor);
                            }
                        }
                    }
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // SENT MMS section
        try {
            cursor = cr.query(
                    PhoenixCompliantHelper.TELEPHONY_MMS_SENT_CONTENT_URI,
                    TextDatabaseDigester.sMmsProjection,
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " >? ", // selection
                    new String[] { Long.toString((System.currentTimeMillis() - TextDatabaseDigester.QUERY_PERIOD) / 1000) }, // args in seconds, as MMS dates are
                    PhoenixCompliantHelper.TELEPHONY_MMS_DATE + " asc"); // sort order - oldest first
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // MMS dates are in seconds
                    long timestamp = cursor.getLong(TextDatabaseDigester.sMmsDateColumn) * 1000;
                    int eventHour = computeHour(timestamp);
                    if (eventHour != -1) {
                        if (minHour <= maxHour) {
                            // normal case, i.e. min hour is before max hour
                            if (eventHour >= minHour && eventHour <= maxHour) {
                                // Like the SMS rows, MMS rows outside the window are never
                                // counted.
                                mTextDatabaseDigester.countMms(cursor, getContentResolver());
                            }
                        } else {
                            // special case, min hour is after max hour, i.e.
                            // min 23, max 1
                            if (eventHour >= minHour || eventHour <= maxHour) {
                                mTextDatabaseDigester.countMms(cursor, getContentResolver());
                            }
                        }
                    }
                }
            }
        } finally {
            if (null != cursor)
                cursor.close();
        }

        // maps populated above; convert to give rule based contact IDs
        for (String phoneNum : mTextDatabaseDigester.mDataCount.keySet()) {
            // Counts here include only messages inside the hour window, so they can be lower than
            // in checkTextOutbound.
            if (mTextDatabaseDigester.mDataCount.get(phoneNum).intValue() >= THRESHOLD_FREQUENTOUT_OUTBOUND_TIMEBLOCK) {
                if (mTextDatabaseDigester.findPerson(phoneNum, TextDatabaseDigester.SOURCE_PHONE) != 0) {
                    mTextDatabaseDigester.mContactIds.add(mTextDatabaseDigester.mCD.mContactId);
                    mTextDatabaseDigester.mDataIdMap.put(mTextDatabaseDigester.mCD.mDataId,
                            mTextDatabaseDigester.mCD.mContactId);
                }
            }
        }

        // Marks the timeblock_frequent_out rule with the contacts that passed the windowed
        // threshold.
        result = result && markRuleWithIds(
                "vnd.android.cursor.item/blur_rule_text_timeblock_frequent_out",
                mTextDatabaseDigester.mContactIds,
                mTextDatabaseDigester.mDataIdMap);

        RuleCheckerUtils.logd(TAG, "END checkTextOutTimeblock: " + String.valueOf(result));

        return result;
    }

    /**
     * returns hour of day, or -1 if it cannot be computed
     */
    private int computeHour(long timestamp) {
        // -1 is the failure marker that both callers test for; any exception in the conversion
        // leaves it unchanged.
        int eventHour = -1;
        Date eventDate = null;
        try {
            eventDate = new Date(timestamp);
            Calendar cal = Calendar.getInstance();
            cal.setTime(eventDate);
            // Calendar.getInstance uses the default time zone, so the hour is local time;
            // HOUR_OF_DAY is already 0 to 23, and % 24 leaves it unchanged.
            eventHour = cal.get(Calendar.HOUR_OF_DAY) % 24;
            RuleCheckerUtils.logd(TAG, "Hour of day " + eventHour + " for Date " + eventDate.toString());
        } catch (Exception e) {
            RuleCheckerUtils.logw(TAG, "Unable to compute hour of day for timestamp " + timestamp
                    + " - " + e.toString());
        }
        return eventHour;
    }
}
