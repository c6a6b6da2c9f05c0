/*
 * Drives the rule checker services by calling onStartCommand and then advancing the singleton rule
 * checker looper's clock. The tests pin down several timing and queue rules. A repeated check
 * waits out a one-minute minimum interval, and a failed query is retried a full minute later. A
 * failed batch keeps its queued operations and requests no cache update, and a null intent still
 * checks the rule. A duplicate pending request is dropped, and a service stops itself only after
 * its own queued message has run.
 */
package com.motorola.blur.suggestions.rulechecker.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;

import com.motorola.blur.provider.dataCollector.DataCollectorProvider;
import com.motorola.blur.provider.suggestions.SuggestionsProvider;
import com.motorola.blur.suggestions.rulechecker.Host;
import com.motorola.blur.suggestions.rulechecker.contacts.common.StarredRuleCheckerService;
import com.motorola.blur.suggestions.rulechecker.dataclean.DataCleanRuleCheckerService;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.PhoneProviders;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The handler's rules: timing, rescheduling, the batch write and stopping. */
@RunWith(RobolectricTestRunner.class)
public class BaseRuleCheckerServiceTest {
    private static final String UPDATE_CACHE =
            "com.motorola.blur.suggestions.intent.action.ACTION_UPDATE_CACHED_SUGGESTIONS";

    private StarredRuleCheckerService mStarred;

    @Before
    public void setUp() {
        Host.installStandIns();
        mStarred = Robolectric.buildService(StarredRuleCheckerService.class).create().get();
    }

    private static ShadowLooper ruleCheckerLooper() {
        // The services' queued work runs only when this looper is idled, so every delay in these
        // tests is measured on its clock.
        return shadowOf(PhoenixCompliantHelper.MyLooper.singleton());
    }

    private void checkStarred() {
        // Calling onStartCommand directly, not through startService, lets the test choose when the
        // handler's message runs.
        mStarred.onStartCommand(new Intent(StarredRuleCheckerService.ACTION_RULE_CHECK_STARRED), 0, 1);
        ruleCheckerLooper().idle();
    }

    private static List<Long> starred() {
        return Host.marked("blur_rule_starred", false);
    }

    private static List<String> startedActions() {
        final List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    @Test
    public void checkInsideMinimumIntervalWaitsForTheRest() {
        Host.contact(1, 1, 1);
        Host.contact(2, 0, 1);
        checkStarred();
        assertEquals(Arrays.asList(1L), starred());
        ruleCheckerLooper().idleFor(Duration.ofSeconds(20));
        final ContentValues values = new ContentValues();
        values.put("starred", 1);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                ContactsContract.Contacts.CONTENT_URI, values, null, null);
        // Worked timing: the first check ran at 0 s and 20 s have passed, so this check is held
        // until 60 s. After 39 more seconds, at 59 s, contact 2 is still unmarked. One more second
        // reaches 60 s, when the held check marks both contacts.
        checkStarred();
        ruleCheckerLooper().idleFor(Duration.ofSeconds(39));
        assertEquals(Arrays.asList(1L), starred());
        ruleCheckerLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1L, 2L), starred());
    }

    @Test
    public void failedCheckRetriesAfterTheFullInterval() {
        // A provider without a contacts table: the rule's query throws.
        Robolectric.setupContentProvider(SuggestionsProvider.class, "com.android.contacts");
        checkStarred();
        // The working provider is put back before the retry, so the retried check succeeds. Only
        // its timing is under test: nothing is marked at 59 s, and contact 1 is marked at 60 s.
        Robolectric.setupContentProvider(PhoneProviders.class, "com.android.contacts");
        Host.contact(1, 1, 1);
        ruleCheckerLooper().idleFor(Duration.ofSeconds(59));
        assertEquals(Collections.emptyList(), starred());
        ruleCheckerLooper().idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(1L), starred());
    }

    @Test
    public void failedBatchStaysQueuedAndRequestsNoCacheUpdate() {
        Host.contact(1, 1, 1);
        // A provider without the scoreboards: the batch throws.
        Robolectric.setupContentProvider(DataCollectorProvider.class, "com.motorola.blur.suggestions");
        checkStarred();
        // The failed batch leaves both queued operations in mOps rather than dropping them.
        assertEquals(2, mStarred.mOps.size());
        assertFalse(startedActions().contains(UPDATE_CACHE));
        Robolectric.setupContentProvider(SuggestionsProvider.class, "com.motorola.blur.suggestions");
        // Moving the clock on a minute lets the next check run on a plain idle. That check applies
        // the kept operations, empties mOps and only then requests the cache update.
        ruleCheckerLooper().idleFor(Duration.ofMinutes(1));
        checkStarred();
        assertEquals(0, mStarred.mOps.size());
        assertEquals(Arrays.asList(1L), starred());
        assertTrue(startedActions().contains(UPDATE_CACHE));
    }

    @Test
    public void restartWithNullIntentChecksTheRule() {
        Host.contact(1, 1, 1);
        // A null intent, as the platform passes when it restarts a service, is handled as a rule
        // check.
        mStarred.onStartCommand(null, 0, 1);
        ruleCheckerLooper().idle();
        assertEquals(Arrays.asList(1L), starred());
    }

    @Test
    public void duplicateRequestDroppedWhilePending() {
        final Intent register = new Intent(StarredRuleCheckerService.ACTION_RULE_REGISTER_STARRED);
        // Pausing keeps the first request pending when the second arrives, so the second is
        // dropped and only one register action is started.
        ruleCheckerLooper().pause();
        mStarred.onStartCommand(register, 0, 1);
        mStarred.onStartCommand(register, 0, 2);
        ruleCheckerLooper().unPause();
        ruleCheckerLooper().idle();
        assertEquals(Arrays.asList("com.motorola.blur.suggestions.intent.action.ACTION_REGISTER_SERVICE"),
                startedActions());
    }

    @Test
    public void stopsWhenIdleButNotWhileItsOwnTokenIsQueued() {
        final DataCleanRuleCheckerService clean =
                Robolectric.buildService(DataCleanRuleCheckerService.class).create().get();
        ruleCheckerLooper().pause();
        clean.onStartCommand(new Intent(
                "com.motorola.blur.datacollector.service.intent.action.ACTION_CLEAN_DATA"), 0, 1);
        // Queues message 1001 one second ahead on the service's handler. After the first idle it
        // is still pending and the service has not stopped. Once the clock passes 1 s and the
        // message is handled, the service has stopped itself.
        clean.mHandler.sendEmptyMessageDelayed(1001, 1000);
        ruleCheckerLooper().unPause();
        ruleCheckerLooper().idle();
        assertFalse(shadowOf(clean).isStoppedBySelf());
        ruleCheckerLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(clean).isStoppedBySelf());
    }
}
