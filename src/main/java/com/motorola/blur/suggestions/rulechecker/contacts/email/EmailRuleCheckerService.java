package com.motorola.blur.suggestions.rulechecker.contacts.email;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.blur.provider.dataCollector.DataCollector;
import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * <p>
 * Perform Rule Checks for EMAIL:
 * <ul>
 * <li>EMAIL Frequency: blur_rule_email_frequent_01 ... blur_rule_email_frequent_10</li>
 * <li>EMAIL Outbound: blur_rule_email_frequent_out</li>
 * <li>EMAIL Outbound-High: blur_rule_email_frequent_out_high</li>
 * <li>EMAIL Time: blur_rule_email_timeblock_frequent_out</li>
 * </ul>
 * </p>
 */
public class EmailRuleCheckerService extends BaseRuleCheckerService {

	/**
	 * Used for LOG messages tagging.
	 */
	protected static final String TAG = EmailRuleCheckerService.class.getSimpleName();

	/**
	 * Poll Interval for EMAIL
	 */
	public static final int POLL_INTERVAL_SEC = 15 * 60;

	/**
	 * 10 minutes
	 */
	public static final int MIN_CHECK_INTERVAL_SEC = 10 * 60;

	public static final String ACTION_RULE_REGISTER_EMAIL = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_EMAIL";

	public static final String ACTION_RULE_CHECK_EMAIL = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_EMAIL";

