/*
 * Starts the groups rule-check service when a calendar widget-update or event-reminder broadcast
 * arrives, after registering with the base receiver through a groups register action.
 * processIntent returns true only if startService yields a component.
 */
package com.motorola.blur.suggestions.rulechecker.groups;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

public class GroupsRuleCheckerReceiver extends BaseRuleCheckerReceiver {

	protected static final String TAG = GroupsRuleCheckerReceiver.class
			.getSimpleName();

	static final String mActionServiceRegister = "com.motorola.blur.suggestions.intent.action.ACTION_RULE_REGISTER_GROUPS";

	public GroupsRuleCheckerReceiver() {
		super(mActionServiceRegister);
	}

	@Override
	public boolean processIntent(Context context, Intent intent) {
		boolean isHandled = false;
		String action = intent.getAction();

		RuleCheckerUtils.logd(TAG,
				"start to process GROUPS BROADCAST intent: " + intent);

		// A null action skips all handling, so the result stays false.
		if (action != null) {
			// Both actions match ignoring case; any other action is only logged.
			if (action.equalsIgnoreCase("com.android.providers.calendar.APPWIDGET_UPDATE")
					|| action.equalsIgnoreCase("android.intent.action.EVENT_REMINDER")) {
				RuleCheckerUtils.logd(TAG, "Processing GROUPS RULE Trigger Intent");
				Intent serviceIntent = new Intent();
				serviceIntent
						.setAction("com.motorola.blur.suggestions.intent.action.ACTION_RULE_CHECK_GROUPS");
				ComponentName serviceComponent = context
						.startService(serviceIntent);

				// startService returns null when no matching service exists, leaving isHandled
				// false.
				if (serviceComponent != null) {
					isHandled = true;
				}
			} else {
				RuleCheckerUtils.logd(TAG, "No RuleChecker to handle this action");
			}
		}

		return isHandled;
	}

}
