/*
 * Rule checker that tags contacts attending upcoming calendar events. Each check reads the visible
 * calendar instances from now through the next 24 hours, in ascending start order. It queries the
 * attendees of each event and resolves every new attendee e-mail to a contact e-mail data row. It
 * then clears and re-marks the upcoming subrule on both contacts and data.
 * checkUpcomingCalendarContact drives getDurationCalendarContactInfo, which calls the two cursor
 * helpers and fillContactInfoByEmail, and at most 100 attendee rows are handled per run across all
 * events.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.calendar;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A rule checker service that finds the Calendar event instances within the set time frame
 * and marks the contacts (and their e-mail data) of the attendees with the upcoming calendar rule.
 */
public class CalendarRuleCheckerService extends BaseRuleCheckerService {
    protected static final String TAG = CalendarRuleCheckerService.class.getSimpleName();

    public static final String ACTION_RULE_REGISTER_CONTACTS_CALENDAR = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_CONTACTS_CALENDAR";
    public static final String ACTION_RULE_CHECK_CONTACTS_CALENDAR = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_CONTACTS_CALENDAR";

    public static final int POLL_INTERVAL_SEC = (30*60); //30min
    public static final int MIN_CHECK_INTERVAL_SEC = (1*60); //1min

    /**
     * 24*60*60*1000 = 86,400,000 ms, which still fits in int arithmetic before widening.
     */
    static final long SEARCH_RULE_PREDEFINED_DURATION = 24*60*60*1000; // 24hrs (msecs.)
    /**
     * Counted per attendee row visited, including rows with a null or already-seen e-mail.
     */
    static final long SEARCH_RULE_PREDEFINED_ATTEMPT_TIMES = 100; //Max number of attendees looked up.

