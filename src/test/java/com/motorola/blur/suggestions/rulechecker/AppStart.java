/*
 * Drives the app once from outside, the way the device would. Host.installStandIns registers the
 * providers, and sampleRows fills them. The scheduler-started broadcast then makes the receivers
 * start services. Each intent that no app service takes is checked for a registration. For every
 * registration, the clock moves on ten minutes and the check action it names is started and run,
 * in the order the registrations came back. Finally the scoreboards, cache tables and smart-dial
 * scores are dumped to standard output; nothing is asserted, so a run fails only on an exception.
 */
package com.motorola.blur.suggestions.rulechecker;

import static com.motorola.blur.suggestions.rulechecker.Host.DAY;
import static com.motorola.blur.suggestions.rulechecker.Host.HOUR;
import static com.motorola.blur.suggestions.rulechecker.Host.MINUTE;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.Telephony;

import com.motorola.blur.provider.suggestions.Suggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

/**
 * The start (mvn -B test -Dtest=AppStart): the phone's part around the app. It puts sample rows
 * on the stand-ins, tells the receivers that the scheduler started, runs the services they start,
 * plays the polling scheduler (each registered check started once, ten minutes apart), and prints
 * what the app wrote. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * Prefix shared by the scheduler broadcast and the registration action; the checks' own
     * actions come from each registration's extra, not from this prefix.
     */
    private static final String ACTION = "com.motorola.blur.suggestions.intent.action.";

    @Test
    public void start() throws Exception {
        Host.installStandIns();
        sampleRows();
        // Broadcast only queues the intent; runStartedServices delivers it on the main looper
        // before it drains the started services.
        Host.broadcast(ACTION + "ACTION_SCHEDULER_STARTED");
        // runStartedServices returns only the intents no service of the app resolves, so the
        // registrations addressed to the scheduler arrive here; other actions in that list are
        // skipped.
        for (Intent registration : Host.runStartedServices()) {
            if ((ACTION + "ACTION_REGISTER_SERVICE").equals(registration.getAction())) {
                // Advances Robolectric's clock ten minutes before each check, spacing the checks
                // apart as the polling scheduler in the class comment does.
                ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
                Host.start(registration.getStringExtra(
                        "com.motorola.blur.suggestions.intent.extra.SERVICE_ACTION"));
                // Runs the started check; any intents it sends that the app does not take are
                // dropped here.
                Host.runStartedServices();
            }
        }
        print("Contacts scoreboard", Suggestions.ContactsScoreboard.CONTENT_URI);
        print("Data scoreboard", Suggestions.DataScoreboard.CONTENT_URI);
        print("Groups scoreboard", Suggestions.GroupScoreboard.CONTENT_URI);
        // The cache tables behind the update Uris.
        print("Cached suggested contacts", Suggestions.Contacts.CONTENT_UPDATE_URI);
        print("Cached suggested groups", Suggestions.Groups.CONTENT_UPDATE_URI);
        // The smart-dial table sits under the contacts authority, so PhoneProviders answers this
        // query.
        print("Smart-dial scores", Uri.parse("content://com.android.contacts/smartdialer/suggestion_score"));
    }

    /** Ann (1) starred, Bob (2) calls and texts, Cy (3) e-mails and meets; 9 is gone from Contacts. */
    private static void sampleRows() {
        // One timestamp for every row, so all day offsets below count back from the same instant.
        final long now = System.currentTimeMillis();
        // contact(id, starred, visible): Ann is starred and visible, while Bob and Cy are visible
        // only.
        Host.contact(1, 1, 1);
        Host.data(11, 1, "ann@example.com");
        Host.contact(2, 0, 1);
        Host.data(21, 2, "555-0102");
        Host.contact(3, 0, 1);
        Host.data(31, 3, "cy@example.com");
        // The collected rows carry the current hour of day, so Cy's sends share the hour of the
        // run.
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Over six days, calls are outgoing on odd days and incoming on even days. The SMS type is
        // 1 + day % 2, so day 1 gives 2 (sent) and day 2 gives 1 (inbox).
        for (int day = 1; day <= 6; day++) {
            Host.call("5550102", day % 2 == 0 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE,
                    now - day * DAY);
            Host.insert(Telephony.Sms.CONTENT_URI, "address", "5550102", "date", now - day * DAY,
                    "type", 1 + day % 2);
            Host.collected(3, 31, 1, hour);
        }
        // A call twenty minutes ago, inside the two-hour window FrequencyRulesTest checks for
        // recent inbound calls.
        Host.call("5550102", CallLog.Calls.INCOMING_TYPE, now - 20 * MINUTE);
        // Contact 9 has no Contacts row, so its collector row is one the data clean-up is expected
        // to delete.
        Host.collected(9, 91, 1, hour);
        Host.event(40, "me@example.com", "me@example.com");
        // The meeting starts an hour from now, inside the next-day window the calendar checks
        // read.
        Host.instance(40, now + HOUR);
        Host.attendee(40, "cy@example.com");
        Host.attendee(40, "ann@example.com");
    }

    /**
     * Prints a tab-separated header and then every row. Each value is read with getString, so
     * numbers appear in their text form.
     */
    private static void print(String title, Uri uri) {
        System.out.println("== " + title);
        final Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(uri, null, null, null, null);
        System.out.println(String.join("\t", c.getColumnNames()));
        while (c.moveToNext()) {
            final StringBuilder row = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                row.append(i == 0 ? "" : "\t").append(c.getString(i));
            }
            System.out.println(row);
        }
        c.close();
    }
}
