/*
 * Subclasses the base rule-checker receiver and hands it the cache-update service's register
 * action string; this class defines no behavior of its own.
 */
package com.motorola.blur.suggestions.rulechecker.cacheupdate;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;

public class CacheUpdateRuleCheckerReceiver extends BaseRuleCheckerReceiver {
    protected static final String TAG = CacheUpdateRuleCheckerReceiver.class.getSimpleName();

    static final String mActionServiceRegister = CacheUpdateRuleCheckerService.ACTION_RULE_REGISTER_CACHE_UPDATE;

    public CacheUpdateRuleCheckerReceiver() {
        super(mActionServiceRegister);
    }

}
