/*
 * Builds batches of content provider operations for three scoreboard tables. Clear operations
 * delete rows whose rule column equals a mimetype, optionally narrowed by a caller selection. Mark
 * operations insert one row per id, or per id pair, tagged with that mimetype. On the clear path,
 * prependSelection and prependSelectArg put the rule placeholder and its argument first, so they
 * line up. Each builder appends to the caller's list, sets the yield flag when the new operation's
 * position is a multiple of 499, and reports whether it did; logging wrappers are switched by
 * compile-time flags.
 */
package com.motorola.blur.suggestions.util;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.motorola.blur.provider.suggestions.Suggestions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Builds ContentProviderOperation batches that clear or add scoreboard rows tagged with a rule
 * mimetype. It also provides logging wrappers gated by the compile-time flags below.
 */
public class RuleCheckerUtils {
    /**
     * With verbose, debug and info false, logv, logd and logi print nothing; only warnings and
     * errors reach the log.
     */
    private static final boolean LOG_V_ENABLE = false;
    private static final boolean LOG_D_ENABLE = false;
    private static final boolean LOG_I_ENABLE = false;
    private static final boolean LOG_W_ENABLE = true;
    private static final boolean LOG_E_ENABLE = true;
    protected static final String TAG = RuleCheckerUtils.class.getSimpleName();

    /**
     * Prints nothing for a null message, and nothing at all while LOG_I_ENABLE is false.
     */
    public static void logi(String aTag, String logString) {
        if (LOG_I_ENABLE && logString != null) {
            Log.i(aTag, logString);
        }
    }

    public static void logv(String aTag, String logString) {
        if (LOG_V_ENABLE && logString != null) {
            Log.v(aTag, logString);
        }
    }

    public static void logd(String aTag, String logString) {
        if (LOG_D_ENABLE && logString != null) {
            Log.d(aTag, logString);
        }
    }

    public static void logw(String aTag, String logString) {
        if (LOG_W_ENABLE) {
            Log.w(aTag, logString);
        }
    }

    public static void loge(String aTag, String logString) {
        if (LOG_E_ENABLE) {
            Log.e(aTag, logString);
        }
    }

