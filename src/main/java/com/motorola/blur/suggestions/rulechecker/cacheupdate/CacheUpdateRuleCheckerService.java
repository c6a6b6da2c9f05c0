/*
 * Rule-checker service for refreshing the suggestions cache. A start intent carrying the
 * update-cached-suggestions action queues at most one check-rule message on the base handler. When
 * the base runs checkRule, it issues an empty update on the suggestions contacts update URI and
 * logs the returned count. The base constructor receives the register and check actions, a zero
 * poll interval and a ten-minute minimum check interval.
 */
package com.motorola.blur.suggestions.rulechecker.cacheupdate;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;

import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerService;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

public class CacheUpdateRuleCheckerService extends BaseRuleCheckerService {
    protected static final String TAG = CacheUpdateRuleCheckerService.class.getSimpleName();

    public static final String ACTION_RULE_REGISTER_CACHE_UPDATE = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_CACHE_UPDATE";
    public static final String ACTION_RULE_CHECK_CACHE_UPDATE = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_CACHE_UPDATE";
    /**
     * Passed to the base as the poll interval; it is zero here, while the calendar checker uses 30
     * minutes.
     */
    public static final int POLL_INTERVAL_SEC = 0;
    public static final int MIN_CHECK_INTERVAL_SEC = (10*60); //10min

    /**
     * This service's own message token reuses the base's MIN_MESSAGE_TOKEN_VALUE, and hasMessages
     * looks for it.
     */
    protected static final int TOKEN_UPDATE_CACHED_SUGGESTIONS = MIN_MESSAGE_TOKEN_VALUE;

    public CacheUpdateRuleCheckerService() {
        super(ACTION_RULE_REGISTER_CACHE_UPDATE, ACTION_RULE_CHECK_CACHE_UPDATE, POLL_INTERVAL_SEC, MIN_CHECK_INTERVAL_SEC);
    }

    @Override
    public boolean hasMessages() {
        // Checks the shared base handler for a pending message carrying this service's token.
        return mHandler.hasMessages(TOKEN_UPDATE_CACHED_SUGGESTIONS);
    }

    /**
     * Process specific action to start or stop this service.
     *
     * @returns the start mode of this service (always sticky).
     */
    @Override
    public int processOnStartCommand(Intent intent, int flags, int startId) {
        // This flag is never reassigned, so the null-intent and null-action paths also return
        // START_STICKY.
        boolean bCheckSchedule = true;

        if(intent != null) {
            String action = intent.getAction();
            if(action != null) {
                Message msg = null;
                // A zero delay means a newly created message is handled as soon as the handler
                // reaches it.
                long msecDelay = 0;

                if(action.equals("com.motorola.blur.suggestions.intent.action.ACTION_UPDATE_CACHED_SUGGESTIONS")) {
                    RuleCheckerUtils.logi(TAG, "Processing ACTION_UPDATE_CACHED_SUGGESTIONS");

                    // Only queue an update if none is pending yet.
                    msg = createMessageIfNotQueued(BaseRuleCheckerHandler.TOKEN_CHECK_RULE);
                    // A null message means a check-rule message is already queued, so repeated
                    // start requests collapse into one pending update.
                    if (msg == null) {
                        RuleCheckerUtils.logi(TAG,
                                "Suggested Contacts/Data cache update already pending (ignoring this request)");
                    }
                }
                else {
                    RuleCheckerUtils.logw(TAG, "Unrecognized action "+action);
                }

                if(msg != null) {
                    mHandler.sendMessageDelayed(msg, msecDelay);
                }
            }
            else {
                RuleCheckerUtils.logi(TAG, "NULL Intent ACTION");
            }
        }
        else {
            RuleCheckerUtils.logi(TAG, "NULL Intent");
        }

        return bCheckSchedule ? Service.START_STICKY : Service.START_NOT_STICKY;
    }


    /**
     * Do the work of checking the rules.
     */
    @Override
    public boolean checkRule() {
        boolean bRet = true;
        RuleCheckerUtils.logi(TAG, "checkRule UPDATE SUGGESTIONS CACHE");

          // The count is only logged, and checkRule reports success even when updateSuggestions
          // returned 0 after an exception.
          int cached = updateSuggestions();
          RuleCheckerUtils.logi(TAG, "CACHED_SUGGESIONS "+String.valueOf(cached));

        return bRet;
    }


    /**
     * Sends an update with empty ContentValues and no selection to the update URI, so the provider
     * decides what to recalculate; the result is its row count, or 0 if the call threw.
     */
    protected int updateSuggestions() {
        final Uri CALC_URI =  Suggestions.Contacts.CONTENT_UPDATE_URI;
        ContentResolver cr = getContentResolver();
        int iRet = 0;

        try {
            ContentValues args = new ContentValues();
            iRet = cr.update(CALC_URI, args, null, null);
        } catch (Exception e) {
            // The failure is swallowed and logged only at debug level, so callers see 0 rather
            // than an exception.
            RuleCheckerUtils.logd(TAG, "Exception: " + e.getMessage());
        }

        return iRet;
    }
}
