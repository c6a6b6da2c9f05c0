/*
 * Checks each incoming broadcast and routes it by its action. The scheduler-started action starts
 * a service named by the action string given to the constructor, and any other action goes to
 * processIntent. onReceive is final, so subclasses change behaviour only through that constructor
 * argument and by overriding processIntent, which returns false here, so every such action is
 * logged as unrecognized.
 */
package com.motorola.blur.suggestions.rulechecker.base;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.motorola.blur.suggestions.util.RuleCheckerUtils;

public class BaseRuleCheckerReceiver extends BroadcastReceiver {

	protected static final String TAG = BaseRuleCheckerReceiver.class.getSimpleName();
    /**
     * Set once by the constructor. It stays null when the constructor gets null, and then
     * startService only logs a warning.
     */
    private String mServiceAction = null;

    // Force all implementations to use alternate constructor.
    @SuppressWarnings("unused")
    private BaseRuleCheckerReceiver() {}
    
	protected BaseRuleCheckerReceiver(String serviceAction) {
		super();
		
	    if (serviceAction != null) {
	        mServiceAction = serviceAction.trim();
	    }
	}
	
    /**
     * Hook for subclasses: return true when the action was handled. Returning false makes
     * onReceive log the action as unrecognized.
     */
    public boolean processIntent(Context context, Intent intent) {
        return false;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            RuleCheckerUtils.loge(TAG, "Cannot handle null Context or null Intent.");
            return;
        }

        RuleCheckerUtils.logi(TAG, intent.toString());

        final String action = intent.getAction();
        if (action == null) {
            RuleCheckerUtils.logw(TAG, "Cannot handle null ACTION");
            return;
        }

        // If this broadcast action came from the scheduler, (re)-register with it.
        if (action.equals("com.motorola.blur.suggestions.intent.action.ACTION_SCHEDULER_STARTED")) {
            RuleCheckerUtils.logi(TAG, "Force service to register or re-register with polling scheduler.");
            // Send start to service, so it can register.
            startService(context);
        } else {
            // Let subclass handle the broadcast
            RuleCheckerUtils.logi(TAG, "Passing broadcast action " + action + " to subclass handler");
            boolean isIntentProcessed = processIntent(context, intent);
            if (!isIntentProcessed) {
                RuleCheckerUtils.logw(TAG, "Unrecognized action " + action);
            }
        }
    }

    private final void startService(Context context) {
        // isEmpty catches both null and an all-whitespace action, which trimming in the
        // constructor turned into an empty string.
        if (!TextUtils.isEmpty(mServiceAction)) {
            final Intent intent = new Intent();
            intent.setAction(mServiceAction);
            // startService returns null when no service matches. That case is only logged and
            // never reported back to onReceive.
            final ComponentName cn = context.startService(intent);
            if (cn != null) {
                RuleCheckerUtils.logi(TAG, "Found service " + cn.flattenToString());
            } else {
                RuleCheckerUtils.logw(TAG, "Cannot start Service for ACTION " + mServiceAction);
            }
        } else {
            RuleCheckerUtils.logw(TAG, "Cannot start service with NULL or blank Intent action");
        }
    }
}
