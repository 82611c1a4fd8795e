/*
 * Controls one alarm panel at a time, chosen from several stored in DataBase, by sending user
 * commands, pairing requests and refreshes through native methods. The public *Clb methods take
 * incoming state, names and versions, store them in StateMgr and DataBase, and notify a single
 * MultiDevEngineListener. getInstance hands out one shared instance. onResume must run before any
 * command, because it starts the native layer, picks the current hwid, starts the receive thread
 * and creates the Handler that every timer uses. Three Handler tasks share that state: a 60-second
 * auto refresh, a step-by-step fetch of device configuration, and resends of the last command
 * until a state for the current hwid arrives or the retries run out.
 */
package pl.pelmebex.PrimaGO2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

public class MultiDevEngine {

    /**
     * Keys of the older per-app boolean push settings in default SharedPreferences. initDevName
     * reads them once to build a device's push mask, then removeOldSharedPref deletes them.
     */
    public static final String PUSH_MASK_ALARM = "PushMaskAlarm";
    public static final String PUSH_MASK_TAMPER_RESTORE = "PushMaskTamper";
    public static final String PUSH_MASK_ARM_DISARM = "PushMaskArmDisarm";
    public static final String PUSH_MASK_FAULT = "PushMaskFault";
    public static final String PUSH_MASK_ALARM_RESTORE = "PushMaskAlarmRestore";
    public static final String PUSH_MASK_OTHER_ALARM = "PushMaskOtherAlarm";
    public static final String PUSH_MASK_OTHER_ALARM_RESTORE = "PushMaskOtherAlarmRestore";
    public static final String PUSH_MASK_USER_ACTION = "PushMaskUserAction";
    /**
     * SharedPreferences key holding the current device's hwid as an int. A stored 0 means no
     * device is selected, which initDevName and onResume treat as first run or bad configuration.
     */
    public static final String HWID = "hwid";
    /**
     * SharedPreferences key for the app key that initAppKey generates once and passes to
     * nativeSetAppKey on every onResume.
     */
    public static final String APP_KEY = "appKey";

    /**
     * Bit values of the push mask, one bit per event kind. Bits 0 to 7 match the shifts used in
     * initDevName, so for example alarm plus fault gives 1 + 8 = 9.
     */
    public static final int PUSH_MASK_ALARM_MASK = 1;
    public static final int PUSH_MASK_TAMPER_RESTORE_MASK = 2;
    public static final int PUSH_MASK_ARM_DISARM_MASK = 4;
    public static final int PUSH_MASK_FAULT_MASK = 8;
    public static final int PUSH_MASK_ALARM_RESTORE_MASK = 16;
    public static final int PUSH_MASK_OTHER_ALARM_MASK = 32;
    public static final int PUSH_MASK_OTHER_ALARM_RESTORE_MASK = 64;
    public static final int PUSH_MASK_USER_ACTION_MASK = 128;

    public static final int MAX_REPEAT_CNT = 3;
    /**
     * Seconds between repeats of the last user message; scheduleRepeatMsg multiplies it by 1000
     * for postDelayed.
     */
    public static final int MAX_REPEAT_TIME = 5;
    /**
     * Period of the auto-refresh task; startAutoRefreshTask converts it to 60000 ms for
     * postDelayed.
     */
    public static final int REFRESH_TIME_IN_SECS = 60;

    /**
     * Keys of older output-name settings in default SharedPreferences. initDevName reads
     * OUT_1_NAME to OUT_4_NAME when it moves them into the database.
     */
    public static final String OUT_1_NAME = "out1Name";
    public static final String OUT_2_NAME = "out2Name";
    public static final String OUT_3_NAME = "out3Name";
    public static final String OUT_4_NAME = "out4Name";
    public static final String OUT_5_NAME = "out5Name";
    public static final String OUT_6_NAME = "out6Name";
    public static final String OUT_7_NAME = "out7Name";
    public static final String OUT_8_NAME = "out8Name";
    public static final String OUT_9_NAME = "out9Name";
    public static final String OUT_10_NAME = "out10Name";
    public static final String OUT_11_NAME = "out11Name";
    public static final String OUT_12_NAME = "out12Name";
    public static final String OUT_13_NAME = "out13Name";
    public static final String OUT_14_NAME = "out14Name";
    public static final String OUT_15_NAME = "out15Name";
    public static final String OUT_16_NAME = "out16Name";

    static {
        // Runs when the class loads, so the library is in place before any native method of this
        // class is called.
        System.loadLibrary("app_engine-lib");
    }

    private static final String LOG_TAG = "devlog";
    private static final String DEFAULT_APP_KEY = "00112233445566778899aabbccddeeff";
    /**
     * Equals 7 (alarm, tamper and arm/disarm), the mask given to each newly paired device in
     * systemStateClb.
     */
    private static final int DEFAULT_PUSH_MASK =
            PUSH_MASK_ALARM_MASK | PUSH_MASK_TAMPER_RESTORE_MASK | PUSH_MASK_ARM_DISARM_MASK;
    /**
     * Name used for the first device when nothing is stored yet, and for the row created from the
     * older settings in initDevName.
     */
    public static final String DEFAULT_DEV_NAME = "HomeSystem";

    /**
     * Shared instance built lazily by getInstance; close clears it, so the next getInstance builds
     * a fresh one.
     */
    private static MultiDevEngine INSTANCE;
    private static final String TAG = "devlog";
    private MyRcvThread mRcvRunnable = null;
    /**
     * Thread that runs nativeRcvThread. onPause joins it and sets it to null, because a Thread can
     * be started only once and onResume must build a new one.
     */
    private Thread mThread = null;
    /**
     * Set by the receive thread itself while nativeRcvThread is running; onResume starts the
     * thread only when this is false.
     */
    private boolean mThreadRun = false;
    private boolean mMsgReceived = false;
    /**
     * Counts the runs of the repeat task since the last scheduleRepeatMsg, which resets it to 0.
     */
    private int mRepeatUserActionCnt = 0;
    /**
     * Pending auto-refresh task. Setting it to null makes a run that is still queued return
     * without refreshing or reposting.
     */
    private Runnable mRunnableAutoRefresh;
    /**
     * Step index of the configuration fetch in getConfigFromDevice: 0 refresh, 1 version, 2 to 5
     * partition names, 6 push mask, 7 to 22 output names; anything higher ends the fetch.
     */
    private int mGetConfigFromDeviceState = 0;
    private Runnable mGetConfigFromDeviceRunnable;
    /**
     * App key read from or generated into SharedPreferences by initAppKey.
     */
    private String mAppKey = "";
    /**
     * Assigned only in onResume. Every method that posts or removes a task needs onResume to have
     * run first, or mHandler is still null.
     */
    private Handler mHandler;
    private MultiDevEngineListener mListener;
    private Runnable mRepeatUserActionRunnable;
    private DataBase mDb;

