/*
 * Runs each job of the app end to end. Each test fills the providers, then starts the job the way
 * the system would, by a broadcast the app listens for or by a service action. It drains the
 * started services through Host.runStartedServices and reads the results back from the
 * Suggestions, DataCollector or smart-dial tables. The first test covers the scheduler
 * registration handshake and the interval each check asks for. The rest take the starred, e-mail,
 * phone, text, calendar, groups, cache, clean-up and smart-dial jobs one at a time, each on
 * providers registered fresh in setUp.
 */
package com.motorola.blur.suggestions.rulechecker;

import static com.motorola.blur.suggestions.rulechecker.Host.DAY;
import static com.motorola.blur.suggestions.rulechecker.Host.HOUR;
import static com.motorola.blur.suggestions.rulechecker.Host.MINUTE;
import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/** One test a job, each started as the system starts it and read back from the providers. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    private static final String ACTION = "com.motorola.blur.suggestions.intent.action.";

    @Before
    public void setUp() {
        Host.installStandIns();
    }

    /** Every receiver has its service register its check action with the scheduler. */
    @Test
    public void schedulerStartedRegistersEveryCheck() throws Exception {
        // Sent directly rather than through Host.broadcast; runStartedServices idles the main
        // looper, so the broadcast is still delivered.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ACTION + "ACTION_SCHEDULER_STARTED"));
        final Map<String, Integer> registered = new TreeMap<String, Integer>();
        // Every intent no app service takes has to be a registration, or the assertion below
        // fails.
        for (Intent intent : Host.runStartedServices()) {
            assertEquals(ACTION + "ACTION_REGISTER_SERVICE", intent.getAction());
            registered.put(intent.getStringExtra("com.motorola.blur.suggestions.intent.extra.SERVICE_ACTION"),
                    intent.getIntExtra("com.motorola.blur.suggestions.intent.extra.SERVICE_INTERVAL_SECONDS", -1));
        }
        // The collector's jobs register under their own action prefix.
        final String collector = "com.motorola.blur.datacollector.service.intent.action.";
        final Map<String, Integer> expected = new TreeMap<String, Integer>();
        expected.put(ACTION + "ACTION_RULE_CHECK_STARRED", 900);
        expected.put(ACTION + "ACTION_RULE_CHECK_EMAIL", 900);
        expected.put(ACTION + "ACTION_RULE_CHECK_PHONE", 900);
        expected.put(ACTION + "ACTION_RULE_CHECK_TEXT", 900);
        expected.put(ACTION + "ACTION_RULE_CHECK_CONTACTS_CALENDAR", 1800);
        expected.put(ACTION + "ACTION_RULE_CHECK_GROUPS", 900);
        expected.put(ACTION + "ACTION_RULE_CHECK_CACHE_UPDATE", 0);
        // Intervals are in seconds: 3600 is one hour and 7200 is two.
        expected.put(collector + "ACTION_RULE_CHECK_DATA_CLEAN", 3600);
        expected.put(collector + "ACTION_RULE_UPDATE_SMARTDIAL_DB", 7200);
        // Both sides are TreeMaps, so equality ignores order; a missing or extra action, or a
        // wrong interval, fails the test.
        assertEquals(expected, registered);
    }

    /** Visible starred contacts are marked; hidden or unstarred ones are not. */
    @Test
    public void starredContactsMarked() throws Exception {
        // Contact 1 is starred and visible, contact 2 starred but not in a visible group, and
        // contact 3 visible but unstarred.
        Host.contact(1, 1, 1);
        Host.contact(2, 1, 0);
        Host.contact(3, 0, 1);
        Host.start(ACTION + "ACTION_RULE_CHECK_STARRED");
        Host.runStartedServices();
        assertEquals(Arrays.asList(1L), Host.marked("blur_rule_starred", false));
    }

    /** Outbound e-mail counts from the data collector, on an e-mail broadcast. */
    @Test
    public void emailRulesFromCollectorCounts() throws Exception {
        // Contact 5's sends carry the current hour, while contact 6's are twelve hours away from
        // it.
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Six outbound rows for contact 5, then three outbound for contact 6 and three inbound
        // (data1 0) for contact 7.
        for (int i = 0; i < 6; i++) {
            Host.collected(5, 50, 1, hour);
        }
        for (int i = 0; i < 3; i++) {
            Host.collected(6, 60, 1, (hour + 12) % 24);
            Host.collected(7, 70, 0, hour);
        }
        Host.broadcast(PhoenixCompliantHelper.EMAIL_INTENTS_INBOX_CHANGED_ACTION);
        Host.runStartedServices();
        // The tiers fit counts of at least 3, 6 and 7 outbound sends: contact 5 has six and
        // contact 6 three; contact 7's inbound rows reach none.
        assertEquals(Arrays.asList(5L, 6L), Host.marked("blur_rule_email_frequent_03", false));
        assertEquals(Arrays.asList(5L), Host.marked("blur_rule_email_frequent_06", false));
        assertEquals(Arrays.asList(), Host.marked("blur_rule_email_frequent_07", false));
        // This rule is read by data row, so 50 and 60 come back instead of contact ids.
        assertEquals(Arrays.asList(50L, 60L), Host.marked("blur_rule_email_frequent_out", true));
        assertEquals(Arrays.asList(5L), Host.marked("blur_rule_email_frequent_out_high", false));
        // Only contact 5 sent mail at the current hour.
        assertEquals(Arrays.asList(5L), Host.marked("blur_rule_email_timeblock_frequent_out", false));
    }

    /** The call log's rules, on a new call log entry. */
    @Test
    public void phoneRulesFromCallLog() throws Exception {
        Host.contact(1, 0, 1);
        Host.data(11, 1, "555-0101");
        Host.contact(2, 0, 1);
        Host.data(21, 2, "555-0202");
        final long now = System.currentTimeMillis();
        // An incoming call half an hour ago, which feeds recent_in.
        Host.call("5550101", CallLog.Calls.INCOMING_TYPE, now - 30 * MINUTE);
        // Contact 1 ends with four incoming calls (one recent, three daily) and six outgoing ones.
        for (int day = 1; day <= 3; day++) {
            Host.call("5550101", CallLog.Calls.INCOMING_TYPE, now - day * DAY);
        }
        for (int day = 1; day <= 6; day++) {
            Host.call("5550101", CallLog.Calls.OUTGOING_TYPE, now - day * DAY);
        }
        // Contact 2 has two outgoing calls, one of them a hundred days back. It is expected only
        // under tier 01, while contact 1, with ten calls, also reaches 02 and 10.
        Host.call("5550202", CallLog.Calls.OUTGOING_TYPE, now - 100 * DAY);
        Host.call("5550202", CallLog.Calls.OUTGOING_TYPE, now - DAY);
        Host.broadcast("com.android.phone.intent.action.CALLS_ADD_ENTRY");
        Host.runStartedServices();
        assertEquals(Arrays.asList(1L, 2L), Host.marked("blur_rule_phone_frequent_01", false));
        assertEquals(Arrays.asList(1L), Host.marked("blur_rule_phone_frequent_02", false));
        assertEquals(Arrays.asList(1L), Host.marked("blur_rule_phone_frequent_10", false));
        for (String rule : new String[] { "frequent_in", "frequent_out", "frequent_out_high",
                "timeblock_frequent_out", "recent_in", "mutual" }) {
            assertEquals(rule, Arrays.asList(1L), Host.marked("blur_rule_phone_" + rule, false));
        }
        // mutual is also written for data row 11, the number that has both incoming and outgoing
        // calls.
        assertEquals(Arrays.asList(11L), Host.marked("blur_rule_phone_mutual", true));
    }

    /** SMS and MMS rules, on an inserted SMS. */
    @Test
    public void textRulesFromSmsAndMms() throws Exception {
        Host.contact(3, 0, 1);
        Host.data(31, 3, "555-0303");
        final long now = System.currentTimeMillis();
        // Four incoming SMS, one a day.
        for (int day = 1; day <= 4; day++) {
            Host.insert(Telephony.Sms.CONTENT_URI, "address", "5550303", "date", now - day * DAY, "type", 1);
        }
        for (int day = 1; day <= 2; day++) {
            // Two sent SMS, at 12 and 24 hours back; only the 24-hour one falls at the current
            // hour.
            Host.insert(Telephony.Sms.CONTENT_URI, "address", "5550303", "date", now - day * 12 * HOUR, "type", 2);
        }
        // Canonical address 7 is 5550303, and thread 70 lists recipients 7 and 8, so an MMS in
        // that thread ties back to contact 3.
        Host.insert(Telephony.MmsSms.CONTENT_URI.buildUpon().appendPath("canonical-address").build(),
                "_id", 7, "address", "5550303");
        Host.insert(Telephony.Threads.CONTENT_URI, "_id", 70, "recipient_ids", "7 8");
        // An MMS date is in seconds; with one sent SMS at this hour, it completes the time block.
        Host.insert(Telephony.Mms.CONTENT_URI, "thread_id", 70, "date", (now - DAY) / 1000, "msg_box", 2);
        Host.broadcast(PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION);
        Host.runStartedServices();
        // Seven messages in all (four SMS in, two SMS out and one sent MMS), so tier 07 is
        // expected and 08 is not.
        assertEquals(Arrays.asList(3L), Host.marked("blur_rule_text_frequent_07", false));
        assertEquals(Arrays.asList(), Host.marked("blur_rule_text_frequent_08", false));
        for (String rule : new String[] { "frequent_in", "frequent_out", "timeblock_frequent_out" }) {
            // These rules are read by data row, so data row 31 is expected.
            assertEquals(rule, Arrays.asList(31L), Host.marked("blur_rule_text_" + rule, true));
        }
        assertEquals(Arrays.asList(), Host.marked("blur_rule_text_frequent_out_high", false));
    }

    /** Contacts of the attendees of the next 24 hours' events, and their e-mail rows. */
    @Test
    public void upcomingCalendarAttendeesMarked() throws Exception {
        Host.contact(4, 0, 1);
        Host.data(41, 4, "a@x.com");
        Host.contact(5, 0, 1);
        Host.data(51, 5, "b@x.com");
        final long now = System.currentTimeMillis();
        Host.instance(100, now + HOUR);
        Host.attendee(100, "a@x.com");
        Host.attendee(100, "nobody@x.com");
        // Event 101 starts two days out, beyond the next 24 hours, so contact 5 stays unmarked.
        Host.instance(101, now + 2 * DAY);
        Host.attendee(101, "b@x.com");
        Host.start(ACTION + "ACTION_RULE_CHECK_CONTACTS_CALENDAR");
        Host.runStartedServices();
        final String rule = "blur_rule_contact_calendar_subrule_upcoming";
        assertEquals(Arrays.asList(4L), Host.marked(rule, false));
        assertEquals(Arrays.asList(41L), Host.marked(rule, true));
    }

    /** The groups sub-rules on a calendar broadcast, then the cached groups. */
    @Test
    public void groupsSubRulesAndUpdate() throws Exception {
        // Contact 4 is starred and visible.
        Host.contact(4, 1, 1);
        Host.data(41, 4, "a@x.com");
        final long now = System.currentTimeMillis();
        // The organizer differs from the account name only by letter case.
        Host.event(200, "me@x.com", "ME@x.com");
        Host.instance(200, now + 30 * MINUTE);
        Host.attendee(200, "a@x.com");
        Host.attendee(200, "c@x.com");
        // Event 201 starts two days out, is organized by someone else and has four attendees, none
        // of them contacts.
        Host.event(201, "me@x.com", "other@x.com");
        Host.instance(201, now + 2 * DAY);
        for (String address : new String[] { "c@x.com", "d@x.com", "e@x.com", "f@x.com" }) {
            Host.attendee(201, address);
        }
        // Event 202 starts in an hour, is organized by the account itself and has contact 4
        // attending.
        Host.event(202, "me@x.com", "me@x.com");
        Host.instance(202, now + HOUR);
        Host.attendee(202, "a@x.com");
        Host.broadcast("com.android.providers.calendar.APPWIDGET_UPDATE");
        Host.runStartedServices();
        // Only event 200 is expected under each of sub-rules 01 to 05.
        for (int sub = 1; sub <= 5; sub++) {
            assertEquals(Arrays.asList(200L), Host.longs(Suggestions.GroupScoreboard.CONTENT_URI,
                    "group_id", "rule_mimetype=?", "vnd.android.cursor.item/blur_rule_calendar_subrule_0" + sub));
        }
        // The groups cache is refreshed in the same run and holds a single row, for group 200.
        assertEquals(Arrays.asList(200L), Host.longs(Suggestions.Groups.CONTENT_UPDATE_URI, "group_id", null));
        // That single row's score is 5.
        assertEquals(Arrays.asList(5L), Host.longs(Suggestions.Groups.CONTENT_UPDATE_URI, "score", null));
    }

    /** The cache update recomputes the cached suggestions from the scoreboard. */
    @Test
    public void cacheUpdateRecomputesSuggestions() throws Exception {
        // Contact 8 has one text rule, contact 9 has two phone rules, and contact 10 is only
        // starred.
        Host.scored(8, "blur_rule_text_frequent_01");
        Host.scored(9, "blur_rule_phone_frequent_01");
        Host.scored(9, "blur_rule_phone_mutual");
        Host.scored(10, "blur_rule_starred");
        Host.start(ACTION + "ACTION_UPDATE_CACHED_SUGGESTIONS");
        Host.runStartedServices();
        // PhoneText is expected to list contact 9 before 8 and to leave out 10.
        assertEquals(Arrays.asList(9L, 8L), Host.longs(Suggestions.Contacts.PhoneText.CONTENT_URI, "contact_id", null));
    }

    /** Only collector rows of contacts gone from Contacts are deleted. */
    @Test
    public void dataCleanDeletesGoneContacts() throws Exception {
        Host.contact(1, 0, 1);
        Host.contact(2, 0, 1);
        for (long contact = 1; contact <= 3; contact++) {
            Host.collected(contact, contact * 10, 1, 0);
            // Two rows per contact, one outbound and one not.
            Host.collected(contact, contact * 10, 0, 0);
        }
        // This job is started by ACTION_CLEAN_DATA, not by the ACTION_RULE_CHECK_DATA_CLEAN action
        // that is registered with the scheduler.
        Host.start("com.motorola.blur.datacollector.service.intent.action.ACTION_CLEAN_DATA");
        Host.runStartedServices();
        // Contact 3 has no Contacts row, so both its rows go, while the two rows each of contacts
        // 1 and 2 stay.
        assertEquals(Arrays.asList(1L, 1L, 2L, 2L), Host.longs(DataCollector.Data.CONTENT_URI, "contact_id", null));
    }

    /** Smart-dial scores rewritten from the phone and text suggestions, 500 down. */
    @Test
    public void smartdialScoresRewritten() throws Exception {
        final Uri scores = Uri.parse("content://com.android.contacts/smartdialer/suggestion_score");
        // An earlier score row for contact 99, which is expected to be gone after the rewrite.
        Host.insert(scores, "suggested_contact_id", 99, "suggested_contact_score", 7);
        Host.scored(8, "blur_rule_text_frequent_01");
        Host.scored(9, "blur_rule_phone_frequent_01");
        Host.scored(9, "blur_rule_phone_frequent_02");
        // An update on the contacts update uri refreshes the cached suggestions before the
        // smart-dial job runs.
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Suggestions.Contacts.CONTENT_UPDATE_URI, new ContentValues(), null, null);
        Host.start("com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_UPDATE_SMARTDIAL_DB");
        Host.runStartedServices();
        // Only contacts 9 and 8 are expected, in that order; contact 99's row is gone.
        assertEquals(Arrays.asList(9L, 8L), Host.longs(scores, "suggested_contact_id", null));
        // Scores count down from 500 in list order, so contact 9 gets 500 and contact 8 gets 499.
        assertEquals(Arrays.asList(500L, 499L), Host.longs(scores, "suggested_contact_score", null));
    }
}
