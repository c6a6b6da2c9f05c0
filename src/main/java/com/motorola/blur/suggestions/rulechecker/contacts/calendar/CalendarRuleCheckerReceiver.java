/*
 * Subclasses the base rule-checker receiver and hands it the calendar service's register action
 * string; this class defines no behavior of its own.
 */
package com.motorola.blur.suggestions.rulechecker.contacts.calendar;

import com.motorola.blur.suggestions.rulechecker.base.BaseRuleCheckerReceiver;

public class CalendarRuleCheckerReceiver extends BaseRuleCheckerReceiver {
    protected static final String TAG = CalendarRuleCheckerReceiver.class.getSimpleName();

    static final String mActionServiceRegister = CalendarRuleCheckerService.ACTION_RULE_REGISTER_CONTACTS_CALENDAR;

    public CalendarRuleCheckerReceiver() {
        super(mActionServiceRegister);
    }

}
