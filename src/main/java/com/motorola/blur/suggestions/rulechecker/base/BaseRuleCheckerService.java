package com.motorola.blur.suggestions.rulechecker.base;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.motorola.blur.suggestions.util.RuleCheckerUtils;
import com.motorola.blur.suggestions.util.phoenix.PhoenixCompliantHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract service for checking the rules used to display suggestions. A subclass supplies the
 * Intent action used to register with the polling service, the Intent action used to check its
 * rule, the polling interval, and the minimum interval between two rule checks.
 * <p>
 * The work is done by a {@link BaseRuleCheckerHandler} bound to a shared looper, which registers
 * the service for polling, checks the rule, writes the queued results to the Suggestions
 * ContentProvider, and stops the service when no work is pending.
 * <p>
 * Subclasses implement {@link #checkRule()}, and may override
 * {@link #processOnStartCommand(Intent, int, int)}, {@link #processMessage(Message)} and
 * {@link #hasMessages()} to handle their own actions and Messages.
 */
public abstract class BaseRuleCheckerService extends Service {

    /** Threshold for number of inbound messages received from a contact to determine notability. */
    public final static int THRESHOLD_FREQUENTIN_INBOUND = 4;

    /** Threshold for number of outbound messages sent to a contact to determine notability. */
    public final static int THRESHOLD_FREQUENTOUT_OUTBOUND = 3;

    /** Highest threshold for number of outbound messages sent to a contact to determine notability. */
    public final static int THRESHOLD_FREQUENTOUT_HIGH_OUTBOUND = 2*THRESHOLD_FREQUENTOUT_OUTBOUND;

    /** Threshold for number of outbound messages sent to a contact within a time block. */
    public final static int THRESHOLD_FREQUENTOUT_OUTBOUND_TIMEBLOCK = 2;

    /** Minimum integer value to consider for user generated Message tokens */
    public final static int MIN_MESSAGE_TOKEN_VALUE = BaseRuleCheckerHandler.MAX_TOKEN_VALUE + 1;

    /** Classname wrapped by this RuleChecker service. */
    protected String mSubclassName = null;

    protected String TAG = BaseRuleCheckerService.class.getSimpleName();

    protected Handler mHandler = null;

    protected String mActionRegisterService = null;

    protected String mActionCheckRule = null;

    protected int mPollingIntervalSec = 0;

    protected int mMinimumCheckIntervalSec = 0;

    /** ContentProviderOperations for performing batched operations. */
    protected ArrayList<ContentProviderOperation> mOps = new ArrayList<ContentProviderOperation>();

    /**
     * Subclasses cannot use this constructor. Android creates a service through a public
     * no-argument constructor, so each subclass needs one that calls the four-argument
     * constructor.
     */
    @SuppressWarnings("unused")
    private BaseRuleCheckerService() {
    }

    /**
     * Initialize the actions and intervals used by this service.
     *
     * @param actionRegisterService Intent action that makes this service register with the polling
     *            service.
     * @param actionCheckRule Intent action that makes this service check its rule; this action is
     *            registered with the polling service.
     * @param pollSec Number of seconds between polls by the polling service.
     * @param minCheckIntervalSec Minimum number of seconds before checking the Rule again.
     */
    protected BaseRuleCheckerService(String actionRegisterService, String actionCheckRule,
            int pollSec, int minCheckIntervalSec) {

        // A null action stays null, so the matching start command branch is never taken.
        if (actionRegisterService != null) {
            // Trim whitespace just in case the developer is not looking.
            mActionRegisterService = actionRegisterService.trim();
        }
        if (actionCheckRule != null) {
            // Trim whitespace just in case the developer is not looking.
            mActionCheckRule = actionCheckRule.trim();
        }
        mPollingIntervalSec = pollSec;
        mMinimumCheckIntervalSec = minCheckIntervalSec;
        mSubclassName = this.getClass().getName();

        // lastDotPos is -1 for a class without a package, and substring(0) then keeps the whole
        // name. For example, "a.b.FooService" yields "FooService".
        int lastDotPos = this.mSubclassName.lastIndexOf('.');
        int nameLength = this.mSubclassName.length();
        // Build the TAG that identifies this service instance.
        HashMap<String, String> tagPrefixes = new HashMap<String, String>();
        // The key is the base class name at the start of the TAG, mapped to the short prefix given
        // to replace.
        tagPrefixes.put(this.TAG, "RuCkSv/");
        this.TAG = PhoenixCompliantHelper.replace(
                this.TAG + this.mSubclassName.substring(lastDotPos + 1, nameLength),
                tagPrefixes);
    }

    /**
     * Handles the start command of this service.
     * <p>
     * <ol>
     * <li>If the action matches the registration action, queue a request to register with the
     * polling service.</li>
     * <li>If the action matches the rule check action, queue a request to check the rule.</li>
     * <li>If the intent is null, the service is likely restarting after its process was gone, so
     * queue a request to check the rule.</li>
     * </ol>
     * Requests are not queued again if one is already pending. Any other start command is passed
     * to {@link #processOnStartCommand(Intent, int, int)}.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service after its process is gone and
        // deliver a null Intent, which the branch below handles as a rule check.
        int result = Service.START_STICKY;
        boolean hasHandledIntent = false;
        // The delay is always zero here. The handler enforces the minimum check interval when it
        // handles the check.
        long delayMillis = 0L;
        Message msg = null;
        // The handler is created on the first start command. createMessageIfNotQueued needs it to
        // be non-null.
        if (mHandler == null) {
            createHandler(this);
        }
        if (intent != null) {
            RuleCheckerUtils.logi(TAG, "Start ID " + startId + " Flags 0x" + Integer.toHexString(flags) + " " + intent.toString());
            String action = intent.getAction();
            if (action != null) {
                // An empty or null configured action never matches, so such intents fall through
                // to the subclass.
                if ((!TextUtils.isEmpty(mActionRegisterService)) && action.equals(mActionRegisterService)) {
                    RuleCheckerUtils.logi(TAG, "Processing service registration ACTION " + action);
                    hasHandledIntent = true;
                    msg = createMessageIfNotQueued(BaseRuleCheckerHandler.TOKEN_REGISTER_FOR_POLLING);
                    if (msg == null) {
                        RuleCheckerUtils.logi(TAG, "Registration with polling service already pending");
                    }
                } else if ((!TextUtils.isEmpty(mActionCheckRule)) && action.equals(mActionCheckRule)) {
                    RuleCheckerUtils.logi(TAG, "Processing rule check ACTION " + action);
                    hasHandledIntent = true;
                    msg = createMessageIfNotQueued(BaseRuleCheckerHandler.TOKEN_CHECK_RULE);
                    if (msg == null) {
                        RuleCheckerUtils.logi(TAG, "Rule check already pending (ignoring this request)");
                    }
                } else {
                    RuleCheckerUtils.logi(TAG, "Sending Action " + action + " to subclass "
                            + mSubclassName);
                }
            } else {
                RuleCheckerUtils.logi(TAG, "Sending null Action to subclass " + mSubclassName);
            }
        } else {
            RuleCheckerUtils.logw(TAG, "This service may be restarting after its process was gone.");
            // This case will probably occur when the service is restarting after its process died
            // So let's check for rule
            RuleCheckerUtils.logi(TAG, "Emulating rule check ACTION");
            hasHandledIntent = true;
            msg = createMessageIfNotQueued(BaseRuleCheckerHandler.TOKEN_CHECK_RULE);
            if (msg == null) {
                RuleCheckerUtils.logi(TAG, "Rule check already pending (ignoring this request)");
            }
        }
        if (msg != null) {
            mHandler.sendMessageDelayed(msg, delayMillis);
        }
        // The subclass's return value is used only for intents not handled here. Handled ones
        // return START_STICKY.
        if (!hasHandledIntent) {
            result = this.processOnStartCommand(intent, flags, startId);
        }
        return result;
    }

    /**
     * Override this method if the subclass does need to process any unknown Intent action.
     *
     * @param intent Intent passed to the start command; may be null or carry an action that this
     *            class does not handle.
     * @param flags Start command flags.
     * @param startId Start ID for this service.
     * @return The value returned by the start command. The default implementation returns
     *         {@link Service#START_STICKY}.
     */
    public int processOnStartCommand(Intent intent, int flags, int startId) {
        // Intents this class does not handle keep the service sticky unless a subclass returns
        // otherwise.
        return Service.START_STICKY;
    }

    /**
     * Binding is not supported; logs the request.
     *
     * @return null
     */
    @Override
    public IBinder onBind(Intent intent) {
        RuleCheckerUtils.logi(TAG, "onBind NOT supported " + intent);
        return null;
    }

    /**
     * Create a Message to queue if not queued already.
     *
     * @param token Message token
     * @return a new Message for the token, or null if a Message with this token is already queued
     */
    protected Message createMessageIfNotQueued(int token) {
        Message msg = null;
        // At most one Message per token is queued from start commands. A duplicate request returns
        // null and is dropped.
        if (!mHandler.hasMessages(token)) {
            // obtainMessage ties the Message to this handler, so sendMessageDelayed on mHandler
            // delivers it here.
            msg = mHandler.obtainMessage(token);
            msg.arg1 = 0;
            msg.arg2 = 0;
            msg.obj = null;
        }
        return msg;
    }

    /**
     * Define a BaseRuleCheckerHandler object, and associate it with the shared looper provided by
     * {@link PhoenixCompliantHelper.MyLooper}.
     *
     * @param context Context used by the handler.
     **/
    protected Handler createHandler(Context context) {
        RuleCheckerUtils.logv(TAG, "Creating new rule checker handler.");
        // Every handler created here runs on the looper returned by singleton(), not on the main
        // thread.
        mHandler = new BaseRuleCheckerHandler(context, PhoenixCompliantHelper.MyLooper.singleton(),
                mMinimumCheckIntervalSec, this);

        return mHandler;
    }

    public abstract boolean checkRule();

    /**
     * Register this service's rule check action with the polling service.
     */
    public final void registerForPolling() {
        if ((!TextUtils.isEmpty(mActionCheckRule))) {
            Intent intentRegisterService = new Intent();
            intentRegisterService
                    .setAction("com.motorola.blur.suggestions.intent.action.ACTION_REGISTER_SERVICE");
            intentRegisterService.putExtra("com.motorola.blur.suggestions.intent.extra.SERVICE_ACTION",
                    mActionCheckRule);
            // The interval is sent as given, with no range check.
            intentRegisterService.putExtra("com.motorola.blur.suggestions.intent.extra.SERVICE_INTERVAL_SECONDS",
                    Integer.valueOf(mPollingIntervalSec));
            RuleCheckerUtils.logi(TAG, "Registering service ACTION >" + mActionCheckRule + "< INTERVAL "
                    + String.valueOf(mPollingIntervalSec) + " seconds");

            // A null result, meaning no polling service was found, is only logged, and
            // registration is not retried.
            ComponentName cn = startService(intentRegisterService);
            RuleCheckerUtils.logi(TAG, "Attempting to register RuleChecker with polling service: " + cn);
        } else {
            RuleCheckerUtils.logw(TAG,
                    "Cannot register NULL or blank startService action for checking Rule data");
        }
    }

    /**
     * Request an update of the cached suggestions in the Suggestions ContentProvider.
     *
     * @return true if a Service was found to handle the cache update request.
     */
    private final boolean updateSuggestionsCache(Context c) {
        boolean success = false;
        Intent intentUpdateCache = new Intent();
        intentUpdateCache.setAction("com.motorola.blur.suggestions.intent.action.ACTION_UPDATE_CACHED_SUGGESTIONS");
        RuleCheckerUtils.logi(TAG, "Requesting Suggestions cache update");
        ComponentName componentName = c.startService(intentUpdateCache);
        if (componentName != null) {
            RuleCheckerUtils.logi(TAG, "Service: " + componentName.flattenToString());
            success = true;
        } else {
            RuleCheckerUtils.logw(TAG,
                    "Cannot find a Service to update the Suggestions ContentProvider cache");
        }
        return success;
    }

    /**
     * Called after rule check results are written to the Suggestions ContentProvider. The default
     * implementation requests an update of the suggestions cache.
     */
    public void onRuleDataCommit(Context c) {
        RuleCheckerUtils
                .logv(TAG, "onRuleDataCommit requesting cache update for Suggested Contacts/Data");
        updateSuggestionsCache(c);
    }

    /** Queue operations that clear the Contacts rule for the given selection. */
    protected boolean clearContactsRule(String ruleMimeType, String selection,
            String[] selectionArgs) {
        return RuleCheckerUtils.clearContactsRule(mOps, ruleMimeType, selection, selectionArgs);
    }

    /** Queue operations that mark the rule for the Contacts with the given IDs. */
    protected boolean markContactsRule(String ruleMimeType, Set<Long> contactIds) {
        return RuleCheckerUtils.markContactsRule(mOps, ruleMimeType, contactIds);
    }

    /** Queue operations that clear the Contact Data rule for the given selection. */
    protected boolean clearDataRule(String ruleMimeType, String selection, String[] selectionArgs) {
        return RuleCheckerUtils.clearDataRule(mOps, ruleMimeType, selection, selectionArgs);
    }

    /** Queue operations that mark the rule for the Contact Data IDs mapped to their Contact IDs. */
    protected boolean markDataRule(String ruleMimeType, Map<Long, Long> dataIdToContactIdMap) {
        return RuleCheckerUtils.markDataRule(mOps, ruleMimeType, dataIdToContactIdMap);
    }

    /** Queue operations that clear the Groups rule for the given selection. */
    protected boolean clearGroupsRule(String ruleMimeType, String selection, String[] selectionArgs) {
        return RuleCheckerUtils.clearGroupsRule(mOps, ruleMimeType, selection, selectionArgs);
    }

    /** Queue operations that mark the rule for the Groups with the given IDs. */
    protected boolean markGroupsRule(String ruleMimeType, Set<Long> groupIds) {
        return RuleCheckerUtils.markGroupsRule(mOps, ruleMimeType, groupIds);
    }

    /** Replace the queued Contacts and Contact Data marks of the rule with the given IDs. */
    protected boolean markRuleWithIds(String ruleMimeType, HashSet<Long> contactIds, HashMap<Long, Long> dataIdMap) {

        boolean success = true;

        // Null selections clear every entry of this rule before marking, so the new IDs replace
        // the previous marks rather than add to them.
        clearContactsRule(ruleMimeType, null, null);
        markContactsRule(ruleMimeType, contactIds);

        clearDataRule(ruleMimeType, null, null);
        markDataRule(ruleMimeType, dataIdMap);

        // contactIds and dataIdMap must not be null. This method always returns true, and the
        // results of the clear and mark calls are ignored.
        RuleCheckerUtils.logv(TAG, "Rule " + ruleMimeType + " Contact IDs " + contactIds.toString()+ " Data IDs " + dataIdMap.toString());

        return success;
    }

    /**
     * Check a rule based on counts queried from the data collector, and queue the marks of the
     * rule for the Contacts and Contact Data returned.
     *
     * @param RULE_MIMETYPE Mimetype of the rule.
     * @param CONTACT_COUNT_URI Uri returning the columns contact_id and total.
     * @param DATA_COUNT_URI Uri returning the columns contact_data_id, contact_id and total.
     * @param selection Selection used for both queries.
     * @param selectionArgs Selection arguments used for both queries.
     * @param sortOrder Sort order used for both queries.
     * @param tag Text prefixed to the count log lines.
     */
    protected boolean checkRuleViaDataCollectorCount(String RULE_MIMETYPE, Uri CONTACT_COUNT_URI,
            Uri DATA_COUNT_URI, String selection, String[] selectionArgs, String sortOrder,
            String tag) {

        // This always returns true, even when a query returns null.
        boolean success = true;

        ContentResolver cr = getContentResolver();

        // Collect the contact_id that have Data records that qualify for the rule.
        HashSet<Long> setContactIds = new HashSet<Long>();
        String[] projection = {"contact_id", "total"};
        // Both queries use the same selection, arguments and sort order. If a query returns null,
        // its set stays empty, and all marks of the rule are still cleared below.
        Cursor cContact = cr.query(CONTACT_COUNT_URI, projection, selection, selectionArgs, sortOrder);
        if (cContact != null) {
            try {
                RuleCheckerUtils.logi(TAG, tag + " Contacts " + cContact.getCount());
                while (cContact.moveToNext()) {
                    long contactId = cContact.getLong(cContact.getColumnIndexOrThrow("contact_id"));
                    long observationCount = cContact.getLong(cContact.getColumnIndexOrThrow("total"));
                    RuleCheckerUtils.logi(TAG, "\t" + String.valueOf(observationCount) + " Contact ID " + String.valueOf(contactId));
                    // The set drops duplicate contact IDs. The total column is only logged and
                    // does not filter anything.
                    setContactIds.add(contactId);
                }
            } finally {
                cContact.close();
            }
        }

        HashMap<Long, Long> dataIdMap = new HashMap<Long, Long>();
        String[] projectionData = { "contact_data_id", "contact_id", "total"};
        Cursor cData = cr.query(DATA_COUNT_URI, projectionData, selection, selectionArgs, sortOrder);
        if (cData != null) {
            try {
                RuleCheckerUtils.logi(TAG, tag + " Data " + cData.getCount());
                while (cData.moveToNext()) {
                    long dataId = cData.getLong(cData.getColumnIndexOrThrow("contact_data_id"));
                    long contactId = cData.getLong(cData.getColumnIndexOrThrow("contact_id"));
                    long observationCount = cData.getLong(cData.getColumnIndexOrThrow("total"));
                    RuleCheckerUtils.logi(TAG, "\t" + String.valueOf(observationCount) + " Data ID " + String.valueOf(dataId) + " Contact ID " + String.valueOf(contactId));
                    // If a data ID repeats, the last contact ID read for it wins.
                    dataIdMap.put(dataId, contactId);
                }
            } finally {
                cData.close();
            }
        }

        // The operations are only queued here. The handler applies them after checkRule returns
        // true.
        markRuleWithIds(RULE_MIMETYPE, setContactIds, dataIdMap);

        RuleCheckerUtils.logi(TAG, "Rule " + RULE_MIMETYPE + " Contact IDs " + setContactIds.toString() + " Data IDs " + dataIdMap.toString());

        return success;
    }

    /**
     * Perform a custom operation of this service.
     *
     * @return true if the request was processed.
     */
    public boolean processMessage(Message msg) {
        // Returning false makes the handler pass the Message to Handler's default handling.
        return false;
    }

    /**
     * Does this Service have pending user-generated Message processing actions from its queue?
     *
     * @return true if another operation request is queued
     */
    public boolean hasMessages() {
        // Returning true keeps the service from stopping after a Message is handled.
        return false;
    }

    /**
     * Handler that registers the service for polling, checks the rule while obeying the minimum
     * check interval, writes the results to the Suggestions ContentProvider, passes other Messages
     * to the service, and stops the service when no work is pending.
     */
    protected class BaseRuleCheckerHandler extends Handler {

        /** Maximum token value reserved for this handler. */
        public final static int MAX_TOKEN_VALUE = 1000;

        /** Milliseconds per second, for setting times. */
        public final static int MILLISECONDS_PER_SECOND = 1000;

        /** Token for registering with the polling service. */
        public final static int TOKEN_REGISTER_FOR_POLLING = 100;

        /** Token for checking a database rule. */
        public final static int TOKEN_CHECK_RULE = 101;

        /** Name of the Handler class for logging diagnostics. */
        protected String TAG = BaseRuleCheckerHandler.class.getSimpleName();

        /** Context used for preferences and cache update requests. */
        private Context mContext = null;

        /** SharedPreferences file for storing the last execution time. */
        private String mPrefsName = null;

        /**
         * Minimum interval in milliseconds for which we must wait before subclass may check the
         * rule again.
         */
        protected long mMinRuleCheckIntervalMs = 0L;

        /** Time of last execution in milliseconds. */
        private final static String PREFKEY_PREVIOUS_EXEC_MS = "PREFKEY_PREVIOUS_EXEC_MS";
        private long mPreviousExecMs = 0L;

        /** Time elapsed since the last check time. */
        private long mElapsedTimeIntervalMs = 0L;

        /** Reference to the subclass service onto which tasks delegated by this handler. */
        private BaseRuleCheckerService mRuleChecker = null;

        @SuppressWarnings("unused")
        private BaseRuleCheckerHandler() {
        }

        /**
         * Construct the handler.
         *
         * @param context Context used for preferences and cache update requests
         * @param looper Associated looper
         * @param minCheckIntervalSec Minimum number of seconds between rule checks
         * @param ruleChecker Service that checks the rule
         */
        public BaseRuleCheckerHandler(Context context, Looper looper, int minCheckIntervalSec,
                BaseRuleCheckerService ruleChecker) {
            super(looper);
            mContext = context;
            // The cast to long comes before the multiply, so a large interval cannot overflow int
            // arithmetic. For example, 3600 seconds gives 3,600,000 ms.
            mMinRuleCheckIntervalMs = minCheckIntervalSec * (long) MILLISECONDS_PER_SECOND;
            mRuleChecker = ruleChecker;

            // Ensure that the subclass did not fail to instantiate and reference.
            if (mRuleChecker != null) {
                // The preferences file is named after the concrete service class, so each rule
                // checker keeps its own last check time.
                mPrefsName = ruleChecker.getClass().getName();
        
                int lastDotPos = mPrefsName.lastIndexOf('.');
                int nameLength = mPrefsName.length();
                HashMap<String, String> tagPrefixes = new HashMap<String, String>();
                tagPrefixes.put(this.TAG, "RuCkHd/");
                this.TAG = PhoenixCompliantHelper.replace(
                        this.TAG + mPrefsName.substring(lastDotPos + 1, nameLength),
                        tagPrefixes);
            }
            RuleCheckerUtils.logv(TAG, "Constructed Handler for service: " + mPrefsName);
        }

        /**
         * Handle registration and rule check Messages; pass other Messages to the service. Stops
         * the service when no work is pending.
         *
         * @param msg Message to handle
         */
        @Override
        public final void handleMessage(Message msg) {
            if (msg != null) {
                int token = msg.what;
                switch (token) {
                    case TOKEN_REGISTER_FOR_POLLING:
                        RuleCheckerUtils.logv(TAG, "Handle TOKEN_REGISTER_FOR_POLLING " + String.valueOf(token));
                        if (mRuleChecker != null) {
                            // Registration is not subject to the minimum check interval and is
                            // never rescheduled.
                            mRuleChecker.registerForPolling();
                        }
                        break;
                    case TOKEN_CHECK_RULE:
                        RuleCheckerUtils.logv(TAG, "Handle TOKEN_CHECK_RULE " + String.valueOf(token));
                        handleCheckRule(msg);
                        break;
                    default:
                        boolean hasHandledMessage = false;

                        // Check the subclass for the handler on this token.
                        if (mRuleChecker != null) {
                            RuleCheckerUtils.logi(TAG, "Sending Message with token " + String.valueOf(token) + " to subclass "
                                    + mPrefsName);
                            hasHandledMessage = mRuleChecker.processMessage(msg);
                        } else {
                            RuleCheckerUtils.logw(TAG, "Null rule checker");
                        }
                        // Let the Handler superclass handle any Message the subclass did not.
                        if (!hasHandledMessage) {
                            RuleCheckerUtils.logw(TAG, "Null rule checker or unknown handler token "
                                            + String.valueOf(token)
                                            + ".  Passing Message to Handler superclass.");
                            // Messages the subclass does not handle go to Handler's default
                            // handleMessage.
                            super.handleMessage(msg);
                        }
                        break;
                }
            } else {
                // This should never happen.
                RuleCheckerUtils.logw(TAG, "Rule checker handler received null Message");
            }

            // The service stops only when no registration or rule check is queued on this handler
            // and the service reports no pending Messages of its own. A rescheduled check keeps it
            // running. A subclass that queues its own tokens must report them through
            // hasMessages(), or the service stops under them.
            if (!mHandler.hasMessages(TOKEN_REGISTER_FOR_POLLING)
                    && !mHandler.hasMessages(TOKEN_CHECK_RULE)
                    && ((mRuleChecker == null) || ((mRuleChecker != null) && (!mRuleChecker
                            .hasMessages())))) {
                RuleCheckerUtils.logi(TAG, "Stopping service");
                stopSelf();
            }
        }

        /**
         * Write the queued Rule check results to the Suggestions ContentProvider.
         *
         * @return true if the Rule check results were written successfully.
         */
        private final boolean writeRuleCheckResults() {
            boolean success = false;
            if (mOps != null) {
                // When nothing is queued this returns false, so onRuleDataCommit is not called for
                // a check that queued no operations.
                if (mOps.size() > 0) {
                    try {
                        RuleCheckerUtils
                                .logi(TAG, "Writing results to Suggestions ContentProvider");
                        ContentProviderResult[] results = getContentResolver().applyBatch(
                                "com.motorola.blur.suggestions", mOps);

                        if (results != null) {
                            // Clear the queue of pending operations once they were applied.
                            RuleCheckerUtils.logv(TAG,
                                    "Clearing Suggestions ContentProvider operations queue.");
                            // The queue is cleared only after a non-null batch result. After an
                            // exception the operations remain queued.
                            mOps.clear();
                            success = true;
                        } else {
                            RuleCheckerUtils.logw(TAG,
                                    "Suggestions ContentProvider results NULL");
                        }
                    } catch (Exception e) {
                        RuleCheckerUtils.logw(TAG, "Exception in applyBatch: " + e.toString());
                    }
                } else {
                    RuleCheckerUtils.logi(TAG,
                            "No queued Suggestions ContentProvider operations.");
                }
            } else {
                RuleCheckerUtils.logw(TAG,
                        "NULL queue for Suggestions ContentProvider operations.");
            }
            return success;
        }

        /**
         * Check the Rule using the subclass's checkRule() method if the minimum check interval has
         * elapsed. If the interval has not elapsed, or the check fails, reschedule the check.
         *
         * @param msg Message being handled
         */
        private final void handleCheckRule(Message msg) {
            boolean reschedule = false;
            int token = msg.what;

            // This collapses a burst of queued check requests into the one being handled. Together
            // with the timing check, it makes back-to-back requests run the rule at most once per
            // interval.
            if (hasMessages(token)) {
                RuleCheckerUtils.logi(TAG, "Removing redundant queued Rule check messages BEFORE handling.");
                removeMessages(token);
            }

            // The stored time is read only while the in-memory value is zero, which is once per
            // handler unless nothing has been stored yet.
            if (mPreviousExecMs == 0) {
                readPreviousExecTime();
            }

            boolean checkValue = checkTimingConstraints();

            if (checkValue) {
                boolean success = false;

                RuleCheckerUtils.logi(TAG, "Checking Rule...");

                if (mRuleChecker != null) {
                    try {
                        // An exception from checkRule counts as a failure, and the check is
                        // rescheduled after the full interval.
                        success = mRuleChecker.checkRule();
                    } catch (Exception e) {
                        success = false;
                        RuleCheckerUtils.loge(TAG, "check Rule failed...");
                    }

                    // A failed write does not reschedule. The operations stay in mOps and are
                    // applied together with those queued by the next check.
                    if (success) {
                        // Run a batch to write the Rule data into the Suggestions ContentProvider.
                        success = writeRuleCheckResults();
                        // Call onRuleDataCommit only if the results were written.
                        if (success) {
                            // The context is the one passed to the handler, which createHandler
                            // sets to this service.
                            BaseRuleCheckerService.this.onRuleDataCommit(mContext);
                        }
                    } else {
                        reschedule = true;
                    }
                    // Write the completion time to SharedPreferences.
                    mPreviousExecMs = SystemClock.uptimeMillis();
                    writePreviousExecTime();
                } else {
                    RuleCheckerUtils.logw(TAG, "NULL RuleChecker");
                }
            } else {
                reschedule = true;
            }

            if (reschedule) {
                rescheduleService(msg, checkValue);
            }
        }

        /**
         * Read the completion timestamp of the previous Rule check attempt from the
         * SharedPreferences file.
         */
        private final void readPreviousExecTime() {
            SharedPreferences prefs = mContext.getSharedPreferences(mPrefsName,
                    Context.MODE_PRIVATE);
            mPreviousExecMs = prefs.getLong(PREFKEY_PREVIOUS_EXEC_MS, 0L);
            RuleCheckerUtils.logd(TAG, "Previous Rule check attempt completion timestamp "
                    + String.valueOf(mPreviousExecMs));
        }

        /**
         * Write the Rule checking completion timestamp in milliseconds to the SharedPreferences
         * file.
         */
        private final void writePreviousExecTime() {
            SharedPreferences prefs = mContext.getSharedPreferences(mPrefsName,
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            e.putLong(PREFKEY_PREVIOUS_EXEC_MS, mPreviousExecMs);
            // commit writes synchronously on the handler's looper thread before the next Message
            // is handled.
            e.commit();
            RuleCheckerUtils.logd(TAG, "New Rule check attempt completion timestamp "
                    + String.valueOf(mPreviousExecMs));
        }

        /**
         * Check the interval between now and the previous Rule check attempt.
         *
         * @return false if a previous attempt is known and less than the minimum check interval
         *         has elapsed since it; true otherwise.
         */
        private final boolean checkTimingConstraints() {
            boolean checkValue = true;
            long currentUpTimeMs = SystemClock.uptimeMillis();

            mElapsedTimeIntervalMs = currentUpTimeMs - mPreviousExecMs;
            // A zero previous time means no earlier attempt is known, so the check runs. Uptime
            // restarts at boot, so a stored time from before a reboot can be later than the
            // current uptime. That makes the elapsed time negative, and the check is then allowed.
            // Example: previous 1,000,000, now 1,200,000 and minimum 600,000 give elapsed 200,000,
            // which is below the minimum, so this returns false.
            if ((mPreviousExecMs > 0) && (mElapsedTimeIntervalMs > 0)
                    && (mElapsedTimeIntervalMs < mMinRuleCheckIntervalMs)) {
                checkValue = false;
            }

            RuleCheckerUtils.logv(TAG, "UP TIME (ms): " + String.valueOf(currentUpTimeMs));
            RuleCheckerUtils.logv(TAG, "INTERVAL(ms): " + String.valueOf(mElapsedTimeIntervalMs));
            RuleCheckerUtils.logv(TAG, "--MIN-- (ms): " + String.valueOf(mMinRuleCheckIntervalMs));
            return checkValue;
        }

        /**
         * Reschedule the Rule check using a Message of the same token, obeying the minimum check
         * interval mMinRuleCheckIntervalMs.
         *
         * @param msg Message being handled
         * @param isTimingConstraintsOkay true if the minimum check interval had elapsed; the check
         *            is then delayed by the full interval, otherwise by its remainder.
         */
        private final void rescheduleService(Message msg, boolean isTimingConstraintsOkay) {
            // Create a duplicate so we don't alter the source values for
            // the original message, which seem to be recycled.
            int token = msg.what;
            // The handled Message is recycled by the Looper after handleMessage returns, so it
            // cannot be sent again. The copy keeps what, arg1, arg2 and obj.
            Message msgRescheduled = Message.obtain(msg);

            long delayMs = 0L;

            if (isTimingConstraintsOkay) {
                // The interval had elapsed, so checkRule ran and failed. The retry waits the full
                // minimum interval.
                delayMs = mMinRuleCheckIntervalMs;
            } else {
                // This branch is reached only when elapsed is below the minimum, so the delay is
                // positive. Continuing the example, 600,000 - 200,000 = 400,000 ms.
                delayMs = mMinRuleCheckIntervalMs - mElapsedTimeIntervalMs;
            }

            // Only one pending check per token is kept, so the queue never holds two delayed rule
            // checks.
            if (hasMessages(token)) {
                RuleCheckerUtils.logi(TAG, "Removing redundant queued Rule check messages BEFORE rescheduling.");
                removeMessages(token);
            }

            // Schedule to same handler with Message of the same token.
            RuleCheckerUtils.logi(TAG, "Rescheduling RuleChecker token " + String.valueOf(token)
                    + " to check Rule data in " + String.valueOf(delayMs) + " ms");
            sendMessageDelayed(msgRescheduled, delayMs);
        }
    }

}
