package com.motorola.blur.suggestions.rulechecker.contacts.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

import java.util.HashSet;

/**
 * <p>
 * Perform Rule Checks for Starred Contacts, marking them with the
 * "vnd.android.cursor.item/blur_rule_starred" rule.
 * </p>
 */
public class StarredRuleCheckerService extends BaseRuleCheckerService {

	/**
	 * Used for LOG messages tagging.
	 */
	protected static final String TAG = StarredRuleCheckerService.class.getSimpleName();

	/**
	 * Poll Intervals for Starred
	 */
	public static final int POLL_INTERVAL_SEC = 15 * 60;

	/**
	 * 60 seconds
	 */
	public static final int MIN_CHECK_INTERVAL_SEC = 60;

	public static final String ACTION_RULE_REGISTER_STARRED = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_STARRED";

	public static final String ACTION_RULE_CHECK_STARRED = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_STARRED";

	/**
	 * Default Constructor. No members to initialize. Values passed to
	 * super-class provides API Actions and polling conditions.
	 */
	public StarredRuleCheckerService() {
		// Polls every 900 s (15 × 60), with a 60 s minimum check interval.
		super(ACTION_RULE_REGISTER_STARRED, ACTION_RULE_CHECK_STARRED, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
	}

	/**
	 * Performs the starred contacts rule check.
	 *
	 * @return TRUE if Rule Checking completed successfully
	 */
	@Override
	public boolean checkRule() {
		boolean isSuccess = true;
		RuleCheckerUtils.logv(TAG, "checkRule STARRED");
		// Only one check runs here. The AND keeps a failure sticky if more checks are appended
		// after it.
		isSuccess = checkStarred() && isSuccess;
		return isSuccess;
	}

	/*
	 * ================================================ 
	 * STARRED
	 * ================================================
	 */

	/**
	 * Marks visible starred Contacts with the starred rule.
	 *
	 * @return TRUE if successfully completed
	 */
	private boolean checkStarred() {
		RuleCheckerUtils.logi(TAG, "BEGIN checkStarred");

		final ContentResolver cr = getContentResolver();

		// Contact ids to be marked with the rule
		final HashSet<Long> contactIds = new HashSet<Long>();

		/*
		 * STARRED
		 */
		final Uri uri = ContactsContract.Contacts.CONTENT_URI;
		final String[] proj = { ContactsContract.Contacts._ID, // 0
				ContactsContract.Contacts.STARRED, // 1
				ContactsContract.Contacts.DISPLAY_NAME // 2
		};
		// Phone's IN_VISIBLE_GROUP and STARRED constants carry the same column names as the
		// Contacts ones. This keeps only contacts that are visible and starred (both non-zero).
		final String selection = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "<>?" + " AND "
				+ ContactsContract.CommonDataKinds.Phone.STARRED + "<>?";
		final String[] selectArgs = new String[] { String.valueOf(0), String.valueOf(0) };
		final String sort = null;

		final Cursor c = cr.query(uri, proj, selection, selectArgs, sort);
		if (null != c) {
			final long count = c.getCount();
			RuleCheckerUtils.logi(TAG, "STARRED " + count);
			long cId, starred;
			String name;
			while (c.moveToNext()) {
				cId = c.getLong(c.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
				name = c
						.getString(c
								.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
				// Read by the Phone.STARRED name, which is the same column as the Contacts.STARRED
				// entry in the projection.
				starred = c.getLong(c
						.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.STARRED));
				RuleCheckerUtils.logi(TAG, "\t" + starred + " Contact ID " + String.valueOf(cId) + " " + name);
				contactIds.add(cId);
			}
			c.close();
		} else {
			// The contacts could not be read: the rule stays as it is and the check fails
			return false;
		}

		// Clearing the rule from every contact first makes each run a full rebuild, so contacts no
		// longer starred lose the rule.
		clearContactsRule("vnd.android.cursor.item/blur_rule_starred", null, null);
		markContactsRule("vnd.android.cursor.item/blur_rule_starred", contactIds);

		final boolean isSuccess = true;
		RuleCheckerUtils.logi(TAG, "Contact IDs " + contactIds.toString());
		RuleCheckerUtils.logi(TAG, "END checkStarred: " + String.valueOf(isSuccess));
		return isSuccess;
	}

}