	/**
	 * Default Constructor. No members to initialize. Values passed to
	 * super-class provides API Actions and polling conditions.
	 */
	public EmailRuleCheckerService() {
		// Polls every 900 s (15 × 60), with a 600 s (10 × 60) minimum check interval.
		super(ACTION_RULE_REGISTER_EMAIL, ACTION_RULE_CHECK_EMAIL, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
	}

	/**
	 * Perform overall agglomeration of all necessary RULE checks to be
	 * performed.
	 *
	 * @return TRUE if Rule Checking completed successfully
	 */
	@Override
	public boolean checkRule() {
		boolean isSuccess = true;
		RuleCheckerUtils.logv(TAG, "checkRule EMAIL");
		// Each check call sits on the left of the &&, so every check still runs after an earlier
		// one fails. Swapping the operands would skip the remaining checks.
		isSuccess = checkEmailFreq() && isSuccess;
		isSuccess = checkEmailOutbound() && isSuccess;
		isSuccess = checkEmailOutboundHigh() && isSuccess;
		isSuccess = checkEmailOutTimeblock() && isSuccess;
		return isSuccess;
	}

	/*
	 * =====================================================================
	 * Private helpers - To provide specific RULE checking
	 * =====================================================================
	 */

	/*
	 * ================================================ 
	 * FREQ
	 * ================================================
	 */

	/**
	 * Marks Contacts and Data with the "Frequent EMAIL" rules
	 * blur_rule_email_frequent_01 ... blur_rule_email_frequent_10, according
	 * to their outbound EMAIL totals.
	 *
	 * @return TRUE if successfully completed
	 */
	private boolean checkEmailFreq() {
		RuleCheckerUtils.logi(TAG, "BEGIN checkEmailFreq");

		final ContentResolver cr = getContentResolver();

		final String[] FREQ_RULE_MIMETYPES = {
			"vnd.android.cursor.item/blur_rule_email_frequent_01",
			"vnd.android.cursor.item/blur_rule_email_frequent_02",
			"vnd.android.cursor.item/blur_rule_email_frequent_03",
			"vnd.android.cursor.item/blur_rule_email_frequent_04",
			"vnd.android.cursor.item/blur_rule_email_frequent_05",
			"vnd.android.cursor.item/blur_rule_email_frequent_06",
			"vnd.android.cursor.item/blur_rule_email_frequent_07",
			"vnd.android.cursor.item/blur_rule_email_frequent_08",
			"vnd.android.cursor.item/blur_rule_email_frequent_09",
			"vnd.android.cursor.item/blur_rule_email_frequent_10"
		};
		// The switches below hard-code cases 1 to 10, so this array must keep exactly ten entries,
		// or the cases must change with it.
		final int NUM_RULES = FREQ_RULE_MIMETYPES.length;
		int ruleIdx;

		// Structures to hold mappings of data to contact ids
		final HashSet<Long>[] contactIdArr = new HashSet[NUM_RULES];
		for (ruleIdx = 0; ruleIdx < contactIdArr.length; ruleIdx++) {
			contactIdArr[ruleIdx] = new HashSet<Long>();
		}

		/*
		 * EMAIL FREQ CONTACTS
		 *
		 * DataCollector Data content URI and projections for CONTACTS
		 */
		Uri dataCollectorUri;
		String[] proj;
		String selection;
		String[] selectArgs;
		String sort;

		dataCollectorUri = DataCollector.Data.DataCollectorContactsCount.DATACOLLECTOR_CONTACTS_TOTAL_CONTENT_URI;
		proj = new String[] { "contact_id", // 0
			"total" // 1
		};
		// Outbound EMAIL entries only (data1 = 1)
		selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?" + " AND "
			+ "data1" + "=?";
		selectArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
				String.valueOf(1) };
		sort = null;

		Cursor cContact = cr.query(dataCollectorUri, proj, selection, selectArgs, sort);
		if (null != cContact) {
			final long count = cContact.getCount();
			RuleCheckerUtils.logv(TAG, "EMAIL FREQ Contacts (OUTBOUND Only) " + count);
			long cId, total;
			while (cContact.moveToNext()) {
				cId = cContact.getLong(cContact.getColumnIndexOrThrow("contact_id"));
				total = cContact.getLong(cContact.getColumnIndexOrThrow("total"));
				RuleCheckerUtils.logv(TAG, "\t" + total + " Contact ID " + String.valueOf(cId));

				// Totals of 10 or more are capped at the last rule
				int ref = (int) total;
				// Example: a total of 3 enters case 3 and falls through cases 2 and 1, adding the
				// contact at indexes 2, 1 and 0 (rules _03, _02, _01). A total of 25 is capped to
				// 10 and marks all ten rules. A total of 0 or less hits default and marks none.
				if (ref > NUM_RULES) {
					ref = NUM_RULES;
				}
				// Falls through so a total of N marks the first N rules
				switch (ref) {
					case 10:
						ref--;
						contactIdArr[ref].add(cId);
					case 9:
						ref--;
						contactIdArr[ref].add(cId);
					case 8:
						ref--;
						contactIdArr[ref].add(cId);
					case 7:
						ref--;
						contactIdArr[ref].add(cId);
					case 6:
						ref--;
						contactIdArr[ref].add(cId);
					case 5:
						ref--;
						contactIdArr[ref].add(cId);
					case 4:
						ref--;
						contactIdArr[ref].add(cId);
					case 3:
						ref--;
						contactIdArr[ref].add(cId);
					case 2:
						ref--;
						contactIdArr[ref].add(cId);
					case 1:
						ref--;
						contactIdArr[ref].add(cId);
						break;
					default:
						// Totals below 1 are not marked
						break;
				}
			}
			cContact.close();
		}

		/*
		 * EMAIL FREQ DATA
		 *
		 * DataCollector Data content URI and projections for DATA
		 */
		dataCollectorUri = DataCollector.Data.DataCollectorDataCount.DATACOLLECTOR_DATA_TOTAL_CONTENT_URI;
		proj = new String[] { "contact_data_id", // 0
			"contact_id", // 1
			"total" // 2
		};

		// Data id to contact id mappings for every rule
		final HashMap<Long, Long>[] dataIdMapArr = new HashMap[NUM_RULES];
		for (ruleIdx = 0; ruleIdx < dataIdMapArr.length; ruleIdx++) {
			dataIdMapArr[ruleIdx] = new HashMap<Long, Long>();
		}

		// Reuses the selection, arguments and sort of the contact query unchanged, so both queries
		// always filter the same rows; changing one query means changing both.
		Cursor cData = cr.query(dataCollectorUri, proj, selection, selectArgs, sort);

		if (null != cData) {
			final long count = cData.getCount();
			RuleCheckerUtils.logv(TAG, "EMAIL FREQ Data (OUTBOUND Only) " + count);
			long dataId, cId, total;
			while (cData.moveToNext()) {
				dataId = cData.getLong(cData.getColumnIndexOrThrow("contact_data_id"));
				cId = cData.getLong(cData.getColumnIndexOrThrow("contact_id"));
				total = cData.getLong(cData.getColumnIndexOrThrow("total"));
				RuleCheckerUtils.logv(TAG, "\t" + total + " Data ID " + String.valueOf(dataId) + " Contact ID "
						+ String.valueOf(cId));

				// Totals of 10 or more are capped at the last rule
				int ref = (int) total;
				// Same capping and fall-through as the contact loop: a total of N adds this data
				// id to the first N rules.
				if (ref > NUM_RULES) {
					ref = NUM_RULES;
				}
				// Falls through so a total of N marks the first N rules
				switch (ref) {
					case 10:
						ref--;
						// A data id seen on more than one row keeps the contact id of its last
						// row.
						dataIdMapArr[ref].put(dataId, cId);
					case 9:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 8:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 7:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 6:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 5:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 4:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 3:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 2:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
					case 1:
						ref--;
						dataIdMapArr[ref].put(dataId, cId);
						break;
					default:
						// Totals below 1 are not marked
						break;
				}
			}
			cData.close();
		}

		// Bulk delete all the contacts associated for these rules
	    // Bulk insert/re-insert of the data rules
		for (ruleIdx = 0; ruleIdx < contactIdArr.length; ruleIdx++) {
            RuleCheckerUtils.logv(TAG, "Rule " + FREQ_RULE_MIMETYPES[ruleIdx] + " Contact IDs " + contactIdArr[ruleIdx].toString()
                       + " Data IDs " + dataIdMapArr[ruleIdx].toString());
		    // Each rule is wiped from all contacts and data before re-marking, so a contact whose
		    // total dropped loses its higher rules. This runs even when a query returned no
		    // cursor, in which case the sets are empty and the rules end up cleared everywhere.
		    clearContactsRule(FREQ_RULE_MIMETYPES[ruleIdx], null, null);
		    markContactsRule(FREQ_RULE_MIMETYPES[ruleIdx], contactIdArr[ruleIdx]);

		    clearDataRule(FREQ_RULE_MIMETYPES[ruleIdx], null, null);
		    markDataRule(FREQ_RULE_MIMETYPES[ruleIdx], dataIdMapArr[ruleIdx]);
		}

		final boolean isSuccess = true;
		RuleCheckerUtils.logv(TAG, "END checkEmailFreq: " + String.valueOf(isSuccess));
		return isSuccess;
	}

	

