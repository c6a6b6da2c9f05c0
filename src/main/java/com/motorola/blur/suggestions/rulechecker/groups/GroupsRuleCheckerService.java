package com.motorola.blur.suggestions.rulechecker.groups;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.HashSet;
import java.util.Locale;

/**
 * Checks calendar events from a short window ahead of and behind now against five sub-rules. It
 * then rewrites the per-rule event id lists that the Groups suggestions are computed from.
 */
public class GroupsRuleCheckerService extends BaseRuleCheckerService {

    protected static final String TAG = GroupsRuleCheckerService.class.getSimpleName();

    /* Constants for Intent Action name */
    public static final String ACTION_RULE_REGISTER_GROUPS = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_GROUPS";
    public static final String ACTION_RULE_CHECK_GROUPS = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_GROUPS";

    /* Constants for rule checking intervals */
    public static final int POLL_INTERVAL_SEC = 15 * 60;
    /**
     * Both values are in seconds and are passed straight to the base class: 900 s between polls
     * and at least 600 s between checks.
     */
    public static final int MIN_CHECK_INTERVAL_SEC = 10 * 60;

    private static final String[] SMART_CONTACTS_PROJECTION = new String[] {
            "contact_id"
    };
    private static final int SMART_CONTACTS_INDEX_ID = 0;

    private static final String[] CONTACTS_DATA_PROJECTION = new String[] {
            "contact_id",
            "starred"
    };
    /**
     * Each index must match its column's position in the projection above it. Reordering a
     * projection without its indices reads the wrong column.
     */
    private static final int CONTACTS_INDEX_ID = 0;
    private static final int CONTACTS_INDEX_STARRED = 1;

    //Where clause using field data1 for email in Contacts.Data table
    private static final String CONTACTS_WHERE = "data1 =?";
    private static final String FAVORITE_CONTACTS_WHERE = "data1 =? AND starred <>0 ";
    //Where clause using field contact_id for SmartContacts DB
    private static final String SMART_CONTACTS_WHERE = "contact_id=?";

    private static final String[] INSTANCES_PROJECTION = new String[] {
        PhoenixCompliantHelper.CALENDAR_INSTANCES_ALL_DAY,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_BEGIN,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_END,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_CALENDAR_COLOR,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_TITLE,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_RRULE,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_HAS_ALARM,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_EVENT_LOCATION,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_CALENDAR_ID,
        PhoenixCompliantHelper.CALENDAR_INSTANCES_EVENT_ID
    };
    /**
     * Only INSTANCES_INDEX_EVENT_ID is read in this class. The other columns are fetched but not
     * used here.
     */
    private static final int INSTANCES_INDEX_ALL_DAY = 0;
    private static final int INSTANCES_INDEX_BEGIN = 1;
    private static final int INSTANCES_INDEX_END = 2;
    private static final int INSTANCES_INDEX_COLOR = 3;
    private static final int INSTANCES_INDEX_TITLE = 4;
    private static final int INSTANCES_INDEX_RRULE = 5;
    private static final int INSTANCES_INDEX_HAS_ALARM = 6;
    private static final int INSTANCES_INDEX_EVENT_LOCATION = 7;
    private static final int INSTANCES_INDEX_CALENDAR_ID = 8;
    private static final int INSTANCES_INDEX_EVENT_ID = 9;
    
    private static final String[] ATTENDEES_PROJECTION = new String[] {
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ID,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_NAME,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_EMAIL,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_RELATIONSHIP,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_STATUS,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_TYPE,
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_EVENT_ID
    };
    private static final int ATTENDEES_INDEX_ID = 0;
    private static final int ATTENDEES_INDEX_NAME = 1;
    private static final int ATTENDEES_INDEX_EMAIL = 2;
    private static final int ATTENDEES_INDEX_RELATIONSHIP = 3;
    private static final int ATTENDEES_INDEX_STATUS = 4;
    private static final int ATTENDEES_INDEX_TYPE = 5;
    private static final int ATTENDEES_INDEX_EVENT_ID = 6;

    private static final String[] EVENTS_PROJECTION = new String[] {
        PhoenixCompliantHelper.CALENDAR_EVENTS_ACCOUNT_NAME,
        PhoenixCompliantHelper.CALENDAR_EVENTS_ORGANIZER
    };
    private static final int EVENTS_INDEX_ACCOUNT_NAME = 0;
    private static final int EVENTS_INDEX_ORGANIZER = 1;

