package standin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the phone's own providers (contacts, call log, SMS, MMS, MMS-SMS and calendar):
 * plain tables with the columns the rule checkers read, and the few Uris that filter. One
 * instance serves each authority.
 */
public class PhoneProviders extends SqliteProvider {

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
                    + " starred INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1)",
            "CREATE TABLE data_rows (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                    + " contact_id INTEGER, mimetype TEXT, data1 TEXT)",
            "CREATE VIEW data AS SELECT data_rows.*, contacts.starred AS starred FROM data_rows"
                    + " LEFT JOIN contacts ON contacts._id = data_rows.contact_id",
            "CREATE TABLE suggestion_score (suggested_contact_id INTEGER,"
                    + " suggested_contact_score INTEGER)",
            "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, type INTEGER, date INTEGER,"
                    + " numbertype INTEGER, numberlabel TEXT)",
            "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                    + " person INTEGER, date INTEGER, type INTEGER)",
            "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                    + " msg_box INTEGER)",
            "CREATE TABLE threads (_id INTEGER PRIMARY KEY, recipient_ids TEXT)",
            "CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)",
            "CREATE TABLE instances (_id INTEGER PRIMARY KEY, event_id INTEGER, begin INTEGER,"
                    + " end INTEGER, startDay INTEGER, allDay INTEGER DEFAULT 0,"
                    + " visible INTEGER DEFAULT 1, calendar_id INTEGER, calendar_color INTEGER,"
                    + " title TEXT, rrule TEXT, hasAlarm INTEGER, eventLocation TEXT)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeStatus INTEGER,"
                    + " attendeeType INTEGER)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, account_name TEXT, organizer TEXT)"
        };
    }

    @Override
    protected String table(Uri uri) {
        final String authority = uri.getAuthority();
        if ("sms".equals(authority)) {
            return "sms";
        } else if ("mms".equals(authority)) {
            return "pdu";
        }
        final String first = uri.getPathSegments().get(0);
        if ("smartdialer".equals(first)) {
            return "suggestion_score";
        } else if ("conversations".equals(first)) {
            return "threads";
        } else if ("canonical-address".equals(first)) {
            return "canonical_addresses";
        }
        return first;
    }

    /** Data rows go to their table; the data view adds the contact's starred. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if ("data".equals(table(uri))) {
            return ContentUris.withAppendedId(uri, mDb.insertOrThrow("data_rows", null, values));
        }
        return super.insert(uri, values);
    }

    /** Adds the condition that a filtering Uri's path sets, and the query parameter limit. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final List<String> path = uri.getPathSegments();
        final String last = uri.getLastPathSegment();
        final String table = table(uri);
        String where = null;
        final List<String> args = new ArrayList<String>();
        if (("sms".equals(table) || "pdu".equals(table)) && !path.isEmpty()) {
            where = ("sms".equals(table) ? "type" : "msg_box") + "=?";
            // Any first segment other than sent filters for type 1 here. The platform's SMS
            // provider instead reads sms/outbox as type 4, sms/draft as type 3 and sms/<id> as
            // that one message.
            args.add("sent".equals(path.get(0)) ? "2" : "1");
        } else if ("canonical_addresses".equals(table)) {
            where = "_id=?";
            args.add(last);
        } else if ("instances".equals(table) && path.size() == 4) {
            where = "begin<? AND end>?";
            args.add(path.get(3));
            args.add(path.get(2));
        } else if (path.size() == 4 && "emails".equals(path.get(1))) {
            where = "mimetype=? AND data1=?";
            args.add(Email.CONTENT_ITEM_TYPE);
            args.add(last);
        } else if (path.size() == 4 && "phones".equals(path.get(1))) {
            // Matches only phone numbers, using PhoneNumberUtils.compare, while the platform's
            // phone filter Uri also matches display names.
            final Cursor phones = mDb.query("data_rows", new String[] { "_id", "data1" },
                    "mimetype=?", new String[] { Phone.CONTENT_ITEM_TYPE }, null, null, null);
            while (phones.moveToNext()) {
                if (PhoneNumberUtils.compare(phones.getString(1), last)) {
                    args.add(phones.getString(0));
                }
            }
            phones.close();
            where = "_id IN (" + TextUtils.join(",", Collections.nCopies(args.size(), "?")) + ")";
        }
        if (selection != null) {
            where = where == null ? selection : "(" + where + ") AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        return mDb.query(table, projection, where, args.toArray(new String[0]), null, null,
                sortOrder, uri.getQueryParameter("limit"));
    }
}
