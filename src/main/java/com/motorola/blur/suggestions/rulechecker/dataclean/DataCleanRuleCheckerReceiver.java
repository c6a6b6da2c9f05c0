/*
 * Subclass of BaseRuleCheckerReceiver whose only logic is handing the data-clean service's
 * register action to the base constructor.
 */
package com.motorola.blur.suggestions.rulechecker.dataclean;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;

public class DataCleanRuleCheckerReceiver extends BaseRuleCheckerReceiver {

	protected static final String TAG = DataCleanRuleCheckerReceiver.class
			.getSimpleName();

	/**
	 * Read from the service's constant so the receiver and service share one action string.
	 */
	static final String mActionServiceRegister = DataCleanRuleCheckerService.ACTION_RULE_REGISTER_DATA_CLEAN;

	public DataCleanRuleCheckerReceiver() {
		super(mActionServiceRegister);
	}

}
