package com.motorola.blur.util.contacts;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the platform library that resolves a constant by its qualified name. It returns
 * the public static field that the name gives on the running platform, as a String, and for the
 * few names this platform lacks, a value from its own table.
 */
public final class ContactsConstantHelper {

    /** Names the running platform does not hold, with the values the app expects of them. */
    private static final Map<String, String> MISSING = new HashMap<String, String>();
    static {
        MISSING.put("android.provider.Telephony.Sms.PERSON_ID", "person");
        MISSING.put("android.provider.Telephony.Sms.Intents.SMS_INSERTED_ACTION",
                "android.provider.Telephony.SMS_INSERTED");
        MISSING.put("android.provider.Telephony.Mms.Intents.MMS_INSERTED_ACTION",
                "android.provider.Telephony.MMS_INSERTED");
        MISSING.put("com.motorola.blur.provider.Email.Intents.INBOX_CHANGED_ACTION",
                "com.motorola.blur.provider.Email.INBOX_CHANGED");
        MISSING.put("com.motorola.blur.provider.Email.Intents.PENDING_MESSAGE_SEND",
                "com.motorola.blur.provider.Email.PENDING_MESSAGE_SEND");
        MISSING.put("com.motorola.blur.provider.contactsExtensions.BlurContactsExtensions.QUERY_LIMIT",
                "limit");
        MISSING.put("com.android.internal.telephony.CallerInfo.PRIVATE_NUMBER", "-2");
        MISSING.put("com.android.internal.telephony.CallerInfo.UNKNOWN_NUMBER", "-1");
    }

    private ContactsConstantHelper() {
    }

    /**
     * Returns the value of the field named by qualifiedName ("pkg.Outer.Inner.FIELD"), found on
     * the class or its interfaces, or the table's value, or else defaultValue.
     */
    public static String getContactConstants(String qualifiedName, String defaultValue) {
        final String[] parts = qualifiedName.split("\\.");
        final String fieldName = parts[parts.length - 1];
        // Longest package first: a.b.C.D, then a.b.C$D, then a.b$C$D.
        for (int split = parts.length - 1; split > 0; split--) {
            final StringBuilder className = new StringBuilder(parts[0]);
            for (int i = 1; i < parts.length - 1; i++) {
                className.append(i < split ? '.' : '$').append(parts[i]);
            }
            try {
                final Class<?> c = Class.forName(className.toString(), true,
                        ContactsConstantHelper.class.getClassLoader());
                return String.valueOf(c.getField(fieldName).get(null));
            } catch (ClassNotFoundException e) {
                // not this split; try the next one
            } catch (ReflectiveOperationException e) {
                break;
            }
        }
        return MISSING.containsKey(qualifiedName) ? MISSING.get(qualifiedName) : defaultValue;
    }
}