    private static final String ATTENDEES_SORT_ORDER =
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_NAME + " ASC, " + 
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_EMAIL + " ASC";

    //Where clause using field _ID in Calendars.Events table
    private static final String EVENTS_WHERE = PhoenixCompliantHelper.CALENDAR_EVENTS_ID + "=?";
    // Where clause using field event_id in Calendars.Attendees table
    private static final String ATTENDEES_WHERE = PhoenixCompliantHelper.CALENDAR_ATTENDEES_EVENT_ID + "=?";

    private static final String ATTENDEES_ORGANIZER_WHERE =
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_EVENT_ID + "=? AND " +
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_ATTENDEE_RELATIONSHIP + "=" +
        PhoenixCompliantHelper.CALENDAR_ATTENDEES_RELATIONSHIP_ORGANIZER;

    /**
     * This value also serves as the attendee ceiling in checkFewAttendeesRuleByEventId. Changing
     * it moves both the number of future events and the "few attendees" limit.
     */
    private static final int SEARCH_FUTURE_LIMITATION_NUMBER = 3; // 3
    /**
     * The (long) cast on the first factor makes the whole product long: 3 weeks is 1,814,400,000
     * ms.
     */
    private static final long SEARCH_FUTURE_BOUND_DURATION = (long)3*7*24*60*60*1000; // 3 weeks
    private static final int SEARCH_PAST_LIMITATION_NUMBER = 2; // 2
    /**
     * 1 week is 604,800,000 ms.
     */
    private static final long SEARCH_PAST_BOUND_DURATION = (long)7*24*60*60*1000; // 1 week
    /**
     * 2 hours is 7,200,000 ms.
     */
    private static final long SEARCH_2_HOURS_DURATION = (long)2*60*60*1000; // 2 hours

