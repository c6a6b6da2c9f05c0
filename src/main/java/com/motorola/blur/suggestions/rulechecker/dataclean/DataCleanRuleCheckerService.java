package com.motorola.blur.suggestions.rulechecker.dataclean;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.provider.ContactsContract;

import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.HashSet;
import java.util.Iterator;

// Data Collector Rule Checker service used for cleaning up the local Data Collector
// contacts table, removing any contact IDs that are not in the user's main Contacts table
public class DataCleanRuleCheckerService extends BaseRuleCheckerService {

	public static final String ACTION_RULE_REGISTER_DATA_CLEAN = "com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_REGISTER_DATA_CLEAN";
	public static final String ACTION_RULE_CHECK_DATA_CLEAN = "com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_CHECK_DATA_CLEAN";

	/**
	 * 60 * 60 = 3600 seconds, one hour between polls. The minimum gap below is 30 * 60 = 1800
	 * seconds. Both are passed to the base constructor.
	 */
	public final static int POLL_INTERVAL_SEC = 60 * 60;
	public final static int MIN_CHECK_INTERVAL_SEC = 30 * 60;

	protected static final String TAG = DataCleanRuleCheckerService.class
			.getSimpleName();

	protected static final int TOKEN_CLEAN_DATA = MIN_MESSAGE_TOKEN_VALUE;

