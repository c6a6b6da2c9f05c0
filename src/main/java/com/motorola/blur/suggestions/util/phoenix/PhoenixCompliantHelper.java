/*
 * Resolves telephony, calendar, email, caller-info and contacts-extension constants once, at class
 * load. Each is fetched by passing its qualified name to
 * ContactsConstantHelper.getContactConstants with a null second argument, and the content URI
 * strings are parsed into Uri objects. Alongside these are three independent static helpers:
 * map-driven regex substitution, a lazily created background Looper shared by all callers, and a
 * builder for parenthesized SQL value lists. Apart from the constants, the only shared state is
 * the single cached Looper.
 */
package com.motorola.blur.suggestions.util.phoenix;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import com.motorola.blur.util.contacts.ContactsConstantHelper;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Has only static members and nested types.
 */
public class PhoenixCompliantHelper {
    /**
     * Each public String constant is whatever getContactConstants returns for the quoted name;
     * nothing here checks the result, so a null lookup reaches callers unchanged.
     */
    public static final String CALLERINFO_PRIVATE_NUMBER = ContactsConstantHelper
            .getContactConstants(
                    "com.android.internal.telephony.CallerInfo.PRIVATE_NUMBER", null);
    public static final String CALLERINFO_UNKNOWN_NUMBER = ContactsConstantHelper
            .getContactConstants(
                    "com.android.internal.telephony.CallerInfo.UNKNOWN_NUMBER", null);

    public static final String BLURCONTACTS_EXTENSIONS_QUERY_LIMIT = ContactsConstantHelper
            .getContactConstants(
                    "com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions.QUERY_LIMIT",
                    null);

    public static final String TELEPHONY_CANONICAL_ADDRESSES_COLUMNS_ADDRESS =
            ContactsConstantHelper
                    .getContactConstants(
                            "android.provider.Telephony.CanonicalAddressesColumns.ADDRESS",
                            null);

    /**
     * The raw URI strings stay private; only their parsed Uri forms are public.
     */
    private static final String TELEPHONY_MMS_CONTENT =
            ContactsConstantHelper
                    .getContactConstants("android.provider.Telephony.Mms.CONTENT_URI",
                            null);
    /**
     * Parses only a non-null string, otherwise the public Uri is null, so callers must test it
     * before querying. Every private URI string below and its public Uri follow this pattern.
     */
    public static final Uri TELEPHONY_MMS_CONTENT_URI = null == TELEPHONY_MMS_CONTENT ? null
            : Uri.parse(TELEPHONY_MMS_CONTENT);

    public static final String TELEPHONY_MMS_DATE = ContactsConstantHelper.getContactConstants(
            "android.provider.Telephony.Mms.DATE", null);

    private static final String TELEPHONY_MMS_INBOX_CONTENT =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.Telephony.Mms.Inbox.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_MMS_INBOX_CONTENT_URI = null == TELEPHONY_MMS_INBOX_CONTENT ? null
            : Uri.parse(TELEPHONY_MMS_INBOX_CONTENT);

    private static final String TELEPHONY_MMS_SENT_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Mms.Sent.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_MMS_SENT_CONTENT_URI = null == TELEPHONY_MMS_SENT_CONTENT ? null
            : Uri.parse(TELEPHONY_MMS_SENT_CONTENT);

    private static final String TELEPHONY_MMS_SMS_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.MmsSms.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_MMS_SMS_CONTENT_URI = null == TELEPHONY_MMS_SMS_CONTENT ? null
            : Uri.parse(TELEPHONY_MMS_SMS_CONTENT);

    public static final String TELEPHONY_MMS_THREAD_ID = ContactsConstantHelper.getContactConstants(
            "android.provider.Telephony.Mms.THREAD_ID", null);

    public static final String TELEPHONY_SMS_ADDRESS = ContactsConstantHelper.getContactConstants(
            "android.provider.Telephony.Sms.ADDRESS", null);

    private static final String TELEPHONY_SMS_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_SMS_CONTENT_URI = null == TELEPHONY_SMS_CONTENT ? null
            : Uri.parse(TELEPHONY_SMS_CONTENT);

    public static final String TELEPHONY_SMS_DATE = ContactsConstantHelper.getContactConstants(
            "android.provider.Telephony.Sms.DATE", null);

    private static final String TELEPHONY_SMS_INBOX_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.Inbox.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_SMS_INBOX_CONTENT_URI = null == TELEPHONY_SMS_INBOX_CONTENT ? null
            : Uri.parse(TELEPHONY_SMS_INBOX_CONTENT);