    /**
    * Initializes run specs for the service
    */
    public GroupsRuleCheckerService() {
        super(ACTION_RULE_REGISTER_GROUPS, ACTION_RULE_CHECK_GROUPS, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    /**
    * This should contain the logic for checking rules
    *
    * @return true if rule checking was a success, false otherwise.
    */
    @Override
    public boolean checkRule() {
        // Nothing below sets this to false, so checkRule always reports success. A failed query
        // only leaves the matching rule set emptier.
        boolean isSuccess = true;
        RuleCheckerUtils.logv(TAG, "checkRule GROUPS");

        //Possible rules are:
        //    1) Next 2 hours -> Go Up
        //    2) Organizer -> Go Up
        //    3) Few Attendees (less than four) -> Go Up
        //    4) An attendee is in your contacts -> Go Up
        //    5) Favored/Prioritized attendee (there is a prioritized person) or smart contact -> Go Up

        //Containers for possible rules prepared
        //They are not thread safe since they are not modified in two threads concurrently.
        HashSet<Long> calendarEventIdsSubRule1 = new HashSet<Long>();
        // These are sets because the queries return calendar instances, not events. Two instances
        // of one recurring event add its id only once.
        HashSet<Long> calendarEventIdsSubRule2 = new HashSet<Long>();
        HashSet<Long> calendarEventIdsSubRule3 = new HashSet<Long>();
        HashSet<Long> calendarEventIdsSubRule4 = new HashSet<Long>();
        HashSet<Long> calendarEventIdsSubRule5 = new HashSet<Long>();

        // At most three instances starting in the next three weeks, earliest first.
        Cursor futureCandidateCursor = getFutureCandidateCalendarEventCursor(getContentResolver(), SEARCH_FUTURE_LIMITATION_NUMBER); //Looking for coming events
        if(futureCandidateCursor != null) {
            if(futureCandidateCursor.moveToFirst()) {
                //Start with coming events
                do {
                    //Get Calendar Event ID
                    int calendarEvent_id = futureCandidateCursor.getInt(INSTANCES_INDEX_EVENT_ID);

                    //Check for single or None Attendee Calendar Event
                    if(checkSingleOrNoneAttendeeByEventId(getContentResolver(), calendarEvent_id)) {
                        // Single or None Attendees Calendar Event will be ignored
                        RuleCheckerUtils.logd(TAG, "It's single-or-none-attendee Event so ignore it, Event=" + calendarEvent_id);
                        // Inside a do/while, continue jumps to the moveToNext() test, so a skipped
                        // row still advances the cursor.
                        continue;
                    }

                    //Check rules for upcoming event
                    //Rule1: Next 2 Hours
                    if(checkNext2HoursRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        // Event ids are read with getInt and widened to long only for the sets.
                        calendarEventIdsSubRule1.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Next 2 hours] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule2: Organizer
                    if(checkOrganizerRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule2.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Organizer] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule3: Few Attendees
                    if(checkFewAttendeesRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule3.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Few attendees] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule4: Friend as an Attendee
                    if(checkAttendeeIsFriendRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule4.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Friend is confirmed attendee] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule5: Favorite/Prioritized Contact as an Attendee or Smart Contact
                    if(checkAttendeeIsSmartContactRuleByEventId(getContentResolver(), calendarEvent_id)
                            || checkAttendeeIsFavoriteContactRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule5.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Attendee is a smart/Fav contact] Rule Checker for Event=" + calendarEvent_id);
                    }

                } while (futureCandidateCursor.moveToNext());
            } // end of moveToFirst
            futureCandidateCursor.close();
        }

        // The window is the past week sorted descending with LIMIT 2: the two most recent
        // instances of that week.
        Cursor pastCandidateCursor = getPastCandidateCalendarEventCursor(getContentResolver(), SEARCH_PAST_LIMITATION_NUMBER); //Looking for past events
        if(pastCandidateCursor != null) {
            if(pastCandidateCursor.moveToFirst()) {
                do {
                    int calendarEvent_id = pastCandidateCursor.getInt(INSTANCES_INDEX_EVENT_ID);
                    // Past events are checked against every rule except Next 2 hours. Sub-rule 1
                    // therefore only ever holds events from the future window.
                    if(checkSingleOrNoneAttendeeByEventId(getContentResolver(), calendarEvent_id)) {
                        // Single or None Attendees Calendar Event will be ignored
                        RuleCheckerUtils.logd(TAG, "It's single-or-none-attendee Event so ignore it, Event=" + calendarEvent_id);
                        continue;
                    }

                    //Check some rules for past event
                    //Rule2: Organizer
                    if(checkOrganizerRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule2.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Organizer] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule3: Few Attendees
                    if(checkFewAttendeesRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule3.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Few attendees] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule4: Friend as an Attendee
                    if(checkAttendeeIsFriendRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule4.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Friend is confirmed attendee] Rule Checker for Event=" + calendarEvent_id);
                    }
                    //Rule5: Favorite/Prioritized Contact as an Attendee or Smart Contact
                    if(checkAttendeeIsSmartContactRuleByEventId(getContentResolver(), calendarEvent_id)
                            || checkAttendeeIsFavoriteContactRuleByEventId(getContentResolver(), calendarEvent_id)) {
                        calendarEventIdsSubRule5.add( (long) calendarEvent_id);
                        RuleCheckerUtils.logd(TAG, "Pass [Attendee is a smart/Fav contact] Rule Checker for Event=" + calendarEvent_id);
                    }

                } while (pastCandidateCursor.moveToNext());
            } // end of moveToFirst
            pastCandidateCursor.close();
        }

        //Clear all calendar sub rules before set again
        clearGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_01", null, null);
        // All five lists are cleared before any is marked. An event that passes no rule in this
        // run therefore drops out of every list, including lists left empty this time.
        clearGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_02", null, null);
        clearGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_03", null, null);
        clearGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_04", null, null);
        clearGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_05", null, null);

        markGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_01", calendarEventIdsSubRule1);
        markGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_02", calendarEventIdsSubRule2);
        markGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_03", calendarEventIdsSubRule3);
        markGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_04", calendarEventIdsSubRule4);
        markGroupsRule("vnd.android.cursor.item/blur_rule_calendar_subrule_05", calendarEventIdsSubRule5);

        return isSuccess;
    }

    /**
    * Update CACHED_GROUPS_SUGGESIONS immediately after new rule data has been committed.
    *
    * @param context The Context used to commit rule data.
    */
    @Override
    public void onRuleDataCommit(Context context) {
        RuleCheckerUtils.logv(TAG, "onRuleDataCommit updating Suggested Groups CACHED_GROUPS_SUGGESIONS");
        // The returned count is only logged; no failure is reported from here.
        int numUpdates = updateGroupsSuggestions();
        RuleCheckerUtils.logv(TAG, "CACHED_GROUPS_SUGGESIONS " + String.valueOf(numUpdates));
    }

