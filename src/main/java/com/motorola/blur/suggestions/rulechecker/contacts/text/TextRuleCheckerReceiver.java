/*
 * Receives broadcasts and, for the SMS-inserted or MMS-inserted actions, starts the service that
 * handles the text rule-check action. The constructor hands the register action string to the base
 * receiver. processIntent reports whether a service was started and returns false for any other
 * action.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.text;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

public class TextRuleCheckerReceiver extends BaseRuleCheckerReceiver  {

    protected static final String TAG = TextRuleCheckerReceiver.class.getSimpleName();
    static final String mActionServiceRegister =
               "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_TEXT";


    public TextRuleCheckerReceiver() {
        super(TextRuleCheckerReceiver.mActionServiceRegister);
    }

    @Override
    public boolean processIntent(Context context, Intent intent) {
        String action = intent.getAction();
        boolean trigger = false;
        RuleCheckerUtils.logv(TAG, "start to process TEXT BROADCAST intent: " + intent);

        if (action.equals(PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_SMS_INSERTED_ACTION) ||
            action.equals(PhoenixCompliantHelper.TELEPHONY_SMS_INTENTS_MMS_INSERTED_ACTION)) {

            RuleCheckerUtils.logd(TAG, "Processing TEXT RULE Trigger Intent");
            Intent observerService = new Intent();
            observerService.setAction("com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_TEXT");
            // startService returns null when no service matches the intent, so trigger stays false
            // in that case.
            ComponentName cn = context.startService(observerService);
            if (cn != null) {
                trigger = true;
            }
        } else {
            RuleCheckerUtils.logd(TAG, "No RuleChecker to handle this action");
        }
        return trigger;
    }
}
