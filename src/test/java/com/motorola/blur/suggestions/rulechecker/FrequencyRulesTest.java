/*
 * Tests the counting rules shared by the phone, text and e-mail checks. setUp gives contacts 1 to
 * 3 the phone numbers 555-0101 to 555-0103. sent() logs an outgoing call and a sent SMS to the
 * digits-only form, so the checks have to match 5550101 against 555-0101. E-mail activity comes
 * from collector rows instead. One test feeds raw cursors straight to the digesters' counting
 * methods; the others start the check services and read the marks back.
 */
package com.motorola.blur.suggestions.rulechecker;

import static com.motorola.blur.suggestions.rulechecker.Host.DAY;
import static com.motorola.blur.suggestions.rulechecker.Host.HOUR;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Telephony;

import com.motorola.blur.suggestions.rulechecker.contacts.phone.PhoneDatabaseDigester;
import com.motorola.blur.suggestions.rulechecker.contacts.text.TextDatabaseDigester;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

/** The counting rules of the phone, text and e-mail checks. */
@RunWith(RobolectricTestRunner.class)
public class FrequencyRulesTest {
    private static final String ACTION = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_";

    @Before
    public void setUp() {
        Host.installStandIns();
        // Data row ids are contact * 10, so contact 2 owns data row 20 holding 555-0102.
        for (long contact = 1; contact <= 3; contact++) {
            Host.contact(contact, 0, 1);
            Host.data(contact * 10, contact, "555-010" + contact);
        }
    }

    private static void sent(long contact, long date) {
        // An outgoing call and an SMS of type 2 (sent) with the same date.
        Host.call("555010" + contact, CallLog.Calls.OUTGOING_TYPE, date);
        Host.insert(Telephony.Sms.CONTENT_URI, "address", "555010" + contact, "date", date, "type", 2);
    }

    /**
     * All three actions are queued first, then run in start order by one drain.
     */
    private static void checkAll() throws Exception {
        Host.start(ACTION + "PHONE");
        Host.start(ACTION + "TEXT");
        Host.start(ACTION + "EMAIL");
        Host.runStartedServices();
    }

    @Test
    public void countsAboveTenMarkEveryFrequencyRule() throws Exception {
        final long now = System.currentTimeMillis();
        // Twelve days of one call, one SMS and one collected e-mail each, two more than ten.
        for (int day = 1; day <= 12; day++) {
            sent(1, now - day * DAY);
            Host.collected(1, 10, 1, 0);
        }
        checkAll();
        for (String family : new String[] { "phone", "text", "email" }) {
            // Twelve events are expected to reach both the _10 and the _01 tier in every family.
            assertEquals(family, Arrays.asList(1L), Host.marked("blur_rule_" + family + "_frequent_10", false));
            assertEquals(family, Arrays.asList(1L), Host.marked("blur_rule_" + family + "_frequent_01", false));
        }
    }

    @Test
    public void unknownAndPrivateNumbersNotCounted() {
        // The two negative numbers are expected to be skipped as unknown and private callers,
        // leaving only 5550101 as a key.
        for (String number : new String[] { "-1", "-2", "5550101" }) {
            Host.call(number, CallLog.Calls.INCOMING_TYPE, System.currentTimeMillis());
            // This test checks only which addresses become keys, so the SMS date of 1 plays no
            // part in the assertion.
            Host.insert(Telephony.Sms.CONTENT_URI, "address", number, "date", 1, "type", 1);
        }
        final PhoneDatabaseDigester phone = new PhoneDatabaseDigester(RuntimeEnvironment.getApplication());
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                CallLog.Calls.CONTENT_URI, PhoneDatabaseDigester.sCallLogProjection, null, null, null);
        while (c.moveToNext()) {
            // Rows go straight to count, with no service involved, so only the per-row filtering
            // is under test.
            phone.count(c);
        }
        c.close();
        final TextDatabaseDigester text = new TextDatabaseDigester(RuntimeEnvironment.getApplication());
        c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Telephony.Sms.CONTENT_URI, TextDatabaseDigester.sSmsProjection, null, null, null);
        while (c.moveToNext()) {
            text.countSms(c);
        }
        c.close();
        assertEquals(Collections.singleton("5550101"), phone.mDataCount.keySet());
        assertEquals(Collections.singleton("5550101"), text.mDataCount.keySet());
    }

    @Test
    public void recentInboundOnlyWithinTwoHours() throws Exception {
        final long now = System.currentTimeMillis();
        // One hour back is inside the two-hour window; three hours back is outside it.
        Host.call("5550101", CallLog.Calls.INCOMING_TYPE, now - HOUR);
        Host.call("5550102", CallLog.Calls.INCOMING_TYPE, now - 3 * HOUR);
        Host.start(ACTION + "PHONE");
        Host.runStartedServices();
        assertEquals(Arrays.asList(1L), Host.marked("blur_rule_phone_recent_in", false));
    }

    /** With now at 00:30, the hours 23 and 1 are in the window and noon is not. */
    @Test
    public void hourWindowWrapsAtMidnight() throws Exception {
        final TimeZone zone = TimeZone.getDefault();
        final long now = System.currentTimeMillis();
        // Minute of the day in UTC; for example 14:10 gives 850.
        final long minuteOfDay = now / 60000 % (24 * 60);
        // The offset that puts local time at 00:30: for 850 it is 30 - 850 = -820 minutes,
        // formatted below as GMT-13:40.
        final long offset = 30 - minuteOfDay;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
        try {
            for (int day = 1; day <= 2; day++) {
                // A day back minus an hour is 23:30 local, plus an hour is 01:30, and plus twelve
                // hours is 12:30.
                sent(1, now - day * DAY - HOUR);
                sent(2, now - day * DAY + HOUR);
                sent(3, now - day * DAY + 12 * HOUR);
                // The collector hours mirror the call and SMS hours: 23, 1 and 12.
                Host.collected(1, 10, 1, 23);
                Host.collected(2, 20, 1, 1);
                Host.collected(3, 30, 1, 12);
            }
            checkAll();
        } finally {
            TimeZone.setDefault(zone);
        }
        for (String family : new String[] { "phone", "text", "email" }) {
            // Contacts 1 and 2, an hour either side of 00:30 across midnight, are expected marked;
            // contact 3 at noon is not.
            assertEquals(family, Arrays.asList(1L, 2L),
                    Host.marked("blur_rule_" + family + "_timeblock_frequent_out", false));
        }
    }
}