    /**
    * Update suggested groups
    *
    * @return Number of updated rows.
    */
    private int updateGroupsSuggestions() {
        Uri CALC_URI = Suggestions.Groups.CONTENT_UPDATE_URI;
        // The update carries empty values and no selection, so the request is told apart only by
        // its URI.
        return getContentResolver().update(CALC_URI, new ContentValues(),
                null, null);
    }

    /**
     * Looks up for next <limitation_number> Calendar Events of the next three weeks
     *
     * @param resolver the ContentResolver used to query the event.
     * @return a Cursor pointing to next <limitation_number> calendar events in the next <SEARCH_FUTURE_BOUND_DURATION>. Return null if
     * the query fails.
     */
    private Cursor getFutureCandidateCalendarEventCursor(ContentResolver resolver, int limitation_number) {
        long now = System.currentTimeMillis();
        RuleCheckerUtils.logd(TAG, "Looking for next " + limitation_number + " events in Calendar");
        // The window runs from now to now + 3 weeks. The current time is read once so both ends
        // use the same instant.
        return getDurationCalendarEventCursor(resolver, now, now + SEARCH_FUTURE_BOUND_DURATION, limitation_number, false);
    }

    /**
     * Looks up for past <limitation_number> Calendar Events
     *
     * @param resolver the ContentResolver used to query the event.
     * @return a Cursor pointing to calendar events in the past <SEARCH_PAST_BOUND_DURATION>. Return null if
     * the query fails.
     */
    private Cursor getPastCandidateCalendarEventCursor(ContentResolver resolver, int limitation_number) {
        long now = System.currentTimeMillis();
        RuleCheckerUtils.logd(TAG, "Looking for past " + limitation_number + " events in Calendar");
        // The window runs from now − 1 week to now and overlaps the future window only at the
        // instant now.
        return getDurationCalendarEventCursor(resolver, now-SEARCH_PAST_BOUND_DURATION, now, limitation_number, true);
    }

    /**
     * Returns Calendar Events cursor within in a duration, from <start> to <end>.
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @param start Long Date start
     * @param end Long Date end
     * @param limiation_number maximum number of events returned
     * @param bDescentOrder true for the latest events first
     * @return The Cursor pointing to the list of event returned by the query,
     *         or <code>null</code> if the query fails.
     */
    private Cursor getDurationCalendarEventCursor(ContentResolver resolver, long start, long end, int limiation_number, boolean bDescentOrder) {
        // Only instances from visible calendars are returned.
        final  String Where =
            PhoenixCompliantHelper.CALENDAR_CALENDARS_VISIBLE + "=1";
        // Within a start day, all-day instances come before timed ones, then by begin time;
        // descending, the order is reversed.
        final String EVENT_SORT_ORDER = bDescentOrder ? "startDay DESC, allDay ASC, begin DESC"
                : "startDay ASC, allDay DESC, begin ASC";

        // The instances URI carries the window in the path as "start/end" in epoch milliseconds,
        // for example ".../1700000000000/1701814400000".
        Uri uri = Uri.withAppendedPath(PhoenixCompliantHelper.CALENDAR_INSTANCES_CONTENT_URI,
                String.format(Locale.US, "%d/%d", start, end));
        // The LIMIT clause rides on the sort order string, because query() has no separate limit
        // argument. A limit of 3 adds " LIMIT 3" after the sort order.
        return resolver.query(uri, INSTANCES_PROJECTION, Where, null, EVENT_SORT_ORDER + " LIMIT " + limiation_number);
    }

    /**
     * Retrieves the attendees of a Calendar Event
     * 
     * @param resolver the ContentResolver used to query the data
     * @param eventId the associated Calendar Event
     * @return a Cursor points to the list of attendees of given Calendar Event
     */
    private Cursor getAttendeesCursorByEventId(ContentResolver resolver, int eventId) {

        Uri uri = PhoenixCompliantHelper.CALENDAR_ATTENDEES_CONTENT_URI;
        return resolver.query(uri, ATTENDEES_PROJECTION, ATTENDEES_WHERE,
                new String[] { Integer.toString(eventId) }, ATTENDEES_SORT_ORDER);
    }