    private void Log(String msg) {
        android.util.Log.w(getClass().getName(), "devlog " + msg);
    }

    /**
     * Body of the receive thread; it marks mThreadRun for as long as the blocking nativeRcvThread
     * call lasts.
     */
    class MyRcvThread implements Runnable {
        @Override
        public void run() {
            mThreadRun = true;
            Log.v(TAG, "[MyRcvThread::run] nativeRcvThread()");
            nativeRcvThread();
            mThreadRun = false;
        }
    }

    private StateMgr mStateMgr;

    private MyFirebase mMyFirebase;
    private MyPushService mMyPushService;
    /**
     * Push token from MyFirebase, read in onResume; while it is null, sendConfigToServer sends no
     * token.
     */
    private String mPushDevToken = null;
    /**
     * Set by pair and cleared by the next systemStateClb or by the repeat timeout. While it is
     * set, the next state received is stored as the newly paired device.
     */
    private boolean mPairing = false;
    /**
     * Name of the device in use. pair sets it before the device answers, so systemStateClb can
     * store the new row under it.
     */
    private String mCurrentDevName = DEFAULT_DEV_NAME;

    private SharedPreferences mPrefs;

    /**
     * The Boolean parameter is unboxed here; callers in this class pass primitive booleans, which
     * are autoboxed.
     */
    private static int boolToInt(Boolean val) {
        return val ? 1 : 0;
    }

    private static final int PUSH_MASK_SEND_PERIOD = 10;
    private int mPushMaskAndStatusCnt = PUSH_MASK_SEND_PERIOD;
    private Context mCtx;

    /**
     * Private constructor; instances come only from getInstance, which also refreshes mStateMgr
     * and mDb on every call.
     */
    private MultiDevEngine(Context ctx) {
        mStateMgr = StateMgr.getInstance(ctx);
        mDb = DataBase.getInstance(ctx);
        mCtx = ctx;
    }

    /**
     * Sends the push token and the device name for the current hwid. onResume calls it after the
     * Firebase token has been read.
     */
    private void sendConfigToServer() {
        Log.v(TAG, GlobalDef.At());
        if (mPushDevToken != null) {
            Log.v(TAG, "SEND PUSH TOKEN!");
            Log.v(TAG, "nativeSendDevToken(0)");
            // The same token is sent three times, with type 0, 1 and 2, to the same hwid.
            nativeSendDevToken(mStateMgr.getHwId(), 0, mPushDevToken);
            Log.v(TAG, "nativeSendDevToken(1)");
            nativeSendDevToken(mStateMgr.getHwId(), 1, mPushDevToken);
            Log.v(TAG, "nativeSendDevToken(2)");
            nativeSendDevToken(mStateMgr.getHwId(), 2, mPushDevToken);
            Log.v(TAG, "nativeSendSystemName");
        }

        // Sent even when there is no push token, so the device name reaches the server without
        // one.
        if (mCurrentDevName != null) {
            nativeSendSystemName(mStateMgr.getHwId(), mCurrentDevName);
        }
    }

    /**
     * Starts a fetch that asks the device for one item per run: the first run comes after 1 s and
     * later runs every 5 s. mGetConfigFromDeviceState selects the item. Items already known are
     * skipped through fall-through within the same run. Any earlier fetch is cancelled first, so
     * only one fetch is active at a time.
     */
    private void getConfigFromDevice() {
        Log.e(LOG_TAG, GlobalDef.At());
        // Removes a fetch still queued from an earlier call before the state is reset to 0.
        // Without this, two runnables would step the same counter.
        if (mGetConfigFromDeviceRunnable != null)
            mHandler.removeCallbacks(mGetConfigFromDeviceRunnable);
        mGetConfigFromDeviceRunnable = null;
        mGetConfigFromDeviceState = 0;

        mGetConfigFromDeviceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, GlobalDef.At());
                // onPause and cancelGetDevParamInBackground set the field to null. A run that was
                // already dequeued then exits here without sending or reposting.
                if (mGetConfigFromDeviceRunnable == null) {
                    return;
                }
                // With no device selected, the fetch ends here and does not repost; a later call
                // to getConfigFromDevice has to start it again.
                if (mStateMgr.getHwId() == 0) {
                    Log.e(LOG_TAG, "vvvvvvvvvvvvvvvvvvvvvvvvvvv EXIT vvvvvvvvvvvvvvvvvvvvvvvvvvvv");
                    return;
                }

                final String hwIdN = Integer.toHexString(mStateMgr.getHwId());
                // Bitmask of output names already received, read again from the database on each
                // run, so answers that arrive between runs let later steps be skipped.
                int read_out_names = mDb.getOutNameFromDev(hwIdN);