	/*
     * ================================================
     * OUTBOUND
     * ================================================
     */

    /**
     * Marks Contacts with the "blur_rule_email_frequent_out" rule. DBQuery via
     * DATA COLLECTOR EMAIL COUNTS
     *
     * @return TRUE if successfully completed
     */
    private boolean checkEmailOutbound() {
    	RuleCheckerUtils.logv(TAG, "BEGIN checkEmailOutbound");

    	boolean isSuccess = true;

        // Outbound EMAIL entries only (data1 = 1)
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?" + " AND "
            + "data1" + "=?";
        String[] selectArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                String.valueOf(1) };
        String sort = null;

        Uri contactUri = DataCollector.Data.DataCollectorContactsCount.DATACOLLECTOR_CONTACTS_TOTAL_CONTENT_URI;
        // Same selection as checkEmailOutboundHigh. Only the minimum total appended to both count
        // URIs and the rule name differ.
        contactUri = ContentUris.withAppendedId(contactUri, THRESHOLD_FREQUENTOUT_OUTBOUND);

        Uri dataUri = DataCollector.Data.DataCollectorDataCount.DATACOLLECTOR_DATA_TOTAL_CONTENT_URI;
        dataUri = ContentUris.withAppendedId(dataUri, THRESHOLD_FREQUENTOUT_OUTBOUND);

        // isSuccess is still true at this point, so the helper's result alone decides the outcome.
        if (isSuccess
            && checkRuleViaDataCollectorCount("vnd.android.cursor.item/blur_rule_email_frequent_out",
                    contactUri, dataUri, selection, selectArgs, sort, "EMAIL OUTBOUND")) {
            isSuccess = true;
        }
        else {
            isSuccess = false;
        }