    /**
     * Retrieves Contacts information by Attendee's e-mail address
     *
     * @param resolver the ContentResolver used to query the data
     * @param emailAddress email address for the input contact person
     * @return a Cursor points to the matching contact data rows
     */
    private Cursor getContactsCursorByEmail(ContentResolver resolver, String emailAddress) {
        // The selection matches any Data row whose data1 equals the address, with no MIME type
        // filter. A match need not be an email row.
        Uri uri = ContactsContract.Data.CONTENT_URI;
        return resolver.query(uri, CONTACTS_DATA_PROJECTION,
                CONTACTS_WHERE, new String[] { emailAddress }, null);
    }

    /**
     * Retrieves Favorite Contacts information by Attendee's e-mail address
     *
     * @param resolver the ContentResolver used to query the data
     * @param emailAddress email address for the input contact person
     * @return a Cursor points to the matching starred contact data rows
     */
    private Cursor getFavoriteContactsCursorByEmail(ContentResolver resolver, String emailAddress) {
        Uri uri = ContactsContract.Data.CONTENT_URI;
        // Only rows of starred contacts match, because "starred <>0" is ANDed with the address
        // match.
        return resolver.query(uri, CONTACTS_DATA_PROJECTION,
                FAVORITE_CONTACTS_WHERE, new String[] { emailAddress }, null);
    }
    /**
     * Retrieves Smart Contacts information by Contact_ID
     *
     * @param resolver the ContentResolver used to query the data
     * @param contactId associated  with input contact person 
     * @return a Cursor points to the smart contact information of the contact
     */
    private Cursor getSmartContactsByContactId(ContentResolver resolver, int contactId) {
        // Any row in the suggestions global data with this contact_id counts as a smart contact.
        Uri uri = Suggestions.Data.Global.CONTENT_URI;
        return resolver.query(uri, SMART_CONTACTS_PROJECTION,
                SMART_CONTACTS_WHERE, new String[] { Integer.toString(contactId) }, null);
    }

    /**
     * Check if there is a Calendar Event within a duration, from <start_time> to <end_time>.
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @param start_time Long Date start
     * @param end_time Long Date end
     * @return TRUE if there is one/more event(s) in the time duration
     *         or <code>false</code> means there is no event found in the time duration.
     */
    private boolean checkExistingCalendarEvent(ContentResolver resolver, long start_time, long end_time){
        // Passing -1 turns off the event id filter, so this form reports whether any visible
        // instance exists in the window.
        return checkExistingCalendarEvent(resolver, start_time, end_time, -1);
    }

    /**
     * Check if there is a Calendar Event within a duration, from <start_time> to <end_time>.
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @param start_time Long Date start
     * @param end_time Long Date end
     * @param eventId Event to look for, ignored if not positive
     * @return TRUE if there is a matching event in the duration
     *         or <code>false</code> means there is no event found in the duration.
     */
    private boolean checkExistingCalendarEvent(ContentResolver resolver, long start_time, long end_time, int eventId){
        boolean result = false;

        StringBuffer where = new StringBuffer();
        where.append(PhoenixCompliantHelper.CALENDAR_CALENDARS_VISIBLE).append("=1");
        // With a positive id, the id is appended as a literal rather than bound as an argument. It
        // is an int, so only digits reach the clause.
        if (eventId > 0) {
            where.append(" AND ").append(PhoenixCompliantHelper.CALENDAR_INSTANCES_EVENT_ID).append("=").append(eventId);
        }
        Uri uri = Uri.withAppendedPath(
                PhoenixCompliantHelper.CALENDAR_INSTANCES_CONTENT_URI, String.format(Locale.US, "%d/%d", start_time, end_time));

        Cursor calendarCursor = resolver.query(uri, new String[] {
                PhoenixCompliantHelper.CALENDAR_INSTANCES_EVENT_ID}, where.toString(), null, null);

        if(calendarCursor != null) {
            // Only the row count matters. One instance of the event inside the window is enough,
            // and the cursor is never moved.
            if(calendarCursor.getCount() > 0) {
                result = true;
            }
            // A null cursor, meaning a failed query, leaves the result false.
            calendarCursor.close();
        }

        return result;
    }

