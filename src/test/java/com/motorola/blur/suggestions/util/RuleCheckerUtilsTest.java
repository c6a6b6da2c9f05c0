/*
 * Tests the batch operations RuleCheckerUtils queues and the IN lists PhoenixCompliantHelper
 * builds. A clear with a caller's selection removes only the named rule's rows. The builders allow
 * a yield at every 499th operation, counted across calls on the same list, and report whether they
 * added one.
 */
package com.motorola.blur.suggestions.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;

import com.motorola.blur.provider.suggestions.Suggestions;
import com.motorola.blur.suggestions.rulechecker.Host;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The batch operations the checkers queue, and the IN lists they build. */
@RunWith(RobolectricTestRunner.class)
public class RuleCheckerUtilsTest {

    @Test
    public void ruleClauseBindsToTheFirstArgument() throws Exception {
        Host.installStandIns();
        Host.scored(5, "r");
        Host.scored(5, "s");
        Host.scored(6, "r");
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // Contacts 5 and 6 both hold rule r, and contact 5 also holds s. After the clear only
        // contact 6 keeps r and contact 5 keeps s, so the rule's own condition and the caller's
        // "contact_id=?" must each receive the right argument.
        RuleCheckerUtils.clearContactsRule(ops, "vnd.android.cursor.item/r", "contact_id=?", new String[] { "5" });
        RuntimeEnvironment.getApplication().getContentResolver().applyBatch("com.motorola.blur.suggestions", ops);
        assertEquals(Arrays.asList(5L), Host.marked("s", false));
        assertEquals(Arrays.asList(6L), Host.marked("r", false));
    }

    @Test
    public void everyFourHundredNinetyNinthOperationMayYield() {
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        final Set<Long> ids = new HashSet<Long>();
        for (long id = 1; id <= 498; id++) {
            ids.add(id);
        }
        // Worked count: 498 marks fill operations 0 to 497, none of them a yield point, so the
        // call returns false. The clear is operation 498, the 499th, so it allows a yield and
        // returns true. The 499 group ids then fill 499 to 997, and the last of these is the 998th
        // operation, the next yield point.
        assertFalse(RuleCheckerUtils.markContactsRule(ops, "r", ids));
        assertTrue(RuleCheckerUtils.clearDataRule(ops, "r", null, null));
        ids.add(0L);
        assertTrue(RuleCheckerUtils.markGroupsRule(ops, "r", ids));
        for (int i = 0; i < ops.size(); i++) {
            assertEquals(String.valueOf(i), (i + 1) % 499 == 0, ops.get(i).isYieldAllowed());
        }
    }

    @Test
    public void valueListQuotesAllButNumbers() {
        assertEquals("(1,'a''b')", PhoenixCompliantHelper.buildValueList(Arrays.asList(1L, "a'b")));
        assertEquals("()", PhoenixCompliantHelper.buildValueList(Collections.emptyList()));
    }
}
