package com.motorola.blur.provider.suggestions;

import android.net.Uri;

/**
 * Stand-in for the Suggestions app's contract: the Uris of its provider that the rule checkers
 * write rule marks to and read suggestions from. SuggestionsProvider serves them.
 */
public final class Suggestions {
    private static final String AUTHORITY = "com.motorola.blur.suggestions";

    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    public static final class ContactsScoreboard {
        public static final Uri CONTENT_URI = uri("contacts_scoreboard");
    }

    public static final class DataScoreboard {
        public static final Uri CONTENT_URI = uri("data_scoreboard");
    }

    public static final class GroupScoreboard {
        public static final Uri CONTENT_URI = uri("group_scoreboard");
    }

    /** The cached suggested contacts. */
    public static final class Contacts {
        public static final Uri CONTENT_UPDATE_URI = uri("cached_contacts/update");

        public static final class PhoneText {
            public static final Uri CONTENT_URI = uri("cached_contacts/phone_text");
        }
    }

    /** The cached suggested groups. */
    public static final class Groups {
        public static final Uri CONTENT_UPDATE_URI = uri("cached_groups/update");
    }

    public static final class Data {
        public static final class Global {
            public static final Uri CONTENT_URI = uri("data_scoreboard/global");
        }
    }
}
