/*
 * Exercises the calendar and group checks and the collector clean-up: each test starts the actions
 * as services and reads the Suggestions and DataCollector providers back. Every test starts from
 * providers registered in setUp. Two tests then swap the contacts authority for a PhoneProviders
 * subclass, one that counts Data queries and one that returns no cursor. One test runs both
 * calendar checks under an Arabic default locale. The clean-up is fed 250 rows so it has to work
 * through more than one batch.
 */
package com.motorola.blur.suggestions.rulechecker;

import static com.motorola.blur.suggestions.rulechecker.Host.HOUR;
import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.blur.provider.suggestions.Suggestions;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneProviders;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The calendar checks' limits and digits, the groups' attendee sub-rules, and the clean-up's batches and failures. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    /**
     * Each test appends the check's name to this action prefix.
     */
    private static final String ACTION = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_";

    @Before
    public void setUp() {
        // Registers the providers before each test; tests that override the contacts authority do
        // so after this, replacing PhoneProviders there.
        Host.installStandIns();
    }

    @Test
    public void upcomingLooksUpAtMostOneHundredAttendees() throws Exception {
        Host.contact(4, 0, 1);
        Host.data(41, 4, "a@x.com");
        Host.instance(100, System.currentTimeMillis() + HOUR);
        for (int i = 0; i < 100; i++) {
            Host.attendee(100, "same@x.com");
        }
        Host.attendee(100, "a@x.com");
        Host.start(ACTION + "CONTACTS_CALENDAR");
        Host.runStartedServices();
        assertEquals(Collections.emptyList(), Host.marked("blur_rule_contact_calendar_subrule_upcoming", false));
    }

    /** Counts the queries on the contacts' data rows. */
    public static class CountingContacts extends PhoneProviders {
        /**
         * Static so the test can read it, because Robolectric builds the provider instance itself;
         * the test resets it before use.
         */
        static int sDataQueries;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Counts only queries on the Data uri; every other contacts query passes through
            // uncounted.
            sDataQueries += uri.equals(ContactsContract.Data.CONTENT_URI) ? 1 : 0;
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void upcomingLooksUpARepeatedAddressOnce() throws Exception {
        // Replaces the PhoneProviders that setUp put on the contacts authority.
        Robolectric.setupContentProvider(CountingContacts.class, "com.android.contacts");
        CountingContacts.sDataQueries = 0;
        Host.instance(100, System.currentTimeMillis() + HOUR);
        for (int i = 0; i < 3; i++) {
            Host.attendee(100, "same@x.com");
        }
        Host.start(ACTION + "CONTACTS_CALENDAR");
        Host.runStartedServices();
        // Three attendees share one address, so a single Data query shows the address was looked
        // up once rather than once for each attendee.
        assertEquals(1, CountingContacts.sDataQueries);
    }

    /** Event 1: a suggested contact attends; 2: a plain contact; 3: strangers only. */
    @Test
    public void attendeeSubRulesForFriendsAndSuggestedContacts() throws Exception {
        Host.contact(4, 0, 1);
        Host.data(41, 4, "suggested@x.com");
        // The DataScoreboard row for data row 41 is what sets contact 4 apart as a suggested
        // contact from the plain contact 5.
        Host.insert(Suggestions.DataScoreboard.CONTENT_URI, "data_id", 41, "contact_id", 4, "rule_mimetype", "r");
        Host.contact(5, 0, 1);
        Host.data(51, 5, "friend@x.com");
        final long now = System.currentTimeMillis();
        final String[][] attendees = { { "suggested@x.com", "x@x.com" }, { "friend@x.com", "x@x.com" },
            { "x@x.com", "y@x.com" } };
        for (int event = 1; event <= 3; event++) {
            Host.event(event, "me@x.com", "you@x.com");
            // Instances start 3, 6 and 9 hours from now, all within the next day.
            Host.instance(event, now + 3 * event * HOUR);
            for (String address : attendees[event - 1]) {
                Host.attendee(event, address);
            }
        }
        Host.start(ACTION + "GROUPS");
        Host.runStartedServices();
        // Sub-rule 04 is expected for events 1 and 2, which each have a known contact attending;
        // sub-rule 05 only for event 1, whose attendee is suggested.
        assertEquals(Arrays.asList(1L, 2L), groups("04"));
        assertEquals(Arrays.asList(1L), groups("05"));
    }

    /**
     * Group ids under the calendar sub-rule with the given two-digit suffix, sorted so the
     * assertions do not depend on provider order.
     */
    private static List<Long> groups(String subRule) {
        final List<Long> ids = Host.longs(Suggestions.GroupScoreboard.CONTENT_URI, "group_id",
                "rule_mimetype=?", "vnd.android.cursor.item/blur_rule_calendar_subrule_" + subRule);
        Collections.sort(ids);
        return ids;
    }

    /** Both calendar checks, where the default locale writes numbers in other digits. */
    @Test
    public void calendarChecksUnderArabicDigits() throws Exception {
        Host.contact(4, 0, 1);
        Host.data(41, 4, "a@x.com");
        Host.event(200, "me@x.com", "me@x.com");
        Host.instance(200, System.currentTimeMillis() + HOUR);
        Host.attendee(200, "a@x.com");
        Host.attendee(200, "b@x.com");
        // Saved and restored in finally, so the locale change cannot carry into later tests in the
        // same JVM.
        final Locale locale = Locale.getDefault();
        // Under Arabic, locale-sensitive number formatting yields Arabic-Indic digits; the
        // expected results match those of the same setup elsewhere, so the checks' queries must
        // not depend on that formatting.
        Locale.setDefault(Locale.forLanguageTag("ar"));
        try {
            Host.start(ACTION + "CONTACTS_CALENDAR");
            Host.start(ACTION + "GROUPS");
            Host.runStartedServices();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(Arrays.asList(4L), Host.marked("blur_rule_contact_calendar_subrule_upcoming", false));
        // Event 200 is expected under sub-rule 01, just as in JobsTest.groupsSubRulesAndUpdate.
        assertEquals(Arrays.asList(200L), groups("01"));
    }

    /** Contacts that cannot be read: every query gives no cursor. */
    public static class UnreadableContacts extends PhoneProviders {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                String sortOrder) {
            // Null for every uri, including the contacts lookups the clean-up makes.
            return null;
        }
    }

    @Test
    public void cleanUpKeepsRowsWhenContactsCannotBeRead() throws Exception {
        Robolectric.setupContentProvider(UnreadableContacts.class, "com.android.contacts");
        Host.collected(1, 10, 1, 0);
        Host.start("com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_CHECK_DATA_CLEAN");
        Host.runStartedServices();
        // Contact 1 has no Contacts row, yet its collector row is expected to stay: an unreadable
        // contacts provider is not taken as an empty one.
        assertEquals(Arrays.asList(1L), Host.longs(DataCollector.Data.CONTENT_URI, "contact_id", null));
    }

    @Test
    public void cleanUpHandlesMoreThanOneBatch() throws Exception {
        // Collector rows for contacts 1 to 250; only the even ones exist in Contacts.
        for (long contact = 1; contact <= 250; contact++) {
            if (contact % 2 == 0) {
                Host.contact(contact, 0, 1);
            }
            Host.collected(contact, contact, 1, 0);
        }
        Host.start("com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_CHECK_DATA_CLEAN");
        Host.runStartedServices();
        // The SQL filter picks the odd ids, which are the contacts missing from Contacts; none
        // should be left.
        final List<Long> left = Host.longs(DataCollector.Data.CONTENT_URI, "contact_id", "contact_id % 2 = 1");
        assertEquals(Collections.emptyList(), left);
        // All 125 even contacts remain, so no kept row was lost across the batches.
        assertEquals(125, Host.longs(DataCollector.Data.CONTENT_URI, "contact_id", null).size());
    }
}