    /**
     * Check Rule 1: Next 2 Hours
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if the event occurs in the next 2 hours
     *         or <code>false</code> otherwise.
     */
    private boolean checkNext2HoursRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Next 2 Hours] Rule By EventId="+eventId);
        // The window is from now to now + 7,200,000 ms, limited to this one event's instances.
        long start_time = System.currentTimeMillis();
        long end_time = start_time + SEARCH_2_HOURS_DURATION;

        return checkExistingCalendarEvent(resolver, start_time, end_time, eventId);
    }

    /**
     * Check Rule 2: Organizer
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if Organizer is same as account holder of Calendar
     *         or <code>false</code> means Organizer is not same as account holder
     */
    private boolean checkOrganizerRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Organzier] Rule By EventId="+eventId);
        boolean result = false;

        Uri uri = PhoenixCompliantHelper.CALENDAR_EVENTS_CONTENT_URI;
        // EVENTS_WHERE binds the event's _id, so at most one row is expected, and only the first
        // row is read.
        Cursor organzierCursor = resolver.query(uri, EVENTS_PROJECTION,
                                      EVENTS_WHERE, new String[] { Integer.toString(eventId) }, null);

        if (organzierCursor != null) {
            if (organzierCursor.moveToFirst()) {
                //Getting Organzier information
                String organzierEmail = organzierCursor.getString(EVENTS_INDEX_ORGANIZER);
                String ownerAccount =  organzierCursor.getString(EVENTS_INDEX_ACCOUNT_NAME);
                // The organizer must equal the event's account name, ignoring case. A null
                // organizer, a null account or a missing row all give false.
                if(organzierEmail != null && (organzierEmail.equalsIgnoreCase(ownerAccount))) {
                    result = true;
                }
                else{
                    result = false;
                }
            }  
            organzierCursor.close();
        }
        return result;
    }

    /**
     * Check Calendar Event should also been reject
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return true if this Calendar Event is a single or none attendee Event 
     */
    private boolean checkSingleOrNoneAttendeeByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Single or None Attendee] Rule By EventId="+eventId);
        boolean result = false;

        Uri uri = PhoenixCompliantHelper.CALENDAR_ATTENDEES_CONTENT_URI;
        // The same attendee query is repeated by each rule check. One event therefore costs
        // several attendee queries per run.
        Cursor mAttendeesCursor = resolver.query(uri, ATTENDEES_PROJECTION, ATTENDEES_WHERE,
                new String[] { Integer.toString(eventId) }, ATTENDEES_SORT_ORDER);
        // If this query fails, the result stays false, so the event is not skipped and still goes
        // through the rules.
        if(mAttendeesCursor != null) {

            // Events with zero or one attendee row are skipped by every rule. Every event that
            // reaches the rules therefore has at least two attendee rows.
            if(mAttendeesCursor.getCount() == 1 || mAttendeesCursor.getCount() == 0) {
                result = true;  // Calendar with one attendee should be reject
            }
            else{
                result = false; // non-single Calendar will be check in Rule
            }
            mAttendeesCursor.close();
        }

        return result;
    }

    /**
     * Check Rule 3: Few Attendees (at most 3)
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if there is NO more than three attendees are involved in this Calendar Event
     */
    private boolean checkFewAttendeesRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Few Attendees] Rule By EventId="+eventId);
        boolean result = false;

        Uri uri = PhoenixCompliantHelper.CALENDAR_ATTENDEES_CONTENT_URI;
        Cursor mAttendeesCursor = resolver.query(uri, ATTENDEES_PROJECTION, ATTENDEES_WHERE,
                new String[] { Integer.toString(eventId) }, ATTENDEES_SORT_ORDER);
        if(mAttendeesCursor != null) {

            // Passes with 3 or fewer attendee rows. Events with 0 or 1 rows are skipped before
            // this check, so in practice it passes with 2 or 3.
            if(mAttendeesCursor.getCount() <= SEARCH_FUTURE_LIMITATION_NUMBER) {
                result = true;
            }
            else{
                result = false;
            }
            mAttendeesCursor.close();
        }

        return result;
    }

    /**
     * Check Rule 4: Friend is confirmed Attendee/Invitee
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if there is one/more attendee(s) are in your contact list
     *         or <code>false</code> means there is no attendee in your contact list
     */
    private boolean checkAttendeeIsFriendRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Friend is confirmed Attendee] Rule By EventId="+eventId);
        boolean result = false;

        Cursor mAttendeesCursor = getAttendeesCursorByEventId(resolver, eventId);
        // A null cursor or an event with no attendee rows gives false.
        if(mAttendeesCursor != null) {
            // Need to check all invited attendees
            if(mAttendeesCursor.moveToFirst()) {
                do{
                    String emailAddress = mAttendeesCursor.getString(ATTENDEES_INDEX_EMAIL);
                    // Attendees without an email cannot be matched to contacts and are passed
                    // over.
                    if(emailAddress != null) {
                        Cursor mContactsCursor = getContactsCursorByEmail(resolver, emailAddress);
                        if(mContactsCursor != null) {
                            if(mContactsCursor.getCount()>0) {
                                result = true;
                            }
                            mContactsCursor.close();
                        }
                        // The first attendee with any matching contact row ends the search.
                        if(result) {
                            //Found one is good enough
                            break;
                        }
                    }
                } while (mAttendeesCursor.moveToNext());
            }
            mAttendeesCursor.close();
        }

        return result;
    }

    /**
     * Check Rule 5a: Favorite/Prioritized Contact is Attendee/Invite
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if there is an attendee(s) is in your contact list and it's marked_as_starred
     *         or <code>false</code> means there is no favorite Attendee in your contact list
     */
    private boolean checkAttendeeIsFavoriteContactRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Attendee is Favorite Contact] Rule By EventId="+eventId);
        boolean result = false;

        Cursor mAttendeesCursor = getAttendeesCursorByEventId(resolver, eventId);
        if(mAttendeesCursor != null) {
            // Need to check all invited attendees
            if(mAttendeesCursor.moveToFirst()) {
                do{
                    String emailAddress = mAttendeesCursor.getString(ATTENDEES_INDEX_EMAIL);
                    if(emailAddress != null) {
                        // Same walk as the friend rule, but it matches only starred contacts.
                        Cursor mContactsCursor = getFavoriteContactsCursorByEmail(resolver, emailAddress);
                        if(mContactsCursor != null) {
                            if(mContactsCursor.getCount()>0) {
                                result = true;
                            }
                            mContactsCursor.close();
                        }
                        if(result) {
                            //Found one is good enough
                            break;
                        }
                    }
                } while (mAttendeesCursor.moveToNext());
            }
            mAttendeesCursor.close();
        }

        return result;
    }

    /**
     * Check Rule 5b: Smart Contact is Attendee/Invite
     *
     * @param resolver A ContentResolver that we can use to access the calendar
     * @return TRUE if there is an attendee(s) is a smart contact
     *         or <code>false</code> means there is no smart Attendee in your contact list
     */
    private boolean checkAttendeeIsSmartContactRuleByEventId(ContentResolver resolver, int eventId) {
        RuleCheckerUtils.logd(TAG, "Checking [Attendee is Smart Contact] Rule By EventId="+eventId);
        boolean result = false;

        // This is a two-level search: attendees, then every contact id whose Data row matches the
        // attendee's address, then the suggestions data for that contact id.
        Cursor mAttendeesCursor = getAttendeesCursorByEventId(resolver, eventId);
        if(mAttendeesCursor != null) {
            // Need to check all invited attendees
            if(mAttendeesCursor.moveToFirst()) {
                do{
                    String emailAddress = mAttendeesCursor.getString(ATTENDEES_INDEX_EMAIL);
                    if(emailAddress != null) {
                        Cursor mContactsCursor = getContactsCursorByEmail(resolver, emailAddress);
                        if(mContactsCursor != null) {
                            // One address may match rows of several contacts, so each contact id
                            // is tried.
                            if(mContactsCursor.moveToFirst()) {
                                do {
                                    int _contactId = mContactsCursor.getInt(CONTACTS_INDEX_ID);
                                    Cursor smartContactsCursor = getSmartContactsByContactId(resolver, _contactId);
                                    if(smartContactsCursor != null) {
                                        if(smartContactsCursor.getCount() > 0) {
                                            result = true;
                                        }
                                        smartContactsCursor.close();
                                    }

                                    // This break leaves only the contact loop. The attendee loop
                                    // keeps running, and once result is true it stays true for the
                                    // rest of the walk.
                                    if(result) {
                                        //Found one is good enough
                                        break;
                                    }
                                } while (mContactsCursor.moveToNext());
                            }
                            mContactsCursor.close();
                        }
                    }
                } while (mAttendeesCursor.moveToNext());
            }
            mAttendeesCursor.close();
        }

        return result;
    }

}
