/*
 * Helpers the tests share. installStandIns registers the app's Suggestions and DataCollector
 * providers, plus PhoneProviders for each platform authority. The row helpers insert into these
 * providers through the application's ContentResolver. runStartedServices plays the system's part
 * by delivering broadcasts and running the services they start. Every insert and query goes
 * through whatever providers are registered at the time, so tests call installStandIns before the
 * other helpers. The time constants let tests place rows relative to the current clock.
 */
package com.motorola.blur.suggestions.rulechecker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.blur.provider.dataCollector.DataCollectorProvider;
import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.provider.suggestions.SuggestionsProvider;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import dalvik.system.CloseGuard;

import standin.PhoneProviders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The host's part: the stand-in providers, and the system running what the app starts. */
public final class Host {
    /**
     * Static helpers only; never instantiated.
     */
    private Host() {
    }

    public static void installStandIns() {
        // The stand-ins keep their in-memory databases open for the whole run.
        CloseGuard.setEnabled(false);
        Robolectric.setupContentProvider(SuggestionsProvider.class, "com.motorola.blur.suggestions");
        Robolectric.setupContentProvider(DataCollectorProvider.class, "com.motorola.blur.datacollector");
        // setupContentProvider is called once per authority, so each authority gets its own
        // PhoneProviders instance.
        for (String authority : new String[] { "com.android.contacts", "call_log", "sms", "mms",
                "mms-sms", "com.android.calendar" }) {
            Robolectric.setupContentProvider(PhoneProviders.class, authority);
        }
    }

    /**
     * Delivers the pending broadcasts, then runs each service intent the app started through the
     * manifest, waiting for the rule checker thread, until none is left. Returns the intents that
     * no service of the app takes (those meant for other apps).
     */
    public static List<Intent> runStartedServices() throws ClassNotFoundException {
        final Application app = RuntimeEnvironment.getApplication();
        // Delivers the queued broadcasts first, so the receivers can start their services before
        // the queue below is read.
        shadowOf(Looper.getMainLooper()).idle();
        final List<Intent> others = new ArrayList<Intent>();
        // Start ids count up from 1 across this drain.
        int startId = 0;
        Intent intent;
        // getNextStartedService takes each intent off the queue. Services started while this loop
        // runs are picked up on later passes, until the queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Resolved against the app's manifest; null means no service of the app takes the
            // intent.
            final ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                others.add(intent);
                continue;
            }
            // The class named in the manifest is loaded and driven through onCreate, then
            // onStartCommand with flags 0.
            Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class),
                    intent).create().startCommand(0, ++startId);
            // The check's work runs on PhoenixCompliantHelper's looper; idling it finishes that
            // work before the next intent is handled.
            shadowOf(PhoenixCompliantHelper.MyLooper.singleton()).idle();
        }
        return others;
    }

    /** Inserts one row of column and value pairs; returns its id. */
    public static long insert(Uri uri, Object... pairs) {
        final ContentValues values = new ContentValues();
        // Pairs alternate column and value, so the count must be even. Each value is stored as its
        // String.valueOf text (5 becomes "5"), and the provider's columns decide the type.
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        // parseId reads the last path segment, so the provider must answer the insert with a uri
        // that ends in the row id.
        return ContentUris.parseId(resolver().insert(uri, values));
    }

    /** A column of the rows matching the selection, in the provider's order. */
    public static List<Long> longs(Uri uri, String column, String selection, String... args) {
        final List<Long> values = new ArrayList<Long>();
        // The projection is only the one column; a null selection reads every row.
        final Cursor c = resolver().query(uri, new String[] { column }, selection, args, null);
        while (c.moveToNext()) {
            values.add(c.getLong(0));
        }
        c.close();
        return values;
    }

    /** The contacts, or with data set the data rows, that the Suggestions provider marks with the rule. */
    public static List<Long> marked(String rule, boolean data) {
        // With data set, this reads data_id from the DataScoreboard; otherwise it reads contact_id
        // from ContactsScoreboard. The rule name gets the vnd.android.cursor.item/ prefix either
        // way.
        final List<Long> ids = longs(data ? Suggestions.DataScoreboard.CONTENT_URI
                : Suggestions.ContactsScoreboard.CONTENT_URI, data ? "data_id" : "contact_id",
                "rule_mimetype=?", "vnd.android.cursor.item/" + rule);
        Collections.sort(ids);
        return ids;
    }

    public static void contact(long id, int starred, int visible) {
        // The tests pass 0 or 1 for both starred and in_visible_group.
        insert(ContactsContract.Contacts.CONTENT_URI, "_id", id, "starred", starred,
                "in_visible_group", visible);
    }

    /** A data row of the contact: a phone number, or an e-mail address where it has an @. */
    public static void data(long id, long contactId, String value) {
        // raw_contact_id is contactId + 1000, for example 1001 for contact 1, which keeps raw ids
        // apart from contact ids.
        insert(ContactsContract.Data.CONTENT_URI, "_id", id, "contact_id", contactId,
                "raw_contact_id", contactId + 1000, "data1", value, "mimetype",
                value.contains("@") ? Email.CONTENT_ITEM_TYPE : Phone.CONTENT_ITEM_TYPE);
    }

    public static void start(String action) {
        RuntimeEnvironment.getApplication().startService(new Intent(action));
    }

    public static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
    }

    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * All three are in milliseconds; DAY is 86,400,000.
     */
    public static final long MINUTE = 60 * 1000L;
    public static final long HOUR = 60 * MINUTE;
    public static final long DAY = 24 * HOUR;

    public static void collected(long contactId, long dataId, int outbound, int hour) {
        // Collector rows are always e-mail rows. data1 holds the outbound flag (the tests pass 1
        // for sent and 0 otherwise) and data10 holds the hour of day.
        insert(DataCollector.Data.CONTENT_URI, "contact_id", contactId, "contact_data_id", dataId,
                "mimetype", Email.CONTENT_ITEM_TYPE, "data1", outbound, "data10", hour);
    }

    public static void call(String number, int type, long date) {
        // The number is stored exactly as given, with no formatting.
        insert(CallLog.Calls.CONTENT_URI, "number", number, "type", type, "date", date);
    }

    public static void instance(long eventId, long begin) {
        // Every instance lasts exactly one hour from begin.
        insert(Uri.parse("content://com.android.calendar/instances"), "event_id", eventId,
                "begin", begin, "end", begin + HOUR);
    }

    public static void attendee(long eventId, String address) {
        insert(CalendarContract.Attendees.CONTENT_URI, "event_id", eventId, "attendeeEmail", address);
    }

    public static void event(long id, String account, String organizer) {
        insert(CalendarContract.Events.CONTENT_URI, "_id", id, "account_name", account, "organizer", organizer);
    }

    /**
     * Puts a contact straight on the scoreboard, without running any check, for tests of the jobs
     * that read the scoreboard.
     */
    public static void scored(long contactId, String rule) {
        insert(Suggestions.ContactsScoreboard.CONTENT_URI, "contact_id", contactId,
                "rule_mimetype", "vnd.android.cursor.item/" + rule);
    }
}
