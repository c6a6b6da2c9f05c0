package com.motorola.blur.suggestions.rulechecker.contacts.email;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

/**
 * Process {@link EmailRuleCheckerService#ACTION_RULE_REGISTER_EMAIL}. This is
 * a filtering proxy for EMAIL broadcast Intents received, starting
 * {@link EmailRuleCheckerService} for the relevant ones.
 */
public class EmailRuleCheckerReceiver extends BaseRuleCheckerReceiver {

	/**
	 * Used for LOG messages tagging.
	 */
	protected static final String TAG = EmailRuleCheckerReceiver.class.getSimpleName();

	/**
	 * Action to trigger the {@link EmailRuleCheckerService} for registration.
	 */
	static final String mActionServiceRegister = EmailRuleCheckerService.ACTION_RULE_REGISTER_EMAIL;

	/**
	 * Default Constructor. No members to initialize.
	 */
	public EmailRuleCheckerReceiver() {
		// Uses the service's own register action constant, so the receiver and the service always
		// name the same action string.
		super(mActionServiceRegister);
	}

	/**
	 * Filters the received EMAIL broadcasts: pending message send and inbox
	 * changed broadcasts start an EMAIL rule check.
	 *
	 * @return TRUE if the broadcast was handled
	 */
	@Override
	public boolean processIntent(Context context, Intent intent) {
		// Default to FALSE
		boolean isHandled = false;
		// The intent must carry an action, because equals is called on it directly.
		final String action = intent.getAction();
		RuleCheckerUtils.logi(TAG, "start to process EMAIL BROADCAST intent: " + intent);
		// Make sure BROADCAST handled is one of EMAIL related broadcasts
		// defined
		if (action.equals(PhoenixCompliantHelper.EMAIL_INTENTS_PENDING_MESSAGE_SEND)
				|| action.equals(PhoenixCompliantHelper.EMAIL_INTENTS_INBOX_CHANGED_ACTION)) {
			// This is a Trigger Intent for start of a new rule checking for
			// EMAIL
			RuleCheckerUtils.logd(TAG, "Processing EMAIL RULE Trigger Intent");
			// Start the Service with the EMAIL check action
			ComponentName cn;
			// Only an action is set, so the service is found only through an intent filter for
			// ACTION_RULE_CHECK_EMAIL.
			final Intent serviceIntent = new Intent();
			serviceIntent.setAction(EmailRuleCheckerService.ACTION_RULE_CHECK_EMAIL);
			cn = context.startService(serviceIntent);
			// Handled only if the service was found and started
			isHandled = (cn != null);
		} else {
			// Any other action leaves the broadcast reported as not handled.
			RuleCheckerUtils.logd(TAG, "No RuleChecker to handle this action");
		}

		return isHandled;
	}
}
