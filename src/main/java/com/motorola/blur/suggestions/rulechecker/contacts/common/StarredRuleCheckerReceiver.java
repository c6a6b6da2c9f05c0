package com.motorola.blur.suggestions.rulechecker.contacts.common;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;

/**
 * Process {@link StarredRuleCheckerService#ACTION_RULE_REGISTER_STARRED}.
 */
public class StarredRuleCheckerReceiver extends BaseRuleCheckerReceiver {

	/**
	 * Used for LOG messages tagging.
	 */
	protected static final String TAG = StarredRuleCheckerReceiver.class.getSimpleName();

	/**
	 * Action to trigger the {@link StarredRuleCheckerService} for registration.
	 */
	static final String mActionServiceRegister = StarredRuleCheckerService.ACTION_RULE_REGISTER_STARRED;

	/**
	 * Default Constructor. No members to initialize.
	 */
	public StarredRuleCheckerReceiver() {
		// Uses the service's own register action constant, so the receiver and the service always
		// name the same action string.
		super(mActionServiceRegister);
	}

}
