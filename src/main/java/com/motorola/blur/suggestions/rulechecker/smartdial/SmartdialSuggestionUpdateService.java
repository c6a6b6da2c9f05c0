/*
 * Rebuilds the smart-dial suggestion score table. It clears the contacts provider's
 * suggestion_score URI, reads contact ids from the suggestions PhoneText provider in cursor order,
 * and bulk-inserts up to 500 of them with falling scores. The constructor gives the base service
 * its actions and intervals, and checkRule runs the rebuild.
 */
package com.motorola.blur.suggestions.rulechecker.smartdial;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

import java.util.ArrayList;

/**
 * This Service implements rule for Smartdial suggestion
 */
public class SmartdialSuggestionUpdateService extends BaseRuleCheckerService {

    public static final String SUGGESTED_CONTACT_ID = "suggested_contact_id";
    public static final String SUGGESTED_CONTACT_SCORE = "suggested_contact_score";
    public static final String ACTION_RULE_REGISTER_UPDATE_SMARTDIAL_DB =
			"com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_REGISTER_UPDATE_SMARTDIAL_DB";
    public static final String ACTION_RULE_UPDATE_SMARTDIAL_DB =
			"com.motorola.blur.datacollector.service.intent.action.ACTION_RULE_UPDATE_SMARTDIAL_DB";
    //default 2 hrs
    public static final int POLL_INTERVAL_SEC = 7200;
    //default 1 hr minimum check interval
    public static final int MIN_CHECK_INTERVAL_SEC = 3600;
    /**
     * Caps how many contacts are scored and is also the top score, so the first row gets 500 and
     * the 500th gets 1.
     */
    public static final int MAX_SUGGESTION = 500;

    // List of messages this service handles
    protected static final int TOKEN_UPDATE_SMARTDIAL_DB = MIN_MESSAGE_TOKEN_VALUE;
    protected static final String TAG = SmartdialSuggestionUpdateService.class.getSimpleName();

    /**
     * Only contact_id is read, so it is fetched below by column index 0.
     */
    private static final String[] SMART_CONTACTS_PROJECTION = new String[] {
            "contact_id",
    };

    public SmartdialSuggestionUpdateService() {
        super(ACTION_RULE_REGISTER_UPDATE_SMARTDIAL_DB,
			ACTION_RULE_UPDATE_SMARTDIAL_DB,  
			POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    @Override
    public boolean hasMessages() {
        return mHandler.hasMessages(TOKEN_UPDATE_SMARTDIAL_DB);
    }

    @Override
    public boolean checkRule() {
		RuleCheckerUtils.logi(TAG, "SmartdialSuggestionUpdateService -- checkRule");
		return updateSmartDialScore();
    }

	protected boolean updateSmartDialScore() {
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		// The same URI is cleared first and refilled at the end, so an empty or failed query
		// leaves the table empty.
		Uri u = Uri.parse("content://com.android.contacts/smartdialer/suggestion_score");
		// delete old suggestion scores table first
		getContentResolver().delete(u, null, null);

		// read suggested contacts
		Cursor cur = null;
		Uri uri = Suggestions.Contacts.PhoneText.CONTENT_URI;
		try {
			cur = getContentResolver().query(uri,
				SMART_CONTACTS_PROJECTION,
				null,
				null,
				null);
			if (cur != null) {
				int loop = 0;
				int count = cur.getCount();
				// The early return still runs the finally block, so the cursor is closed.
				if (count == 0) {
					RuleCheckerUtils.logi(TAG, "no suggestion contact");
					return true;
				}
				// moveToNext is tested before the limit, so on a 501st pass the cursor advances
				// but that row is dropped.
				while (cur.moveToNext() && loop < MAX_SUGGESTION) {
					ContentValues val = new ContentValues();
					RuleCheckerUtils.logi(TAG, "contact id=" + cur.getLong(0) + ", score="+(MAX_SUGGESTION - loop));
					val.put(SUGGESTED_CONTACT_ID, cur.getLong(0));
					// Score is MAX_SUGGESTION minus position: loop 0 gives 500 and loop 3 gives
					// 497, so earlier rows rank higher.
					val.put(SUGGESTED_CONTACT_SCORE, MAX_SUGGESTION - loop);
					values_array.add(val);
					loop++;
				}
			} else {
				RuleCheckerUtils.loge(TAG, "cursor is null");
			}
		} finally {
			if(cur != null) {
				cur.close();
			}
		}

		// Skips the insert when nothing was collected, as with a null cursor.
		if (values_array.size() > 0) {
			getContentResolver().bulkInsert(u, values_array.toArray(new ContentValues[0]));
		}

		// Every path that ends without an exception returns true, including a null or empty
		// cursor.
		return true;
	}
}