                Log.e(LOG_TAG, GlobalDef.At());
                switch (mGetConfigFromDeviceState) {
                    // The first step only requests a refresh; the shared increment below then
                    // moves the fetch to step 1.
                    case 0:
                        Log.e(LOG_TAG, GlobalDef.At());
                        nativeRefresh(mStateMgr.getHwId(), 0);
                        break;
                    case 1:
                        // An item already known advances the state and falls through to the next one.
                        if (mStateMgr.getVersionString() == null) {
                            Log.e(LOG_TAG, GlobalDef.At());
                            Log("versionString");
                            nativeGetVer(mStateMgr.getHwId(), 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    // Steps 2 to 5 ask for partition names 1 to 4, each only while StateMgr has no
                    // name for it.
                    case 2:
                        if (mStateMgr.getPartName1() == null) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetPartName(mStateMgr.getHwId(), 1, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 3:
                        if (mStateMgr.getPartName2() == null) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetPartName(mStateMgr.getHwId(), 2, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 4:
                        if (mStateMgr.getPartName3() == null) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetPartName(mStateMgr.getHwId(), 3, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 5:
                        if (mStateMgr.getPartName4() == null) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetPartName(mStateMgr.getHwId(), 4, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    // Always sends the stored push mask once, then moves on to the output names.
                    case 6:
                        Log.e(LOG_TAG, String.format("pushMask=%x", mStateMgr.getPushMask()));
                        Log.e(LOG_TAG, String.format("hwid=%x", mStateMgr.getHwId()));
                        nativeSetPushMask(mStateMgr.getHwId(), mStateMgr.getPushMask());
                        break;
                    // Step 7 + n - 1 asks for output n. outNameClb records output n as bit 1 << n,
                    // so output 1 is 0x2 and output 16 is 0x10000.
                    case 7:
                        if ((read_out_names & 0x2) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 1, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 8:
                        // Until output 1 is recorded, the fetch stops at this point without
                        // reposting, and it stays stopped until getConfigFromDevice is called
                        // again.
                        if ((read_out_names & 0x2) == 0) {
                            Log.e(LOG_TAG, GlobalDef.At());
                            return; // first output name not read yet
                        }
                        if ((read_out_names & 0x4) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 2, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 9:
                        if ((read_out_names & 0x8) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 3, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 10:
                        if ((read_out_names & 0x10) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 4, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 11:
                        if ((read_out_names & 0x20) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 5, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 12:
                        if ((read_out_names & 0x40) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 6, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 13:
                        if ((read_out_names & 0x80) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 7, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 14:
                        if ((read_out_names & 0x100) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 8, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 15:
                        if ((read_out_names & 0x200) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 9, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 16:
                        if ((read_out_names & 0x400) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 10, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 17:
                        if ((read_out_names & 0x800) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 11, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 18:
                        if ((read_out_names & 0x1000) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 12, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 19:
                        if ((read_out_names & 0x2000) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 13, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 20:
                        if ((read_out_names & 0x4000) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 14, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 21:
                        if ((read_out_names & 0x8000) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 15, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    case 22:
                        if ((read_out_names & 0x10000) == 0) {
                            Log.v(LOG_TAG, GlobalDef.At());
                            nativeGetOutName(mStateMgr.getHwId(), 16, 0);
                            break;
                        }
                        mGetConfigFromDeviceState++;
                    // Reached after step 22 is passed or from any state above 22; the fetch is
                    // finished and is not posted again.
                    default:
                        return;
                }
                // Each run moves one step beyond the step that sent a request. For example, in
                // state 1 with the version known, the state becomes 2; if partition 1 has no name,
                // that name is requested and the state ends at 3.
                mGetConfigFromDeviceState++;

                // The null check stops reposting once the fetch has been cancelled during this
                // run.
                if (mGetConfigFromDeviceRunnable != null)
                    mHandler.postDelayed(mGetConfigFromDeviceRunnable, 5000);
            }
        };

        // The first step runs after 1 s; later steps run 5 s apart.
        mHandler.postDelayed(mGetConfigFromDeviceRunnable, 1000);
    }

    /**
     * Loads the app key, or creates one and saves it if none is stored. Each part is a hex string
     * of up to 8 characters from a non-negative random int, so the key is 4 to 32 characters long.
     */
    private void initAppKey() {
        Log.v(TAG, GlobalDef.At());
        mAppKey = mPrefs.getString(MultiDevEngine.APP_KEY, "");
        if ("" == mAppKey) {
            SecureRandom generator = new SecureRandom();
            mAppKey = Integer.toHexString(generator.nextInt(Integer.MAX_VALUE));
            mAppKey += Integer.toHexString(generator.nextInt(Integer.MAX_VALUE));
            mAppKey += Integer.toHexString(generator.nextInt(Integer.MAX_VALUE));
            mAppKey += Integer.toHexString(generator.nextInt(Integer.MAX_VALUE));
            Log.i(LOG_TAG, "mAppKey generated");
            mPrefs.edit().putString(MultiDevEngine.APP_KEY, mAppKey).apply();
        }
    }

    /**
     * Makes hwid the current device: StateMgr pulls its stored values, the hwid is saved under
     * HWID, and the device name comes from StateMgr.
     */
    private void setConfig4HwId(int hwid) {
        Log.e(LOG_TAG, String.format("-------------------------------------- setConfig4HwId hwid=%x", hwid));
        mStateMgr.pullAll(hwid);
        PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putInt(HWID, hwid).apply();
        mCurrentDevName = mStateMgr.smGetDevName(hwid);
    }

    /** Removes the old output names and push flags that initDevName has moved into the database. */
    private void removeOldSharedPref() {
        PreferenceManager.getDefaultSharedPreferences(mCtx).edit()
                .remove(OUT_1_NAME).remove(OUT_2_NAME).remove(OUT_3_NAME).remove(OUT_4_NAME)
                .remove(PUSH_MASK_ALARM).remove(PUSH_MASK_TAMPER_RESTORE).remove(PUSH_MASK_ARM_DISARM)
                .remove(PUSH_MASK_FAULT).remove(PUSH_MASK_ALARM_RESTORE).remove(PUSH_MASK_OTHER_ALARM)
                .remove(PUSH_MASK_OTHER_ALARM_RESTORE).remove(PUSH_MASK_USER_ACTION).apply();
    }

    /**
     * Chooses the current device at startup from the saved hwid and the database contents. If
     * neither exists, it starts with empty state. If only devices exist, it takes the first
     * device. If only a hwid exists, it moves the older settings into a new row. If both exist, it
     * switches to the saved hwid.
     */
    private void initDevName() {
        Log.v(TAG, GlobalDef.At());
        int hwid = mPrefs.getInt(HWID, 0);
        int dev_num = mDb.getDevList().size();
        if (hwid == 0) {
            Log.w(LOG_TAG, GlobalDef.At());
            if (dev_num == 0) {
                Log.w(LOG_TAG, GlobalDef.At());
                mStateMgr.init();
                mCurrentDevName = DEFAULT_DEV_NAME;
            } else {
                Log.w(LOG_TAG, GlobalDef.At());
                // A stored device list without a saved hwid falls back to the first device in the
                // database.
                int new_hwid = mDb.getFirstDevHwId();
                setConfig4HwId(new_hwid);
            }
        } else {
            Log.w(LOG_TAG, GlobalDef.At());
            // A saved hwid with an empty database means the configuration is still held in the
            // older SharedPreferences keys. They are copied into a row named DEFAULT_DEV_NAME.
            if (dev_num == 0) {
                Log.w(LOG_TAG, GlobalDef.At());
                mStateMgr.init();
                String devName = DEFAULT_DEV_NAME;
                String out_1_name = PreferenceManager.getDefaultSharedPreferences(mCtx).
                        getString(MultiDevEngine.OUT_1_NAME, mCtx.getString(R.string.out_1_name));
                String out_2_name = PreferenceManager.getDefaultSharedPreferences(mCtx).
                        getString(MultiDevEngine.OUT_2_NAME, mCtx.getString(R.string.out_2_name));
                String out_3_name = PreferenceManager.getDefaultSharedPreferences(mCtx).
                        getString(MultiDevEngine.OUT_3_NAME, mCtx.getString(R.string.out_3_name));
                String out_4_name = PreferenceManager.getDefaultSharedPreferences(mCtx).
                        getString(MultiDevEngine.OUT_4_NAME, mCtx.getString(R.string.out_4_name));
                boolean push_mask_alarm = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_ALARM, true);
                boolean push_mask_tamper = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_TAMPER_RESTORE, false);
                boolean push_mask_arm_disarm = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_ARM_DISARM, false);
                boolean push_mask_fault = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_FAULT, false);
                boolean push_mask_alarm_restore = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_ALARM_RESTORE, false);
                boolean push_mask_other_alarm = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_OTHER_ALARM, false);
                boolean push_mask_other_alarm_restore = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_OTHER_ALARM_RESTORE, false);
                boolean push_mask_user_action = mPrefs.getBoolean(MultiDevEngine.PUSH_MASK_USER_ACTION, false);
                // Builds the mask from the eight older booleans using the bit order of the *_MASK
                // constants. With only the default alarm=true present, the result is 1.
                int pushMaskTmp = 0;
                pushMaskTmp += boolToInt(push_mask_alarm) << 0;
                pushMaskTmp += boolToInt(push_mask_tamper) << 1;
                pushMaskTmp += boolToInt(push_mask_arm_disarm) << 2;
                pushMaskTmp += boolToInt(push_mask_fault) << 3;
                pushMaskTmp += boolToInt(push_mask_alarm_restore) << 4;
                pushMaskTmp += boolToInt(push_mask_other_alarm) << 5;
                pushMaskTmp += boolToInt(push_mask_other_alarm_restore) << 6;
                pushMaskTmp += boolToInt(push_mask_user_action) << 7;

                Log.v(LOG_TAG, String.format("pushMask=%x", pushMaskTmp));
                // The database keys devices by Integer.toHexString of the hwid: lowercase, with no
                // leading zeros (0x0000ab12 gives "ab12").
                String hwIdN = Integer.toHexString(hwid);
                int result = mDb.addDev(devName, hwIdN, pushMaskTmp, out_1_name, out_2_name, out_3_name, out_4_name, mCtx.getString(R.string.out_5_name),
                        mCtx.getString(R.string.out_6_name), mCtx.getString(R.string.out_7_name), mCtx.getString(R.string.out_8_name),
                        mCtx.getString(R.string.out_9_name), mCtx.getString(R.string.out_10_name), mCtx.getString(R.string.out_11_name),
                        mCtx.getString(R.string.out_12_name), mCtx.getString(R.string.out_13_name), mCtx.getString(R.string.out_14_name),
                        mCtx.getString(R.string.out_15_name), mCtx.getString(R.string.out_16_name));
                // If adding the row fails, the row is removed and the state reset, but the code
                // still goes on to delete the older keys and select the hwid.
                if (result < 0) {
                    // Błąd przy instalacji bazy. Reset systemu.
                    Log.e(LOG_TAG, GlobalDef.At());
                    mDb.rmDev(devName);
                    mStateMgr.init();
                }
                // The older keys are deleted only after their values have been read above.
                removeOldSharedPref();
                setConfig4HwId(hwid);
            } else {
                Log.w(LOG_TAG, GlobalDef.At());
                setConfig4HwId(hwid);
            }
        }
        Log.w(LOG_TAG, GlobalDef.At() + "mCurrentDevName=" + mCurrentDevName);
    }

    /**
     * Switches to another stored device by name. The auto refresh and the configuration fetch are
     * restarted before the lookup, so they run even when the name is not found.
     */
    public void setCurrentDev(String devName) {
        Log.e(TAG, GlobalDef.At());
        Log.w(LOG_TAG, GlobalDef.At() + " devName=" + devName + " mCurrentDevName=" + mCurrentDevName);
        // Selecting the device already in use does nothing.
        if (devName.equals(mCurrentDevName)) {
            Log.w(LOG_TAG, GlobalDef.At());
            return;
        }

        // Both restarted tasks read mStateMgr.getHwId() only when they run. Because they are
        // posted after a delay, they see the hwid that pullAll selects below.
        restartAutoRefreshTask();
        getConfigFromDevice();

        String hwIdN = mDb.getHwIdN(devName);
        if (hwIdN == null) {
            Log.e(TAG, "FATAL ERROR");
            return;
        }
        mCurrentDevName = devName;
        {
            // Parsed as a long and then cast, because toHexString of a negative int has 8 digits
            // above Integer.MAX_VALUE. For example, "80000000" becomes 2147483648L and casts back
            // to Integer.MIN_VALUE.
            int hwid = (int) Long.parseLong(hwIdN, 16);
            PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putInt(HWID, hwid).apply();
            Log.e(TAG, String.format("new hwid '%s' %x ", hwIdN, hwid));
            mStateMgr.pullAll(hwid);
        }
        // Registers the newly selected hwid with the native layer.
        nativeAddHwId(mStateMgr.getHwId());
    }

    /**
     * Brings the engine up in a fixed order: native init, preferences and state, app key and
     * current device, native registration, receive thread, push token, Handler, then the timed
     * tasks. Steps that use mHandler must come after it is created.
     */
    public void onResume() {
        Log.v(TAG, GlobalDef.At());
        Log.v(LOG_TAG, String.format("onResume() ------------------------------"));

        // A failed init is only logged; startup continues.
        boolean result = nativeInit();
        if (!result)
            Log.e(TAG, "MainActivity::onResume failed!");

        mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        mStateMgr = StateMgr.getInstance(mCtx);

        // The key and the device must be loaded before the native layer receives them just below.
        initAppKey();
        initDevName();

        nativeSetAppKey(mAppKey);
        nativeAddHwId(mStateMgr.getHwId());

        // onPause sets mThread to null, so each resume after a pause builds a new Thread here.
        if (mThread == null) {
            Log.v(TAG, "create mThread!");
            mRcvRunnable = new MyRcvThread(); // Create new runnable
            mThread = new Thread(mRcvRunnable); // Create thread, wrap runnable in it
        }
        if (!mThreadRun) {
            Log.v(TAG, "run mThread!");
            mThread.start(); // Start thread
        }
        Log.v(TAG, "mThread pid = " + mThread.getId());

        mMyFirebase = new MyFirebase();
        mPushDevToken = mMyFirebase.getDevToken();

        // Links the push service to this engine until onPause clears the link.
        mMyPushService = new MyPushService();
        mMyPushService.setMultiDevEngine(this);

        // Created on the calling thread, so every timed task of this engine runs on that thread's
        // Looper.
        mHandler = new Handler();

        sendConfigToServer();

        getConfigFromDevice();

        startAutoRefreshTask();

        // When no device is selected, the listener hears a first-run event if the database is
        // empty and a bad-configuration event if it has devices.
        if (mStateMgr.getHwId() == 0) {
            if (mListener != null) {
                Log.e(LOG_TAG, GlobalDef.At());
                int dev_num = mDb.getDevList().size();
                if (dev_num == 0)
                    mListener.mdeFirstRunEvent();
                else
                    mListener.mdeBadConfigEvent();
            }
        }

        Log.e(TAG, "************************************************************************");
        Log.e(TAG, "devListArray = " + Arrays.toString(getDevList().toArray()));
        Log.e(TAG, "************************************************************************");
    }

    /**
     * Stops everything onResume started: the push link, all three timed tasks, the native layer
     * and the receive thread. It needs a prior onResume, since mMyPushService, mHandler and
     * mThread are used without null checks.
     */
    void onPause() {
        Log.v(TAG, GlobalDef.At());
        Log.v(LOG_TAG, String.format(" ---------------------- onPause() ------------------------------"));
        mMyPushService.clearMultiDevEngine();
        cancelRepeatUserAction();

        // The runnable field is also nulled so that a run already in progress exits at its null
        // check.
        mHandler.removeCallbacks(mRunnableAutoRefresh);
        mRunnableAutoRefresh = null;

        mHandler.removeCallbacks(mGetConfigFromDeviceRunnable);
        mGetConfigFromDeviceRunnable = null;

        // Called before the join, so the join returns only once nativeRcvThread has returned on
        // the receive thread.
        nativeShutdown();

        try {
            Log.v(TAG, GlobalDef.At());
            Log.v(TAG, "join mThread!");
            mThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, "join mThread failed!");
            e.printStackTrace();
        }
        // Lets the next onResume create a new thread.
        mThread = null;
    }

    public String getCurrentDevName() {
        return mCurrentDevName;
    }

    public List<String> getDevList() {
        return mDb.getDevList();
    }

    /**
     * Asks for a refresh now. The repeat timer then resends it if no state for the current hwid
     * arrives, and the 60 s auto refresh restarts its count from this call.
     */
    public void refresh() {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeRefresh();");
        nativeRefresh(mStateMgr.getHwId(), 0);

        scheduleRepeatMsg();
        restartAutoRefreshTask();
    }

    public void stayArm(final int partNum /* Partitions.PARTITION_1 */) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeStayArm(" + partNum + ");");

        // Accepts only partition numbers between the ordinals of PARTITION_1 and PARTITION_ALL;
        // other values are logged and ignored.
        if (partNum >= PARTITIONS.PARTITION_1.ordinal() && partNum <= PARTITIONS.PARTITION_ALL.ordinal()) {
            // Stops the background configuration fetch so its requests stop while the command is
            // waiting for a reply. Nothing in this method starts the fetch again.
            cancelGetDevParamInBackground();
            nativeStayArm(mStateMgr.getHwId(), partNum, 0);
            // Resends the command until a state for the current hwid cancels the timer, then
            // raises a timeout after the second resend.
            scheduleRepeatMsg();
            restartAutoRefreshTask();
        } else
            Log.v(TAG, GlobalDef.At());
    }

    /**
     * Same flow as stayArm, with the away-arm native call: range check, stop the configuration
     * fetch, send, schedule resends, restart the auto refresh.
     */
    public void awayArm(final int partNum /* Partitions.PARTITION_1 */) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeArm(" + partNum + ");");

        if (partNum >= PARTITIONS.PARTITION_1.ordinal() && partNum <= PARTITIONS.PARTITION_ALL.ordinal()) {
            Log.v(TAG, GlobalDef.At());
            cancelGetDevParamInBackground();
            nativeArm(mStateMgr.getHwId(), partNum, 0);
            scheduleRepeatMsg();
            restartAutoRefreshTask();
        } else
            Log.v(TAG, GlobalDef.At());
    }

    /**
     * Same flow as stayArm, with the disarm native call and the same partition range check.
     */
    public void disarm(final int partNum) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeDisarm(" + partNum + ");");

        if (partNum >= PARTITIONS.PARTITION_1.ordinal() && partNum <= PARTITIONS.PARTITION_ALL.ordinal()) {
            cancelGetDevParamInBackground();
            nativeDisarm(mStateMgr.getHwId(), partNum, 0);
            scheduleRepeatMsg();
            restartAutoRefreshTask();
        } else
            Log.v(TAG, GlobalDef.At());
    }

    /**
     * mCurrentDevName is set before the device answers. The next systemStateClb sees mPairing and
     * stores the device under this name, unless the pairing has timed out before it.
     */
    public void pair(String devName, String appKey, String hwid) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativePair();");
        cancelGetDevParamInBackground();
        // appKey and hwid are passed as given, so pairing can target a device not yet in the
        // database.
        nativePair(appKey, hwid);
        mPairing = true;
        mCurrentDevName = devName;
        scheduleRepeatMsg();
    }

    /**
     * Turns output outNum on with value 1. There is no range check on outNum, and resends and the
     * auto refresh are rescheduled as for the arm commands.
     */
    public void setOut(int outNum) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeSetOut(1, 1);");
        cancelGetDevParamInBackground();
        nativeSetOut(mStateMgr.getHwId(), outNum, 1, 0);
        scheduleRepeatMsg();
        restartAutoRefreshTask();
    }

    /**
     * Turns output outNum off by sending value 0 through the same native call that setOut uses.
     */
    public void clearOut(int outNum) {
        Log.v(TAG, GlobalDef.At());
        Log("run nativeClearOut(1, 1);");
        cancelGetDevParamInBackground();
        nativeSetOut(mStateMgr.getHwId(), outNum, 0, 0);
        scheduleRepeatMsg();
        restartAutoRefreshTask();
    }

    /**
     * Stores a partition name for any hwId, not only the current one, then notifies the listener.
     * The "1-4" number is converted to a PARTITIONS value by StateMgr.
     */
    public void partNameClb(int hwId, int partn /*1-4*/, String partName) {
        Log.e(LOG_TAG, GlobalDef.At());
        Log.v(TAG, "partNameClb");
        Log.v(TAG, "partName[" + partn + "]=" + partName);

        PARTITIONS partIndex = mStateMgr.convInt2PARTITIONS(partn);

        mStateMgr.smSetPartNameX(hwId, partIndex, partName);

        if (mListener != null) {
            Log.e(LOG_TAG, GlobalDef.At());
            mListener.mdePartNameEvent();
        }
    }

    /**
     * Stores an output name and records bit 1 << outNumber in the database. getConfigFromDevice
     * uses that bitmask to know which names it still has to request.
     */
    public void outNameClb(final int hwId, int outNumber/*1-16*/, String outName) {
        Log.e(LOG_TAG, GlobalDef.At());
        Log.v(TAG, "outNameClb");
        Log.v(TAG, "outName[" + outNumber + "]=" + outName);

        String hwid_n = Integer.toHexString(hwId);
        // Output 3, for example, gives bit 0x8, which is the bit tested by step 9 of the fetch.
        int bit2wr = 1 << outNumber;
        int read_out_names = mDb.getOutNameFromDev(hwid_n);
        // Only the first answer for each output is kept; a later answer for the same output is
        // ignored because its bit is already set.
        if ((bit2wr & read_out_names) == 0) {
            Log.e(LOG_TAG, GlobalDef.At());
            mDb.setOutNameFromDev(hwid_n, bit2wr | read_out_names);

            // The bit is already recorded, so the fetch will not ask for this output again, but
            // the marker string is neither stored as a name nor reported to the listener.
            if (outName.equals("_OUT_UNUSED_")) {
                Log.e(LOG_TAG, GlobalDef.At() + "WARNING: _OUT_UNUSED_");
                return;
            }

            mStateMgr.smSetOutNameX(hwId, outNumber, outName);

            if (mListener != null) {
                Log.e(LOG_TAG, GlobalDef.At());
                mListener.mdeOutNameEvent();
            }
        }
    }

    /**
     * Only logs the hwid and the message; nothing is stored and no listener is called.
     */
    public void msgRcvClb(int hwId, String tlvMsg) {
        Log.e(LOG_TAG, GlobalDef.At());
        Log.v(TAG, "msgRcvClb: hwId=" + Integer.toHexString(hwId) + " tlvMsg='" + tlvMsg + "'");
    }

    /**
     * Stores the raw state string in the database under the lowercase hex hwid.
     */
    public void rawStateClb(int hwId, String rawState) {
        Log.e(LOG_TAG, GlobalDef.At());
        String txt_hwid = Integer.toHexString(hwId);
        Log.v(TAG, "rawStateClb: hwId=" + txt_hwid + " rawState='" + rawState + "'");
        // Gets the database instance again before writing, rather than relying on the field set
        // earlier.
        mDb = DataBase.getInstance(mCtx);
        mDb.setStateTlv(txt_hwid, rawState);
    }

    /**
     * Only logs the four 32-bit violation and tamper bitmaps; nothing is stored.
     */
    public void inputStateClb(int hwId, int violation_1_32, int violation_33_64, int tamper_1_32, int tamper_33_64) {
        Log.e(LOG_TAG, GlobalDef.At());
        Log.e(LOG_TAG, GlobalDef.At() + " --- BEGIN ---");
        Log.e(LOG_TAG, "hwId(" + String.format("%08X", hwId) +
                ") violation_1_32=" + String.format("%08X", violation_1_32) +
                "violation_33_64=" + String.format("%08X", violation_33_64) +
                "tamper_1_32=" + String.format("%08X", tamper_1_32) +
                "tamper_33_64=" + String.format("%08X", tamper_33_64));
    }

    /**
     * Handles a full state report. A pending pairing is completed first. Reports for hwids not in
     * the database are then dropped. Otherwise the state is stored, and a report for the current
     * hwid ends the resend timer.
     */
    public void systemStateClb(int hwId, int armed1, int armed2, int armed3, int armed4,
                               int alarm1, int alarm2, int alarm3, int alarm4,
                               int fault1, int fault2, int fault3, int fault4,
                               int out1, int out2, int out3, int out4,
                               int timer, int version, int zone, int reset,
                               int zleft, int zright, int upos, int bpos,
                               int draw, int open, int hduty, int runs) {
        Log.e(LOG_TAG, GlobalDef.At() + " --- BEGIN ---");
        Log.e(LOG_TAG, "hwId(" + String.format("%08X", hwId) + ")state(" + armed1 + "," + armed2 + "," + armed3 + "," + armed4 + ")alarm(" +
                alarm1 + "," + alarm2 + "," + alarm3 + "," + alarm4 + ")fault(" +
                fault1 + "," + fault2 + "," + fault3 + "," + fault4 + ")out(" + out1 + "," +
                out2 + "," + out3 + "," + out4 + ")");

        mDb = DataBase.getInstance(mCtx);
        String txt_hwid = Integer.toHexString(hwId);

        // The flag is cleared before anything else, so only the first report after pair is treated
        // as the pairing answer, even when adding the row fails below.
        if (mPairing) {
            mPairing = false;
            Log.v(TAG, GlobalDef.At());
            String devName = mDb.getDevNameByHwId(txt_hwid);
            Log.e(LOG_TAG, "devName=" + devName);
            Log.e(LOG_TAG, "mCurrentDevName=" + mCurrentDevName);

            // An existing row for this hwid is removed unless its name is the very String object
            // held in mCurrentDevName, so that addDev can store the device under the new name.
            if (devName != null) {
                if (!(devName == mCurrentDevName)) {
                    Log.v(TAG, GlobalDef.At());
                    Log.e(LOG_TAG, "devName=" + devName);
                    mDb.rmDev(devName);
                }
            }

            // New devices start with DEFAULT_PUSH_MASK and the default names of all 16 outputs
            // from resources.
            int result = mDb.addDev(mCurrentDevName, txt_hwid, DEFAULT_PUSH_MASK, mCtx.getString(R.string.out_1_name),
                    mCtx.getString(R.string.out_2_name), mCtx.getString(R.string.out_3_name),
                    mCtx.getString(R.string.out_4_name), mCtx.getString(R.string.out_5_name),
                    mCtx.getString(R.string.out_6_name), mCtx.getString(R.string.out_7_name),
                    mCtx.getString(R.string.out_8_name), mCtx.getString(R.string.out_9_name),
                    mCtx.getString(R.string.out_10_name), mCtx.getString(R.string.out_11_name),
                    mCtx.getString(R.string.out_12_name), mCtx.getString(R.string.out_13_name),
                    mCtx.getString(R.string.out_14_name), mCtx.getString(R.string.out_15_name),
                    mCtx.getString(R.string.out_16_name));

            // On failure, the partly added row is removed and the report is dropped, leaving the
            // current device unchanged.
            if (result < 0) {
                Log.e(LOG_TAG, GlobalDef.At());
                mDb.rmDev(mCurrentDevName);
                return;

            }
            {
                // Makes the paired device current and saves its hwid, so the next onResume selects
                // it as well.
                mStateMgr.setHwId(hwId);
                mStateMgr.setPushMask(DEFAULT_PUSH_MASK);
                mStateMgr.pullAll(hwId);
                PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putInt(HWID, hwId).apply();
            }
            // Starts fetching version, partition names, push mask and output names for the new
            // device.
            getConfigFromDevice();

            if (mListener != null) {
                Log.e(LOG_TAG, GlobalDef.At());
                mListener.mdePairingSuccessful();
                mListener.mdeUpdateDevNameEvent(mCurrentDevName);
            }
        }

        // TextUtils.isEmpty treats null and "" alike, so a report from an unknown or failed device
        // never reaches StateMgr.
        if (TextUtils.isEmpty(mDb.getDevNameByHwId(txt_hwid))) {
            Log.e(LOG_TAG, GlobalDef.At());
            return;
        }

        mStateMgr.smSetAll(hwId, armed1, armed2, armed3, armed4, alarm1, alarm2, alarm3, alarm4,
                fault1, fault2, fault3, fault4, out1, out2, out3, out4,
                timer, version, zone, reset, zleft, zright, upos, bpos, draw, open, hduty, runs);

        // Only a report from the selected device counts as the reply to the last user command and
        // stops its resends.
        if (hwId == mStateMgr.getHwId()) {
            mMsgReceived = true;
            cancelRepeatUserAction();
        }

        if (mListener != null) {
            Log.e(LOG_TAG, GlobalDef.At());
            mListener.mdeStateEvent();
        }
        Log.e(LOG_TAG, GlobalDef.At() + " --- END ---");
    }

    /**
     * Stores the version for the given hwId. Once StateMgr has a version string, step 1 of the
     * configuration fetch is skipped.
     */
    public void systemVersionClb(int hwId, int distr, int varid, String versionString) {
        Log.v(TAG, GlobalDef.At());
        Log.i(LOG_TAG, "distr=" + distr);
        Log.i(LOG_TAG, "varid=" + varid);
        Log.i(LOG_TAG, versionString);
        mStateMgr.smSetVersion(hwId, versionString, distr, varid);
    }

    // Native methods

    private native boolean nativeInit();

    public native boolean nativeTest();

    public native boolean nativeExecTlv(int hwId, String in);

    /**
     * Runs on mThread; onPause's join waits for this call to return.
     */
    private native boolean nativeRcvThread();

    public native String stringFromJNI();

    private native boolean nativeShutdown();

    private native boolean nativePair(String appKey, String hwId);

    private native boolean nativeGetPartName(int hwId, int partn, int flags);

    private native boolean nativeGetInputState(int hwId, int flags);

    private native boolean nativeRefresh(int hwId, int flags);

    /**
     * The only native call in this class made with flags = 1; all other calls pass 0.
     */
    private native boolean nativeRepeatLastMsg(int hwId, int flags);

    private native boolean nativeArm(int hwId, int grupa, int flags);

    private native boolean nativeStayArm(int hwId, int grupa, int flags);

    private native boolean nativeDisarm(int hwId, int grupa, int flags);

    private native boolean nativeSetOut(int hwId, int outn, int flag, int flags);

    private native boolean nativeGetOutName(int hwId, int outn, int flags);

    /**
     * sendConfigToServer calls it with type 0, 1 and 2 for the same token.
     */
    private native boolean nativeSendDevToken(int hwId, int type, String devToken);

    private native boolean nativeSendSystemName(int hwId, String value);

    private native boolean nativeSetAppKey(String appKey);

    private native boolean nativeAddHwId(int hwId);

    private native boolean nativeSetPushMask(int hwId, int pushMask);

    private native boolean nativeGetVer(int hwId, int flags);

    public native int nativeGetByteBuf(ByteBuffer buf);

    /**
     * Returns the shared instance, creating it on the first call. Synchronized so that concurrent
     * first calls create only one instance.
     */
    public static synchronized MultiDevEngine getInstance(Context ctx) {
        Log.v(TAG, GlobalDef.At());
        if (null == INSTANCE)
            INSTANCE = new MultiDevEngine(ctx);
        // Rebinds StateMgr and DataBase to instances obtained from the given Context on every
        // call, not only on creation.
        INSTANCE.mStateMgr = StateMgr.getInstance(ctx);
        INSTANCE.mDb = DataBase.getInstance(ctx);
        return INSTANCE;
    }

    /**
     * Only clears the shared reference. The thread and timers are not stopped here; that is done
     * in onPause.
     */
    public void close() {
        Log.v(TAG, GlobalDef.At());
        INSTANCE = null;
    }

    /**
     * Replaces any pending auto refresh with a new one that sends a refresh every 60 s. Each user
     * command restarts it, so the period counts from the last command.
     */
    private void startAutoRefreshTask() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);
        Log.v(TAG, GlobalDef.At());

        // Removes the old runnable before the field is replaced; otherwise the old chain would
        // keep reposting itself alongside the new one.
        mHandler.removeCallbacks(mRunnableAutoRefresh);
        mRunnableAutoRefresh = new Runnable() {
            @Override
            public void run() {
                // onPause sets the field to null, which ends the chain at the next run.
                if (mRunnableAutoRefresh == null) {
                    Log.e(LOG_TAG, GlobalDef.At() + " EXIT AUTO_REFRESH");
                    return;
                }
                Log.e(LOG_TAG, GlobalDef.At());
                nativeRefresh(mStateMgr.getHwId(), 0);
                // Reposts itself with this, so the chain continues until it is removed or the
                // field is nulled.
                mHandler.postDelayed(this, REFRESH_TIME_IN_SECS * 1000);
            }
        };
        mHandler.postDelayed(mRunnableAutoRefresh, REFRESH_TIME_IN_SECS * 1000);
    }

    /**
     * Kept as a separate name at the call sites; it simply replaces the pending refresh through
     * startAutoRefreshTask.
     */
    private void restartAutoRefreshTask() {
        Log.v(TAG, GlobalDef.At());
        startAutoRefreshTask();
    }

    /**
     * Starts a resend cycle for the last message and replaces any cycle still pending. A state for
     * the current hwid cancels it in systemStateClb.
     */
    private void scheduleRepeatMsg() {
        Log.e(LOG_TAG, GlobalDef.At());
        cancelRepeatUserAction();
        // Each new command restarts the count, so every command gets the full number of resends.
        mRepeatUserActionCnt = 0;

        mRepeatUserActionRunnable = new Runnable() {
            @Override
            public void run() {
                Log.e(LOG_TAG, GlobalDef.At());

                if (mRepeatUserActionRunnable == null) {
                    Log.e(LOG_TAG, GlobalDef.At());
                    return;
                }

                // The count starts at 0, so the runs at 5 s and 10 s resend the message. The run
                // at 15 s finds 2 > 1, raises the timeout and ends the cycle.
                if (mRepeatUserActionCnt++ > 1) {
                    // A pairing with no answer has failed, so no later state is taken as its answer.
                    mPairing = false;
                    if (mListener != null) {
                        Log.e(LOG_TAG, GlobalDef.At());
                        mListener.mdeTimeoutEvent();
                    }
                    mRepeatUserActionRunnable = null;
                    return;
                }

                // Cleared before each resend; systemStateClb sets it again when the current hwid
                // replies.
                mMsgReceived = false;
                // Resends the last message to the device that is current at the time of the
                // resend.
                nativeRepeatLastMsg(mStateMgr.getHwId(), 1);

                mHandler.postDelayed(mRepeatUserActionRunnable, MAX_REPEAT_TIME * 1000);
            }
        };
        mHandler.postDelayed(mRepeatUserActionRunnable, MAX_REPEAT_TIME * 1000);
    }

    /**
     * Stops a pending resend cycle, if there is one. Nulling the field also stops a run already
     * dequeued at its null check.
     */
    private void cancelRepeatUserAction() {
        Log.e(LOG_TAG, GlobalDef.At() + " ----- CANCEL USER ACTION ---");
        if (mRepeatUserActionRunnable != null) {
            mHandler.removeCallbacks(mRepeatUserActionRunnable);
            mRepeatUserActionRunnable = null;
        }
    }

    /**
     * Stops the configuration fetch without resetting its step. The fetch starts again only
     * through getConfigFromDevice, from onResume, setCurrentDev or a completed pairing.
     */
    private void cancelGetDevParamInBackground() {
        Log.e(LOG_TAG, GlobalDef.At() + " ----- CANCEL_GET_DEV_PARAM_IN_BACKGROUND ---");
        mHandler.removeCallbacks(mGetConfigFromDeviceRunnable);
        mGetConfigFromDeviceRunnable = null;
    }

    /**
     * Keeps a single listener; a new registration replaces the previous one, and null stops all
     * events.
     */
    public void registerEventListener(MultiDevEngineListener listener) {
        mListener = listener;
    }
}
