/*
 * Checks the rule checker receivers on their failure paths under Robolectric. Intents with no
 * action, or with an action no receiver knows, start no service. When the service that a known
 * action maps to cannot be resolved, the receiver logs the action it failed to start under the
 * BaseRuleCheckerReceiver tag.
 */
package com.motorola.blur.suggestions.rulechecker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.motorola.blur.suggestions.rulechecker.contacts.common.StarredRuleCheckerReceiver;
import com.motorola.blur.suggestions.rulechecker.contacts.common.StarredRuleCheckerService;
import com.motorola.blur.suggestions.rulechecker.contacts.email.EmailRuleCheckerReceiver;
import com.motorola.blur.suggestions.rulechecker.contacts.phone.PhoneRuleCheckerReceiver;
import com.motorola.blur.suggestions.rulechecker.contacts.text.TextRuleCheckerReceiver;
import com.motorola.blur.suggestions.rulechecker.groups.GroupsRuleCheckerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The receivers' error paths: null and unknown actions, and a service that does not resolve. */
@RunWith(RobolectricTestRunner.class)
public class BaseRuleCheckerReceiverTest {

    @Test
    public void nullOrUnknownActionStartsNothing() {
        final Application app = RuntimeEnvironment.getApplication();
        for (BaseRuleCheckerReceiver receiver : new BaseRuleCheckerReceiver[] {
                new EmailRuleCheckerReceiver(), new PhoneRuleCheckerReceiver(),
                new TextRuleCheckerReceiver(), new GroupsRuleCheckerReceiver() }) {
            // new Intent() has a null action, so each receiver gets both the null case and an
            // unrecognised string.
            receiver.onReceive(app, new Intent());
            receiver.onReceive(app, new Intent("unknown"));
        }
        // Robolectric records every started service on the application, so this one null check
        // covers all four receivers and both intents.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void unresolvedServiceIsReported() {
        final Application app = RuntimeEnvironment.getApplication();
        // Disabling the service component makes its start intent fail to resolve, which drives the
        // receiver into its error branch.
        app.getPackageManager().setComponentEnabledSetting(
                new ComponentName(app, StarredRuleCheckerService.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        new StarredRuleCheckerReceiver().onReceive(app,
                new Intent("com.motorola.blur.suggestions.intent.action.ACTION_SCHEDULER_STARTED"));
        // The receiver answers the scheduler-started action by trying to start the starred service
        // with its register action, which is why the expected log line names
        // ACTION_RULE_REGISTER_STARRED.
        assertEquals("Cannot start Service for ACTION "
                + StarredRuleCheckerService.ACTION_RULE_REGISTER_STARRED,
                ShadowLog.getLogsForTag("BaseRuleCheckerReceiver").get(0).msg);
    }
}
