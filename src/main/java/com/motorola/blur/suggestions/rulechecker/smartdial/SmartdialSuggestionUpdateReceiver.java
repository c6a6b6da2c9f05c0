/*
 * Receiver that passes the service's smart-dial register action to BaseRuleCheckerReceiver's
 * constructor and logs its creation.
 */
package com.motorola.blur.suggestions.rulechecker.smartdial;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;
import com.motorola.blur.suggestions.util.RuleCheckerUtils;

public class SmartdialSuggestionUpdateReceiver extends BaseRuleCheckerReceiver {
    protected static final String TAG = SmartdialSuggestionUpdateReceiver.class.getSimpleName();

	/**
	 * Taken from the service so the receiver and service share one action string.
	 */
	static final String mActionServiceRegister = SmartdialSuggestionUpdateService.ACTION_RULE_REGISTER_UPDATE_SMARTDIAL_DB;

	public SmartdialSuggestionUpdateReceiver() {
		super(mActionServiceRegister);
		RuleCheckerUtils.logi(TAG, "SmartdialSuggestionUpdateReceiver created");
	}
}