        RuleCheckerUtils.logv(TAG, "END checkEmailOutbound: " + String.valueOf(isSuccess));
        return isSuccess;
    }

    /**
     * Marks Contacts with the "blur_rule_email_frequent_out_high" rule. DBQuery
     * via DATA COLLECTOR EMAIL COUNTS
     *
     * @return TRUE if successfully completed
     */
    private boolean checkEmailOutboundHigh() {
        RuleCheckerUtils.logv(TAG, "BEGIN checkEmailOutbound-HIGH");

        boolean isSuccess = true;

        // Outbound EMAIL entries only (data1 = 1)
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?" + " AND "
            + "data1" + "=?";
        String[] selectArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                String.valueOf(1) };
        String sort = null;

        Uri contactUri = DataCollector.Data.DataCollectorContactsCount.DATACOLLECTOR_CONTACTS_TOTAL_CONTENT_URI;
        contactUri = ContentUris.withAppendedId(contactUri, THRESHOLD_FREQUENTOUT_HIGH_OUTBOUND);

        Uri dataUri = DataCollector.Data.DataCollectorDataCount.DATACOLLECTOR_DATA_TOTAL_CONTENT_URI;
        dataUri = ContentUris.withAppendedId(dataUri, THRESHOLD_FREQUENTOUT_HIGH_OUTBOUND);

        if (isSuccess
            && checkRuleViaDataCollectorCount("vnd.android.cursor.item/blur_rule_email_frequent_out_high",
                    contactUri, dataUri, selection, selectArgs, sort, "EMAIL OUTBOUND-HIGH")) {
            isSuccess = true;
        }
        else {
            isSuccess = false;
        }

        RuleCheckerUtils.logv(TAG, "END checkEmailOutbound-HIGH: " + String.valueOf(isSuccess));
        return isSuccess;
    }


    /*
     * ================================================
     * TIMEBLOCK
     * ================================================
     */

    /**
     * Marks Contacts with the "blur_rule_email_timeblock_frequent_out" rule.
     * DBQuery via DATA COLLECTOR EMAIL COUNTS with the hour of day occurring
     * within +/- 1-hr of now
     *
     * @return TRUE if successfully completed
     */
    private boolean checkEmailOutTimeblock() {
        RuleCheckerUtils.logv(TAG, "BEGIN checkEmailOutTimeblock");

        boolean isSuccess = true;

        // Determine the +/- Hour Eligible for Timeslot
        int minHour = 0, maxHour = 0;
        final int HOUR_SLOT_BUFFER = 1;
        Date now = new Date();
        try {
            final Calendar cal = Calendar.getInstance();
            cal.setTime(now);
            // HOUR_OF_DAY is already 0 to 23. Adding 24 before subtracting keeps minHour
            // non-negative: hour 10 gives 9..11, hour 0 gives 23..1, and hour 23 gives 22..0.
            int nowHour = cal.get(Calendar.HOUR_OF_DAY) % 24;
            minHour = (nowHour + 24 - HOUR_SLOT_BUFFER) % 24;
            maxHour = (nowHour + HOUR_SLOT_BUFFER) % 24;
            RuleCheckerUtils.logv(TAG, "NOW Hour:" + nowHour + " Min:" + minHour + " Max:" + maxHour + " for Date "
                    + now.toString());

        } catch (Exception e) {
            // On failure both bounds stay 0, so only rows with hour 0 match.
            RuleCheckerUtils.logw(TAG, "Unable to compute hour of day for NOW " + now + " - " + e.toString());
        }

        // Outbound EMAIL entries only (data1 = 1), within the hour slot (data10)
        final StringBuilder sb = new StringBuilder();
        sb.append(ContactsContract.CommonDataKinds.Email.MIMETYPE + "=?");
        sb.append(" AND ");
        sb.append("data1" + "=?");
        sb.append(" AND ");
        {
            // Formulate the BETWEEN +/- 1-Hr Timeslot of Interest
            sb.append("(");
            // Base composition of the Minimum hour of interest
            sb.append("data10" + "+0>=?+0");

            // OR when the timeslot wraps over midnight
            String operand = (minHour <= maxHour ? " AND " : " OR ");
            sb.append(operand);

            // Base composition of the Maximum hour of interest
            sb.append("data10" + "+0<=?+0");
            sb.append(")");
        }

        final String selection = sb.toString();
        // The order must match the four placeholders: mimetype, data1, then minHour and maxHour.
        final String[] selectArgs = new String[] { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
            String.valueOf(1),
            String.valueOf(minHour), String.valueOf(maxHour) };
        final String sort = null;

        Uri contactUri = DataCollector.Data.DataCollectorContactsCount.DATACOLLECTOR_CONTACTS_TOTAL_CONTENT_URI;
        // Both count URIs carry the time-block minimum total here.
        contactUri = ContentUris.withAppendedId(contactUri, THRESHOLD_FREQUENTOUT_OUTBOUND_TIMEBLOCK);

        Uri dataUri = DataCollector.Data.DataCollectorDataCount.DATACOLLECTOR_DATA_TOTAL_CONTENT_URI;
        dataUri = ContentUris.withAppendedId(dataUri, THRESHOLD_FREQUENTOUT_OUTBOUND_TIMEBLOCK);

        if (isSuccess
            && checkRuleViaDataCollectorCount("vnd.android.cursor.item/blur_rule_email_timeblock_frequent_out",
                    contactUri, dataUri, selection, selectArgs, sort, "EMAIL OUT/TIMEBLOCK")) {
            isSuccess = true;
        }
        else {
            isSuccess = false;
        }

        RuleCheckerUtils.logv(TAG, "END checkEmailOutTimeblock: " + String.valueOf(isSuccess));
        return isSuccess;
    }

}
