/*
 * Tests findPerson against contacts set up through Host after Host.installStandIns. A value is
 * tried against phone numbers before e-mail addresses. The returned source says which one matched,
 * and a match leaves the contact, data and raw contact ids in mCD for the caller to read.
 */
package com.motorola.blur.suggestions.rulechecker.base;

import static org.junit.Assert.assertEquals;

import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;

import com.motorola.blur.suggestions.rulechecker.Host;
import com.motorola.blur.suggestions.rulechecker.contacts.phone.PhoneDatabaseDigester;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** findPerson: the phone filter first, then the e-mail lookup. */
@RunWith(RobolectricTestRunner.class)
public class BaseDatabaseDigesterTest {
    private BaseDatabaseDigester mDigester;

    @Before
    public void setUp() {
        Host.installStandIns();
        mDigester = new PhoneDatabaseDigester(RuntimeEnvironment.getApplication());
        Host.contact(1, 0, 1);
        Host.data(11, 1, "555-0101");
        Host.contact(2, 0, 1);
        // Contact 2's e-mail row holds the same digits as contact 1's phone, so finding contact 1
        // shows that the phone lookup runs first and that the e-mail row is never reached.
        Host.insert(ContactsContract.Data.CONTENT_URI, "_id", 21, "contact_id", 2,
                "raw_contact_id", 1002, "data1", "5550101", "mimetype", Email.CONTENT_ITEM_TYPE);
        Host.contact(3, 0, 1);
        Host.data(31, 3, "cy@x.com");
    }

    private void assertFound(int source, long contactId, long dataId, long rawContactId, String value) {
        // The ids are read from mCD only after findPerson returns, because that call is what fills
        // them in.
        assertEquals(source, mDigester.findPerson(value, BaseDatabaseDigester.SOURCE_ALL));
        assertEquals(contactId, mDigester.mCD.mContactId);
        assertEquals(dataId, mDigester.mCD.mDataId);
        assertEquals(rawContactId, mDigester.mCD.mRawContactId);
    }

    @Test
    public void phoneBeforeEmailWithRawIdFromData() {
        assertFound(BaseDatabaseDigester.SOURCE_PHONE, 1, 11, 1001, "5550101");
    }

    @Test
    public void phoneMissFallsThroughToEmail() {
        assertFound(BaseDatabaseDigester.SOURCE_EMAIL, 3, 31, 1003, "cy@x.com");
        // When the search is limited to SOURCE_PHONE, an address that only the e-mail lookup knows
        // gives 0.
        assertEquals(0, mDigester.findPerson("cy@x.com", BaseDatabaseDigester.SOURCE_PHONE));
    }

    @Test
    public void emptyInputFindsNothing() {
        assertEquals(0, mDigester.findPerson("", BaseDatabaseDigester.SOURCE_ALL));
    }
}