	public DataCleanRuleCheckerService() {
		super(ACTION_RULE_REGISTER_DATA_CLEAN, ACTION_RULE_CHECK_DATA_CLEAN,
				POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
	}

	@Override
	public boolean hasMessages() {
		// Is anybody home?
		return (mHandler.hasMessages(TOKEN_CLEAN_DATA));
	}

	@Override
	public int processOnStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service after it is killed, possibly with a
		// null intent, which the branches below handle.
		int result = START_STICKY;

		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				Message msg = null;
				// Never changed below, so a queued clean-up message is sent right away.
				long delayMillis = 0;

				if (action
						.equals("com.motorola.blur.datacollector.service.intent.action.ACTION_CLEAN_DATA")) {
					RuleCheckerUtils.logi(TAG, "Processing ACTION_CLEAN_DATA");

					// Request ignored if there's one already queued up
					msg = this.createMessageIfNotQueued(BaseRuleCheckerHandler.TOKEN_CHECK_RULE);
					if (msg == null) {
						RuleCheckerUtils
								.logd(TAG,
										"Data Collector stale contacts cleanup already pending (ignoring this request)");
					}

				} else {
					// Unknown action
					RuleCheckerUtils.logd(TAG, "Unrecognized action " + action);
				}

				// Process the msg
				if (msg != null) {
					mHandler.sendMessageDelayed(msg, delayMillis);
				}
			} else {
				RuleCheckerUtils.logi(TAG, "NULL Intent ACTION");
			}
		} else {
			RuleCheckerUtils.logi(TAG, "NULL Intent");
		}

		return result;
	}

	@Override
	public boolean checkRule() {
		RuleCheckerUtils
				.logd(TAG, "checkRule CLEAN DATA COLLECTOR stale contacts");
		return (this.cleanUpDataCollectorContacts());
	}

	// Top-level function for removing obsolete Contacts out of Data Collector's
	// table
	protected boolean cleanUpDataCollectorContacts() {
		boolean isSuccess = true;

		// Get a list of ALL the unique Contact IDs listed in the local Data
		// Collector database
		HashSet<Long> dataContactIds = getDataContactIds();

		// Iteratively process the set of contacts to identify and clean out
		// stale entries
		int numDataRemain = dataContactIds.size();
		// This ends because getContactSet removes every ID it visits, nulls included, from
		// dataContactIds. For example, 250 IDs are handled in batches of 100, 100 and 50, over
		// three passes.
		while (numDataRemain > 0) {
			// Transfer an optimal number of contacts over to a second list
			HashSet<Long> contactSet = getContactSet(dataContactIds, 100);

			// Are ALL of the candidate Contact IDs good? Do any still exist in
			// the primary Contact database?
			HashSet<Long> existingContactIds = getExistingContacts(contactSet);
			// Contacts could not be read, so no contact is known to be stale
			if (existingContactIds == null) {
				isSuccess = false;
				break;
			}

			// Keep only the Contact IDs which are NO LONGER in the Contacts
			// database
			try {
				// After this, contactSet holds only IDs missing from Contacts.
				contactSet.removeAll(existingContactIds);
			} catch (Exception e) {
				RuleCheckerUtils
						.logd(TAG,
								"Exception while subtracting existing Contact IDs from candidate HashSet");
			}

			// Delete the list of stale Contacts residing in Data Collector
			// table
			if (contactSet.size() > 0) {
				removeContactsFromDataCollector(contactSet);
			}

			// Update counter
			numDataRemain = dataContactIds.size();
		}

		// False when Contacts could not be read; other failures are only logged.
		return isSuccess;
	}

	// Delete the contact IDs provided in the list, from the local Data
	// Collector table
	protected void removeContactsFromDataCollector(HashSet<Long> badContacts) {
		// A null or empty set returns without touching the provider.
		if ((badContacts != null) && (badContacts.size() > 0)) {
			RuleCheckerUtils.logd(TAG, "Removing Contact IDs: "
					+ badContacts.toString());

			ContentResolver cr = this.getContentResolver();

			// Construct selection list of contact IDs to delete
			String inArgument = PhoenixCompliantHelper
					.buildValueList(badContacts);

			// Perform the DataCollector removal
			Uri dataUri = DataCollector.Data.CONTENT_URI;
			// The IDs are put directly into the selection string, so no selection arguments are
			// passed.
			String dataSel = "contact_id" + " IN "
					+ inArgument;
			String[] dataSelArgs = null;

			RuleCheckerUtils.logd(TAG, "Delete DataCollector data WHERE "
					+ dataSel);
			// Deletes every Data Collector row for each listed contact, not just one row per
			// contact.
			int numRowsDeleted = cr.delete(dataUri, dataSel, dataSelArgs);
			RuleCheckerUtils.logd(TAG, "Number of DataCollector rows deleted: "
					+ numRowsDeleted);
		}
	}

	// Check all the Contacts in the given HashSet, to determine which ones
	// still reside in the primary Contacts database
	protected HashSet<Long> getExistingContacts(HashSet<Long> contactSet) {
		// The result is empty for null or empty input, and null when the query gives no cursor.
		HashSet<Long> existingContactIds = new HashSet<Long>();

		// Check contacts provided
		if ((contactSet != null) && (contactSet.size() > 0)) {
			ContentResolver cr = this.getContentResolver();

			// Construct selection list of contact IDs to query
			String inArgument = PhoenixCompliantHelper
					.buildValueList(contactSet);

			// Perform the primary Contact database query
			Uri conUri = ContactsContract.Contacts.CONTENT_URI;
			String[] conProj = { ContactsContract.Contacts._ID };
			String conSel = ContactsContract.Contacts._ID + " IN " + inArgument;
			String[] conSelArgs = null;
			String conSort = ContactsContract.Contacts._ID + " ASC";

			RuleCheckerUtils.logd(TAG, "Query Contacts WHERE " + conSel);
			Cursor cCon = cr.query(conUri, conProj, conSel, conSelArgs, conSort);

			if (cCon != null) {
				// The finally block closes the cursor even if getColumnIndexOrThrow throws.
				try {
					while (cCon.moveToNext()) {
						long contactId = cCon.getLong(cCon
								.getColumnIndexOrThrow(ContactsContract.Contacts._ID));

						// Append existing contact ID to the list
						existingContactIds.add(contactId);
					}
				} finally {
					cCon.close();
				}
			} else {
				existingContactIds = null;
			}
		}

		return existingContactIds;
	}

	// Returns a subset of Contacts from the list provided, more easily
	// manageable as a starting point for future SQL queries
	protected HashSet<Long> getContactSet(HashSet<Long> dataContactIds,
			int maxContacts) {
		// This changes the source set: up to maxContacts IDs are moved out of dataContactIds and
		// into the returned set. If an exception is caught partway through, the IDs already moved
		// stay moved.
		HashSet<Long> contactSet = new HashSet<Long>();

		// Abort if source is empty
		if ((dataContactIds != null) && (dataContactIds.size() > 0)) {
			int numContacts = 0;
			// Transfer some number of contacts to a temporary working list
			try {
				Iterator<Long> iter = dataContactIds.iterator();
				while ((numContacts < maxContacts) && (iter.hasNext())) {
					Long id = iter.next();
					if (id != null) {
						RuleCheckerUtils.logd(TAG, "Transfer Contact ID "
								+ id.toString());
						contactSet.add(id);
						++numContacts;
						// Removing through the iterator avoids a ConcurrentModificationException
						// while iterating.
						iter.remove();
					} else {
						RuleCheckerUtils.logd(TAG, "Contact ID is null");
						// Null entries are dropped without counting toward maxContacts, so the
						// loop still makes progress.
						iter.remove();
					}
				}

			} catch (Exception e) {
				RuleCheckerUtils.logd(TAG,
						"Exception while transferring contact subset: "
								+ e.toString());
			}

			RuleCheckerUtils.logd(TAG, "Number of Contact IDs transferred: "
					+ String.valueOf(numContacts));
		} else {
			RuleCheckerUtils.logd(TAG, "No Contact IDs to transfer.");
		}

		return contactSet;
	}

	// Retrieve a list of ALL of the Contact IDs represented in the Local Data
	// Collector database
	protected HashSet<Long> getDataContactIds() {
		HashSet<Long> dataContactIds = new HashSet<Long>();
		ContentResolver cr = this.getContentResolver();

		Uri dataUri = DataCollector.Data.CONTENT_URI;
		// Only extract the distinct contact IDs from the DataCollector.Data viewpoint
		String[] dataProj = { "DISTINCT " + "contact_id" + " AS "
				+ "contact_id" };
		String dataSel = null;
		String[] dataSelArgs = null;
		String dataSort = "contact_id" + " ASC";
		Cursor cData = cr.query(dataUri, dataProj, dataSel, dataSelArgs,
				dataSort);
		if (cData != null) {
			try {
				while (cData.moveToNext()) {
					long contactId = cData.getLong(cData
							.getColumnIndexOrThrow("contact_id"));

					RuleCheckerUtils.logd(TAG, "\tData collector Contact ID "
							+ String.valueOf(contactId));

					dataContactIds.add(contactId);
				}
			} finally {
				cData.close();
			}
		}

		return dataContactIds;
	}

}