    /**
     * Builds "(column comparison ?)" and, if selection is non-empty, appends it joined by
     * operation. Example: ("rule_mimetype", "=", "AND", "contact_id = ?") gives "(rule_mimetype =
     * ?) AND contact_id = ?". An empty selection gives just "(rule_mimetype = ?)".
     */
    public static final String prependSelection(String column, String comparison,
            String operation, String selection) {
        StringBuilder sb = new StringBuilder();

        if (!TextUtils.isEmpty(column) && !TextUtils.isEmpty(comparison)) {
            sb.append("(");
            sb.append(column);
            sb.append(" ");
            sb.append(comparison);
            sb.append(" ?)");
        }

        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(operation)) {
                sb.append(" ");
                sb.append(operation);
                sb.append(" ");
            }
            sb.append(selection);
        }

        return sb.toString();
    }

    /**
     * Returns a new array one longer than ruleMimetypeSelectArg, with selectArg at index 0 to
     * match the leading placeholder. Example: ("m", {"5"}) gives {"m", "5"}. A null array gives
     * {"m"}, and a null selectArg becomes the empty string.
     */
    public static final String[] prependSelectArg(String selectArg,
            String ruleMimetypeSelectArg[]) {
        String[] modifiedSelectArg = null;
        String ruleMimetype = (null == selectArg) ? "" : selectArg;
        if (ruleMimetypeSelectArg == null) {
            modifiedSelectArg = new String[1];
        } else {
            modifiedSelectArg = new String[ruleMimetypeSelectArg.length + 1];
            System.arraycopy(ruleMimetypeSelectArg, 0, modifiedSelectArg, 1,
                    ruleMimetypeSelectArg.length);
        }
        modifiedSelectArg[0] = ruleMimetype;
        return modifiedSelectArg;
    }

    /**
     * Appends a single delete on scoreboardUri and returns whether that delete was marked
     * yield-allowed.
     */
    public static final boolean clearRule(ArrayList<ContentProviderOperation> ops, Uri scoreboardUri,
            String ruleColumn, String ruleMimetype, String selection, String[] selectArgs) {
        // The new operation lands at position ops.size() + 1, and yield is allowed when that is a
        // multiple of 499. Example: with 498 queued, 499 % 499 == 0 gives true; with 499 queued,
        // 500 gives false.
        boolean isYieldAllowed = (ops.size() + 1) % 499 == 0;
        ContentProviderOperation.Builder opsBuilder = ContentProviderOperation
                .newDelete(scoreboardUri);
        String ruleSelection = prependSelection(ruleColumn, "=", "AND", selection);
        String[] ruleSelectArgs = prependSelectArg(ruleMimetype, selectArgs);
        opsBuilder.withYieldAllowed(isYieldAllowed);
        opsBuilder.withSelection(ruleSelection, ruleSelectArgs);
        ops.add(opsBuilder.build());

        return isYieldAllowed;
    }

    /**
     * Fixed to the contacts scoreboard and its "rule_mimetype" column; the data and groups
     * wrappers differ only in table URI.
     */
    public static final boolean clearContactsRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, String selection, String[] selectArgs) {
        return clearRule(ops, CONTACTS_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, selection, selectArgs);
    }

    public static final boolean clearDataRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, String selection, String[] selectArgs) {
        return clearRule(ops, DATA_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, selection, selectArgs);
    }

    public static boolean clearGroupsRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, String selection, String[] selectArgs) {
        return clearRule(ops, GROUPS_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, selection, selectArgs);
    }

    /**
     * Appends one insert per non-null id, storing the id under idColumn and the mimetype under
     * ruleColumn. A null or empty set appends nothing and returns false; otherwise the result is
     * true if any appended insert was yield-allowed.
     */
    public static final boolean markRule(ArrayList<ContentProviderOperation> ops, Uri scoreboardUri,
            String ruleColumn, String ruleMimetype, String idColumn, Set<Long> idSet) {
        boolean isYieldAdded = false;

        if (idSet != null) {
            for (Iterator<Long> iter = idSet.iterator(); iter.hasNext();) {
                Long id = iter.next();
                // The skip message goes through logi, which prints nothing while LOG_I_ENABLE is
                // false.
                if (id == null) {
                    logi(TAG,
                            "NULL value for " + idColumn + " passed to markRule " + ruleMimetype);
                    continue;
                }

                ContentValues cv = new ContentValues(2);
                cv.put(idColumn, id);
                cv.put(ruleColumn, ruleMimetype);
                // Recomputed for each insert because ops grows inside the loop, so a large set can
                // cross several multiples of 499.
                boolean isYieldAllowed = (ops.size() + 1) % 499 == 0;
                isYieldAdded = (isYieldAdded || isYieldAllowed);
                ContentProviderOperation.Builder opsBuilder = ContentProviderOperation
                        .newInsert(scoreboardUri);
                opsBuilder.withYieldAllowed(isYieldAllowed);
                opsBuilder.withValues(cv);
                ops.add(opsBuilder.build());
            }
        }

        return isYieldAdded;
    }

    /**
     * Each entry with a non-null key and value becomes one insert of key, value and mimetype.
     * Entries with a null key or value are skipped without logging.
     */
    public static final boolean markRule(ArrayList<ContentProviderOperation> ops, Uri scoreboardUri,
            String ruleColumn, String ruleMimetype, String keyColumn, String valueColumn,
            Map<Long, Long> idMap) {
        boolean isYieldAdded = false;

        if (idMap != null) {
            for (Iterator<Map.Entry<Long, Long>> iter = idMap.entrySet().iterator();
                    iter.hasNext();) {
                Map.Entry<Long, Long> entry = iter.next();
                Long key = entry.getKey();
                if (key != null) {
                    Long value = entry.getValue();
                    if (value != null) {
                        ContentValues cv = new ContentValues(3);
                        cv.put(keyColumn, key);
                        cv.put(valueColumn, value);
                        cv.put(ruleColumn, ruleMimetype);
                        boolean isYieldAllowed = (ops.size() + 1) % 499 == 0;
                        isYieldAdded = (isYieldAdded || isYieldAllowed);
                        ContentProviderOperation.Builder opsBuilder = ContentProviderOperation
                                .newInsert(scoreboardUri);
                        opsBuilder.withYieldAllowed(isYieldAllowed);
                        opsBuilder.withValues(cv);
                        ops.add(opsBuilder.build());
                    }
                }
            }
        }

        return isYieldAdded;
    }

    public static final boolean markContactsRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, Set<Long> idSet) {
        return markRule(ops, CONTACTS_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, "contact_id", idSet);
    }

    public static final boolean markDataRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, Map<Long, Long> dataIdtoContactIdMap) {
        return markRule(ops, DATA_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, "data_id",
                "contact_id", dataIdtoContactIdMap);
    }

    public static boolean markGroupsRule(ArrayList<ContentProviderOperation> ops,
            String ruleMimetype, Set<Long> idSet) {
        return markRule(ops, GROUPS_SCOREBOARD_URI, "rule_mimetype",
                ruleMimetype, "group_id", idSet);
    }

    /**
     * Assigned during class initialization, before any method can run, so their position after the
     * methods does not matter.
     */
    private static final Uri CONTACTS_SCOREBOARD_URI = Suggestions.ContactsScoreboard.CONTENT_URI;
    private static final Uri DATA_SCOREBOARD_URI = Suggestions.DataScoreboard.CONTENT_URI;
    protected static final Uri GROUPS_SCOREBOARD_URI = Suggestions.GroupScoreboard.CONTENT_URI;
}
