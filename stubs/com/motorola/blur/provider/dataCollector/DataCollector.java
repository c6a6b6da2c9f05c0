package com.motorola.blur.provider.dataCollector;

import android.net.Uri;

/**
 * Stand-in for the data collector's contract: its observation rows and their counts per contact
 * and per contact data row. DataCollectorProvider serves them.
 */
public final class DataCollector {
    private static final String AUTHORITY = "com.motorola.blur.datacollector";

    public static final class Data {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/data");

        /** contact_id and total; an id appended is the minimum total. */
        public static final class DataCollectorContactsCount {
            public static final Uri DATACOLLECTOR_CONTACTS_TOTAL_CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/contacts_total");
        }

        /** contact_data_id, contact_id and total; an id appended is the minimum total. */
        public static final class DataCollectorDataCount {
            public static final Uri DATACOLLECTOR_DATA_TOTAL_CONTENT_URI =
                    Uri.parse("content://" + AUTHORITY + "/data_total");
        }
    }
}