    public CalendarRuleCheckerService() {
        super(ACTION_RULE_REGISTER_CONTACTS_CALENDAR, ACTION_RULE_CHECK_CONTACTS_CALENDAR, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    @Override
    public boolean checkRule() {
        boolean bRet = true;
        boolean bCalUpcomingRet = true;

        RuleCheckerUtils.logv(TAG, "checkRule contact Calendar");

        // check for upcoming calendar contact subrule
        bCalUpcomingRet = checkUpcomingCalendarContact();
        // bRet starts true, so the result is just the subrule result, which is currently always
        // true.
        if(!bCalUpcomingRet || !bRet) {
            bRet = false;
        }

        return bRet;
    }

    // 1, fetch calendar event instances in the duration
    // 2, fetch attendees and contact to update data/contact rank cache
    private boolean checkUpcomingCalendarContact() {
        boolean isSuccess = true;
        RuleCheckerUtils.logi(TAG, "BEGIN checkUpcomingCalendarContact");

        HashSet<Long> contactIds = new HashSet<Long>();

        long now = System.currentTimeMillis();
        long endOfDay = now + SEARCH_RULE_PREDEFINED_DURATION;
        ConcurrentHashMap<Long, Long> mContactDataCache = getDurationCalendarContactInfo(now, endOfDay, SEARCH_RULE_PREDEFINED_ATTEMPT_TIMES);
        // Collects the contact ids from the map values into a set, so two e-mail rows of one
        // contact yield a single id.
        Iterator<Map.Entry<Long, Long>> iter = mContactDataCache.entrySet().iterator();
        while(iter.hasNext()){
            Map.Entry<Long, Long> entry =  iter.next();
            Long contactid = entry.getValue();
            contactIds.add(contactid);
        }
        // Clearing before marking makes each run rewrite the subrule from the current 24-hour
        // window.
        clearContactsRule("vnd.android.cursor.item/blur_rule_contact_calendar_subrule_upcoming", null, null);
        markContactsRule("vnd.android.cursor.item/blur_rule_contact_calendar_subrule_upcoming", contactIds);

        clearDataRule("vnd.android.cursor.item/blur_rule_contact_calendar_subrule_upcoming", null, null);
        // Data rows are marked from the same map, keyed by data id, with the contact id as value.
        markDataRule("vnd.android.cursor.item/blur_rule_contact_calendar_subrule_upcoming", mContactDataCache);

        RuleCheckerUtils.logi(TAG, "END checkUpcomingCalendarContact: "+String.valueOf(isSuccess));

        return isSuccess;
    }

    /**
     * Walks events in cursor order and stops when the attendee counter reaches attemptlmt. For
     * example, with a limit of 100, an event with 60 attendees followed by one with 50 yields all
     * 60 and then the first 40.
     */
    private ConcurrentHashMap<Long, Long> getDurationCalendarContactInfo(long startTime, long endTime, long attemptlmt) {
        Cursor event_cursor = null;
        Cursor attendee_cursor = null;
        long  numOfAttmpts = 0;

        ConcurrentHashMap<Long, Long> mContactDataCache = new ConcurrentHashMap<Long, Long>();
        HashSet<String> mAttendeeCache = new HashSet<String>();
        mContactDataCache.clear();
        mAttendeeCache.clear();

        event_cursor = getDurationInstancesCursor(startTime, endTime, false);

        // An empty or failed instances query skips the loop, so an empty map is returned.
        if (event_cursor != null && event_cursor.moveToFirst()) {
            int event_count = event_cursor.getCount();

            for (int event_point = 0; numOfAttmpts < attemptlmt && event_point < event_count; ++event_point) {
                event_cursor.moveToPosition(event_point);

                // The event id is read with getInt, so it is narrowed to int before the where
                // clause is built.
                attendee_cursor = getAttendeeCalendarCursorByEventId(event_cursor.getInt(event_cursor.getColumnIndex(PhoenixCompliantHelper.CALENDAR_INSTANCES_EVENT_ID)));
                if (attendee_cursor != null && attendee_cursor.moveToFirst()) {
                    int attendee_count = attendee_cursor.getCount();
                    for (int attendee_point = 0; numOfAttmpts < attemptlmt && attendee_point < attendee_count; ++attendee_point, ++numOfAttmpts) {
                        attendee_cursor.moveToPosition(attendee_point);
                        String cur_email_addr = attendee_cursor.getString(attendee_cursor.getColumnIndex(PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_EMAIL));
                        fillContactInfoByEmail(cur_email_addr, mAttendeeCache, mContactDataCache);
                    }
                }

                // Each event's attendee cursor is closed before the next event's cursor replaces
                // it.
                if (attendee_cursor != null) {
                    attendee_cursor.close();
                }
            }
        }

        if (event_cursor != null) {
            event_cursor.close();
        }

        return mContactDataCache;
    }

    /**
     * Get Calendar instance cursor from particular duration.
     */
    private Cursor getDurationInstancesCursor(long startOfDay, long endOfDay, boolean bDescentOrder) {
        Cursor ret = null;


        String selection = "VISIBLE=1";
        // The instances URI takes start and end millis as path segments, e.g. ".../1000/86401000".
        // Locale.US keeps the digits ASCII.
        final Uri uri = Uri.withAppendedPath(PhoenixCompliantHelper.CALENDAR_INSTANCES_CONTENT_URI, String.format(Locale.US, "%d/%d", startOfDay, endOfDay));

        // The only caller passes false, so ascending order is used.
        if (bDescentOrder) {
            ret = getContentResolver().query(uri, null, selection, null, "startDay DESC, allDay ASC, begin DESC");
        } else {
            ret = getContentResolver().query(uri, null, selection, null, "startDay ASC, allDay DESC, begin ASC");
        }

        return ret;
    }

    private Cursor getAttendeeCalendarCursorByEventId(int event_id) {
        Cursor ret = null;
        Uri uri = PhoenixCompliantHelper.CALENDAR_ATTENDEES_CONTENT_URI;
        final String ATTENDEES_WHERE = PhoenixCompliantHelper.CALENDAR_ATTENDEES_EVENT_ID + "=%d";
        String where = String.format(Locale.US, ATTENDEES_WHERE, event_id);
        ret = getContentResolver().query(uri, null, where, null, null);
        return ret;
    }

    /**
     * Looks up the e-mail data of an attendee address not seen before and caches its data id and contact id.
     */
    private boolean fillContactInfoByEmail(String mail_addr, HashSet<String> mAttendeeCache, ConcurrentHashMap<Long, Long> mContactDataCache) {
        boolean bRet = false;

        // The address is cached before the lookup, so a repeat address, even one with no matching
        // contact, is never queried twice; bRet is true for any new address.
        if (mail_addr != null) {
            if (!mAttendeeCache.contains(mail_addr)) {
                mAttendeeCache.add(mail_addr);
                bRet = true;

                String[] mContactInfoSelectionArgs = {mail_addr};
                // Matches e-mail data rows whose address equals mail_addr exactly; only the first
                // matching row is used.
                Cursor c = getContentResolver().query(
                        ContactsContract.Data.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Email.DATA + "=? AND "
                        + ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'",
                        mContactInfoSelectionArgs, null);
                if (c != null) {
                    Long data_id;
                    Long contact_id;

                    if (c.moveToFirst()) {
                        data_id = c.getLong(c.getColumnIndex(ContactsContract.Data._ID));
                        contact_id = c.getLong(c.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                        // putIfAbsent keeps the first contact id stored for a data id.
                        mContactDataCache.putIfAbsent(data_id, contact_id);
                    }
                    c.close();
                }
            }
        }
        return bRet;
    }

}