    public static final String TELEPHONY_SMS_PERSON_ID = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.PERSON_ID",
                    null);

    private static final String TELEPHONY_SMS_SENT_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.Sent.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_SMS_SENT_CONTENT_URI = null == TELEPHONY_SMS_SENT_CONTENT ? null
            : Uri.parse(TELEPHONY_SMS_SENT_CONTENT);

    public static final String TELEPHONY_SMS_THREAD_ID = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.THREAD_ID",
                    null);

    private static final String TELEPHONY_THREADS_CONTENT =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.Telephony.Threads.CONTENT_URI",
                    null);
    public static final Uri TELEPHONY_THREADS_CONTENT_URI = null == TELEPHONY_THREADS_CONTENT ? null
            : Uri.parse(TELEPHONY_THREADS_CONTENT);

    public static final String TELEPHONY_THREADS_ID = ContactsConstantHelper.getContactConstants(
            "android.provider.Telephony.Threads._ID", null);

    public static final String TELEPHONY_THREADS_RECIPIENT_IDS = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Threads.RECIPIENT_IDS",
                    null);

    public static final String TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Sms.Intents.SMS_INSERTED_ACTION",
                    null);

    public static final String TELEPHONY_SMS_INTENTS_MMS_INSERTED_ACTION = ContactsConstantHelper
            .getContactConstants("android.provider.Telephony.Mms.Intents.MMS_INSERTED_ACTION",
                    null);

    public static final String CALENDAR_CALENDARS_VISIBLE = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Calendars.VISIBLE",
                    null);

    private static final String CALENDAR_EVENTS_CONTENT = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Events.CONTENT_URI",
                    null);
    public static final Uri CALENDAR_EVENTS_CONTENT_URI = null == CALENDAR_EVENTS_CONTENT ? null
            : Uri.parse(CALENDAR_EVENTS_CONTENT);

    public static final String CALENDAR_EVENTS_ID = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Events._ID",
                    null);

    public static final String CALENDAR_EVENTS_ORGANIZER = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Events.ORGANIZER",
                    null);

    public static final String CALENDAR_EVENTS_ACCOUNT_NAME = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Events.ACCOUNT_NAME",
                    null);

    public static final String CALENDAR_ATTENDEES_ATTENDEE_EMAIL = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Attendees.ATTENDEE_EMAIL",
                    null);

    public static final String CALENDAR_ATTENDEES_ATTENDEE_NAME = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Attendees.ATTENDEE_NAME", null);

    public static final String CALENDAR_ATTENDEES_ATTENDEE_RELATIONSHIP =
            ContactsConstantHelper
                    .getContactConstants(
                            "android.provider.CalendarContract.Attendees.ATTENDEE_RELATIONSHIP",
                            null);

    public static final String CALENDAR_ATTENDEES_ATTENDEE_STATUS = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Attendees.ATTENDEE_STATUS",
                    null);

    public static final String CALENDAR_ATTENDEES_ATTENDEE_TYPE = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Attendees.ATTENDEE_TYPE",
                    null);

    public static final String CALENDAR_ATTENDEES_RELATIONSHIP_ORGANIZER =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.CalendarContract.Attendees.RELATIONSHIP_ORGANIZER",
                    null);

    /**
     * The calendar URIs use the same null-guarded parse as the telephony ones.
     */
    private static final String CALENDAR_ATTENDEES_CONTENT =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.CalendarContract.Attendees.CONTENT_URI",
                    null);

    public static final Uri CALENDAR_ATTENDEES_CONTENT_URI = null == CALENDAR_ATTENDEES_CONTENT ? null
            : Uri.parse(CALENDAR_ATTENDEES_CONTENT);

    public static final String CALENDAR_ATTENDEES_EVENT_ID = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Attendees.EVENT_ID",
            null);

    public static final String CALENDAR_ATTENDEES_ID = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Attendees._ID",
                    null);

    public static final String CALENDAR_INSTANCES_ALL_DAY = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Instances.ALL_DAY",
                    null);

    public static final String CALENDAR_INSTANCES_BEGIN = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Instances.BEGIN",
            null);

    public static final String CALENDAR_INSTANCES_CALENDAR_ID = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Instances.CALENDAR_ID",
                    null);

    public static final String CALENDAR_INSTANCES_CALENDAR_COLOR =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.CalendarContract.Instances.CALENDAR_COLOR",
                    null);

    private static final String CALENDAR_INSTANCES_CONTENT =
            ContactsConstantHelper.getContactConstants(
                    "android.provider.CalendarContract.Instances.CONTENT_URI",
                    null);

    public static final Uri CALENDAR_INSTANCES_CONTENT_URI = null == CALENDAR_INSTANCES_CONTENT ? null
            : Uri.parse(CALENDAR_INSTANCES_CONTENT);

    public static final String CALENDAR_INSTANCES_END = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Instances.END",
                    null);

    public static final String CALENDAR_INSTANCES_EVENT_ID = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Instances.EVENT_ID",
                    null);

    public static final String CALENDAR_INSTANCES_EVENT_LOCATION = ContactsConstantHelper
            .getContactConstants("android.provider.CalendarContract.Instances.EVENT_LOCATION",
                    null);

    public static final String CALENDAR_INSTANCES_HAS_ALARM = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Instances.HAS_ALARM",
            null);

    public static final String CALENDAR_INSTANCES_RRULE = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Instances.RRULE",
            null);

    public static final String CALENDAR_INSTANCES_TITLE = ContactsConstantHelper.getContactConstants(
            "android.provider.CalendarContract.Instances.TITLE",
            null);

    /**
     * The email constants are named by a com.motorola class path rather than an android one, but
     * are resolved the same way.
     */
    public static final String EMAIL_INTENTS_INBOX_CHANGED_ACTION = ContactsConstantHelper
            .getContactConstants(
                    "com.motorola.blur.provider.Email.Intents.INBOX_CHANGED_ACTION",
                    null);

    public static final String EMAIL_INTENTS_PENDING_MESSAGE_SEND = ContactsConstantHelper
            .getContactConstants(
                    "com.motorola.blur.provider.Email.Intents.PENDING_MESSAGE_SEND",
                    null);

    /**
     * Private and empty, so the class cannot be instantiated from outside.
     */
    private PhoenixCompliantHelper() {

    }

    /**
     * Runs String.replaceAll(key, value) for each entry on the running result, in the map's
     * iteration order. Later patterns therefore see earlier output, and the outcome can depend on
     * map ordering. Entries with an empty key or null value are skipped, and a null str or map
     * returns str unchanged. Example: "a-b.c" with {"[-.]": "_"} gives "a_b_c".
     */
    public static String replace(String str, Map<String, String> regexMap) {
        String resultStr = str;

        if (null != resultStr && null != regexMap) {
            for (Iterator<Map.Entry<String, String>> iter = regexMap.entrySet().iterator();
                    iter.hasNext();) {
                Map.Entry<String, String> entry = iter.next();
                String keyRegex = entry.getKey();
                if (!TextUtils.isEmpty(keyRegex)) {
                    String value = entry.getValue();
                    if (null != value) {
                        // Keys are regular expressions and values are replaceAll replacement
                        // strings, in which $ and backslash are special, so a literal dollar sign
                        // needs escaping.
                        resultStr = resultStr.replaceAll(keyRegex, value);
                    }
                }
            }
        }

        return resultStr;
    }

    /**
     * Holds one process-wide Looper run by a background-priority HandlerThread.
     */
    public final static class MyLooper {
        /**
         * Synchronized, so concurrent first calls create only one thread. The first call starts
         * the thread and blocks in getLooper until its Looper exists; later calls return the
         * cached one.
         */
        public static synchronized Looper singleton() {
            if (null == sLooper) {
                final HandlerThread thread = new HandlerThread(MyLooper.class.getName(),
                        Process.THREAD_PRIORITY_BACKGROUND);
                thread.start();
                sLooper = thread.getLooper();
            }

            return sLooper;
        }

        /**
         * Read and written only inside the synchronized singleton method, which keeps it
         * consistent across threads.
         */
        private static Looper sLooper = null;
    }

    /**
     * Returns a parenthesized, comma-separated value list for a SQL where clause. Numbers are
     * written with toString, and anything else is quoted through
     * DatabaseUtils.appendEscapedSQLString. Example: [3, "O'Neil"] gives "(3,'O''Neil')". A null
     * or empty collection gives "()".
     */
    public final static String buildValueList(Collection<?> values) {
        final String result;
        // Testing null first means isEmpty is only called on a real collection.
        if (null != values && !values.isEmpty()) {
            // The 80 is only an initial capacity; the builder grows as needed.
            StringBuilder whereClause = new StringBuilder(80);
            whereClause.append('(');
            for (final Object value : values) {
                // After the opening parenthesis the length is 1, so commas go only before the
                // second and later values. Every appended value adds at least one character, which
                // keeps this test correct.
                if (whereClause.length() > 1) {
                    whereClause.append(',');
                }
                if (value instanceof Number) {
                    whereClause.append(value);
                } else {
                    // Escaping wraps the text in single quotes and doubles embedded quotes, so a
                    // value cannot end the literal early.
                    DatabaseUtils.appendEscapedSQLString(whereClause, value.toString());
                }
            }
            whereClause.append(')');
            result = whereClause.toString();
        } else {
            result = "()";
        }
        return result;
    }
}
