/*
 * Receives broadcasts and turns a call-log add-entry broadcast into a request to start the phone
 * rule-check service. It registers with the base receiver under its own action string. It reports
 * the intent as handled only when the service start resolved to a component.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.phone;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

public class PhoneRuleCheckerReceiver extends BaseRuleCheckerReceiver {

    protected final static String TAG = PhoneRuleCheckerReceiver.class.getSimpleName();

    static final String mActionServiceRegister =
            "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_PHONE";

    public PhoneRuleCheckerReceiver() {
        super(mActionServiceRegister);
    }

    @Override
    public boolean processIntent(Context context, Intent intent) {
        String action = intent.getAction();
        boolean isHandled = false;

        RuleCheckerUtils.logd(TAG, "start to process PHONE BROADCAST intent: " + intent);

        final String ACTION_CALLS_ADD_ENTRY = "com.android.phone.intent.action.CALLS_ADD_ENTRY";

        // The action is matched case-insensitively; any other action is logged and returns false.
        if (action.equalsIgnoreCase(ACTION_CALLS_ADD_ENTRY)) {
            RuleCheckerUtils.logd(TAG, "Processing PHONE RULE Trigger Intent");

            Intent rcServiceIntent = new Intent();
            rcServiceIntent.setAction("com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_PHONE");
            // startService returns null when no service matches the action, and then isHandled
            // stays false.
            ComponentName c = context.startService(rcServiceIntent);
            if (c != null) {
                isHandled = true;
            }
        } else {
            RuleCheckerUtils.logd(TAG, "No RuleChecker to handle this action");
        }

        return isHandled;
    }
}
