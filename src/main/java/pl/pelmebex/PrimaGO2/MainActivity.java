/*
 * Drives the main screen of an alarm-panel control app: it shows arm and alarm state per partition
 * and sixteen switchable outputs for the selected device, and sends commands to that device. A tap
 * goes through onClick to execAction, which either shows an in-layout confirmation panel or runs
 * an ExecStateMgrTask at once. The task marks state expired, restarts the wait spinner and calls
 * the shared MultiDevEngine on a background thread. The engine answers through the mde* listener
 * methods, which move to the UI thread, stop the spinner and redraw from the shared StateMgr. Two
 * fragments, switched by bottom buttons or horizontal flings, show the status and output screens
 * and share the static fields mCurrentPartition and mCurrentStateExpired with the activity and the
 * task.
 */
package pl.pelmebex.PrimaGO2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * A single instance receives view clicks, gestures passed on by mGestDetector, and MultiDevEngine
 * events, because it implements all three callback interfaces.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, GestureDetector.OnGestureListener, MultiDevEngineListener {

	/**
	 * Used as the log tag, and also prefixed to every message written through the private
	 * Log(String) helper.
	 */
	public static final String TAG = "daniel";

	private GestureDetector mGestDetector;
	/**
	 * One full turn of the wait spinner lasts 1200 ms. With FRAME_COUNT at 150, each step of the
	 * turn lasts 8 ms.
	 */
	public static final int ANIM_DURATION_MILLIS = 1200;
	/**
	 * Number of discrete steps that the spinner interpolators cut each turn into, so the rotation
	 * moves in jumps rather than smoothly.
	 */
	public static final int FRAME_COUNT = 150;
	/**
	 * Default spinner timeout in seconds. waitAnimStart multiplies it by SECONDS, so 20 becomes a
	 * 20000 ms timer.
	 */
	public static final int ANIM_SECS = 20;

	/**
	 * Timer whose single task stops the spinner once the timeout has passed. waitAnimStart cancels
	 * it and creates a new one on each call.
	 */
	Timer mAtimer;
	/**
	 * True while a spinner timeout is pending. selectScreen passes it to each new fragment as the
	 * "mRunning" argument, so a freshly built screen restarts its own spinner.
	 */
	private boolean mAtimerRunning = false;

	private SharedPreferences mPrefs;
	protected Spinner mDevSelector;
	protected Spinner mPartSelector;
	/**
	 * One outputs fragment, reused each time the outputs screen is shown. refreshStatus and
	 * onActivityResult call into it only while it has a view.
	 */
	private OutputsFragment mOFrag;

	// ui variables
	private int mCurrVi = -1;
	private Integer which_bypass = -1;

	/**
	 * Partition that arm and disarm commands and the status button refer to. The partition spinner
	 * sets it through calcCurrentPartition, and pairing success resets it to PARTITION_1.
	 */
	static PARTITIONS mCurrentPartition = PARTITIONS.PARTITION_1;
	/**
	 * True while the shown state may be stale. Resume, each started command and each device switch
	 * set it; state and device-name events clear it. While it is true, the status button shows the
	 * unknown icon, the top-bar icons are hidden and output highlights stay blank.
	 */
	public static boolean mCurrentStateExpired = true;

	public static final int MAIN_ACTIVITY_MAX_REPEAT_CNT = 3;
	/**
	 * Reset at the start of each dispatchTouchEvent and set by onFling, so an event that completes
	 * a fling is not passed on to the views.
	 */
	boolean mDidFling = false;

	private static final int N_OUTS = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TAG, GlobalDef.At());
		Log(String.format("onCreate() ------------------------------"));

		// Stored statically so the nested fragments can load animations without an activity
		// reference.
		mCtx = getApplicationContext();

		// The engine is a process-wide singleton. Registering this activity routes its events to
		// the mde* methods below.
		mMultiDevEngine = MultiDevEngine.getInstance(mCtx);
		mMultiDevEngine.registerEventListener(this);

		mStateMgr = StateMgr.getInstance(mCtx);
		// Default names for the "all partitions" entry and the four single partitions, taken from
		// string resources.
		mStateMgr.setDefaultPartNames(mCtx.getString(R.string.all_partitions),
				mCtx.getString(R.string.part_name_1),
				mCtx.getString(R.string.part_name_2),
				mCtx.getString(R.string.part_name_3),
				mCtx.getString(R.string.part_name_4)
		);

		mPrefs = PreferenceManager.getDefaultSharedPreferences(mCtx);

		// After a turn of the screen the fragment manager has restored the screen that was shown;
		// when that is the outputs screen, mOFrag is that fragment.
		Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
		mOFrag = (shown instanceof OutputsFragment) ? (OutputsFragment) shown : new OutputsFragment();
		// hide title bar, go fullscreen
		requestWindowFeature (Window.FEATURE_NO_TITLE);
		getWindow().setFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The window feature and the fullscreen flag are set before the content view, because
		// requestWindowFeature must be called before any content is added.
		setContentView(R.layout.activity_main);

		// load output dialog =======================================
		inflateConfDialog(R.layout.confirm_simple);

		// The detector is fed from dispatchTouchEvent rather than onTouchEvent, so it sees every
		// touch even when a child view consumes it.
		mGestDetector = new GestureDetector (this, this);

		// no saved state yet
		if (savedInstanceState == null)
			selectScreen (R.id.bt1, false);

	}

	/**
	 * Shared by all instances and by ExecStateMgrTask, which calls it from a background thread.
	 */
	private static MultiDevEngine mMultiDevEngine;

	/**
	 * Holds panel state, names and saved spinner positions. OutputsFragment's constructor also
	 * assigns it.
	 */
	static private StateMgr mStateMgr;


	// listener methods for mMultiDevEngine =============================================================

	public void mdeStateEvent(){
		Log.w(TAG, GlobalDef.At());
		// The flag is cleared before the UI runnable is queued, so the refreshStatus it runs draws
		// real state instead of the unknown icon.
		mCurrentStateExpired = false;
		runOnUiThread(new Runnable() {
			public void run() {
				waitAnimStop();
				refreshStatus();
			}
		});
	}

	/**
	 * A device-name update also counts as fresh state. Only the device spinner is rebuilt here,
	 * not the whole status.
	 */
	public void mdeUpdateDevNameEvent(String devName){
		Log.w(TAG, GlobalDef.At());
		mCurrentStateExpired = false;
		runOnUiThread(new Runnable() {
			public void run() {
				refreshDevSelector();
			}
		});
	}

	/**
	 * Partition names changed, so only the partition spinner list is rebuilt, keeping its current
	 * position where it still fits.
	 */
	public void mdePartNameEvent() {
		Log.w(TAG, GlobalDef.At());
		runOnUiThread(new Runnable() {
			public void run() {
				reinitListPartSelector();
			}
		});
	}

	/**
	 * Output-name changes are only logged here; the outputs screen picks names up again on its
	 * next reloadOutNames.
	 */
	public void mdeOutNameEvent() {
		Log.w(TAG, GlobalDef.At());
	}

	public void mdeVersionEvent() {
		Log.w(TAG, GlobalDef.At());
	}

	/**
	 * While a pairing request is pending, a timeout means pairing failed, and that dialog's OK
	 * opens settings again. Otherwise a plain communication-problem dialog is shown and closed by
	 * OK.
	 */
	public void mdeTimeoutEvent(){
		Log.w(TAG, GlobalDef.At());
		runOnUiThread(new Runnable() {
			public void run() {
				waitAnimStop();
				if (mSettingsActivityResultValue == SettingsActivity.PAIRING) {
					pairingFailedWindow();
				} else {
					showDialogWindow(getString(R.string.timeout_title), getString(R.string.communication_problem));
				}
			}
		});
	}

	/**
	 * Not shown while pairing is pending. Otherwise the spinner stops and a dialog whose OK opens
	 * the settings screen appears.
	 */
	public void mdeFirstRunEvent(){
		Log.w(TAG, GlobalDef.At());
		if(mSettingsActivityResultValue == SettingsActivity.PAIRING) {
			Log.w(TAG, GlobalDef.At());
			//not open alert
		}else{
			runOnUiThread(new Runnable() {
				public void run() {
					waitAnimStop();
					firstRunWindow();
				}
			});
		}
	}

	/**
	 * Leaves pairing mode, so later timeout, first-run and bad-config events show their normal
	 * dialogs, and points commands back at the first partition. No redraw is queued here.
	 */
	public void mdePairingSuccessful(){
		Log.w(TAG, GlobalDef.At());
		mSettingsActivityResultValue = SettingsActivity.RESULT_SETTINGS;
		mCurrentPartition = PARTITIONS.PARTITION_1;
	}

	/**
	 * Suppressed while pairing is pending. Otherwise an error dialog is shown whose OK button
	 * leads to settings.
	 */
	public void mdeBadConfigEvent(){
		Log.w(TAG, GlobalDef.At());
		if(mSettingsActivityResultValue == SettingsActivity.PAIRING) {
			Log.w(TAG, GlobalDef.At());
			//not open alert
		}else {
			runOnUiThread(new Runnable() {
				public void run() {
					showErrorConfigDialog();
				}
			});
		}
	}


	// =========================================================================================

	private Callable<Void> mConfirm_action = null;

	/**
	 * Command chosen by the last execAction. The confirm_output button executes it with the task
	 * prepared at the same time.
	 */
	private ACTIONS mLastExecCommand = ACTIONS.INVALID;
	/**
	 * Task prepared by execAction, or started by onResume for pairing. An AsyncTask can execute
	 * only once, so each command gets a new instance.
	 */
	private ExecStateMgrTask mExecStateMgrTask = null;
	/**
	 * cancel(true) may interrupt a doInBackground that is still running. The field is then null,
	 * so confirm_output finds no task until the next execAction.
	 */
	private void cancelExecStateMgrTask(){
		Log("cancelExecStateMgrTask() start");
		if(mExecStateMgrTask != null){
			Log.v(TAG, GlobalDef.At());
			mExecStateMgrTask.cancel(true);
			mExecStateMgrTask = null;
		}
		Log("cancelExecStateMgrTask() end");
	}

	/**
	 * Restarts the spinner with a 60 s timeout and can be called from any thread, because the work
	 * is posted to the UI thread.
	 */
	private void runSpinnerOnUI(){
		runOnUiThread(new Runnable() {
			public void run() {
				Log.v(TAG, GlobalDef.At());
				waitAnimStop();
				waitAnimStart(60);
			}
		});
	}
	// -----------------------------------------------------------------------------------------------------


	private void Log(String message){
		// Writes at warning level under the class name, with TAG placed before the message.
		Log.w(this.getClass().getName(), TAG + " " + message);
	}

	@Override
	protected void onResume() {
		Log.v(TAG, GlobalDef.At());
		super.onResume();
		// Coming back to the screen, state is treated as stale until the engine reports again.
		mCurrentStateExpired = true;
		mMultiDevEngine.onResume();
		if(mSettingsActivityResultValue == SettingsActivity.PAIRING){
			Log("PAIRING START!!!");
			Log.v(TAG, GlobalDef.At());
			// Pairing goes straight to a new task, so neither the mStateMgr.ready() check nor the
			// confirmation panel of execAction applies to it.
			mLastExecCommand = ACTIONS.PAIR_SYSTEM;
			cancelExecStateMgrTask();
			mExecStateMgrTask = new ExecStateMgrTask();
			mExecStateMgrTask.execute(ACTIONS.PAIR_SYSTEM);
		}

		// The spinner gets the default 20 s. An engine state or timeout event stops it sooner.
		refreshStatus();
		refreshDevSelector();
		waitAnimStart(ANIM_SECS);
	}

	/**
	 * Clearing the keep-screen-on flag stops a paused activity from holding the screen awake if a
	 * spinner was still running.
	 */
	protected void onPause(){
		super.onPause();
		Log.v(TAG, GlobalDef.At());
		keepScreenOn(false);
		mMultiDevEngine.onPause();
	}

	/**
	 * The three pairing fields are copied from the settings result and passed to
	 * mMultiDevEngine.pair by the task.
	 */
	private String mUserCode = "";
	private String mPairCode = "";
	private String mPairDevName = "";
	/**
	 * Last result code returned by the settings activity. The value SettingsActivity.PAIRING
	 * switches the class into pairing mode until mdePairingSuccessful replaces it.
	 */
	private int mSettingsActivityResultValue = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.v(TAG, GlobalDef.At());
		// Output names may have been edited in settings, so they are reloaded if the outputs
		// screen currently has a view.
		if (mOFrag.getView() != null) {
			mOFrag.reloadOutNames();
		}

			// A result code of PAIRING is treated as a pairing request throughout this class. It
			// hides the device spinner, suppresses the first-run and bad-config dialogs, and turns
			// a timeout into the pairing-failed dialog. mdePairingSuccessful sets it back to
			// RESULT_SETTINGS.
			mSettingsActivityResultValue = resultCode;
			Log(String.format("onActivityResult = %d", mSettingsActivityResultValue));


		if(mSettingsActivityResultValue == SettingsActivity.PAIRING) {
			// In pairing mode the returned intent must carry the three extras. A missing extra
			// leaves the field null.
			mUserCode = intent.getStringExtra(USER_CODE);
			mPairCode = intent.getStringExtra(PAIR);
			mPairDevName = intent.getStringExtra(NEW_SYSTEM_NAME);
			Log("onActivityResult mPairDevName:" + mPairDevName);
		}
	}

	/**
	 * Intent extra keys for pairing data from SettingsActivity.
	 */
	public static final String USER_CODE = "UserCode";
	public static final String PAIR = "Pair";
	public static final String NEW_SYSTEM_NAME = "NewSystemName";
	/**
	 * Preference key. When it is absent, execAction reads it as true, so the confirmation panel is
	 * shown unless the user turned it off.
	 */
	public static final String MENU_CONFIRMATION = "Confirmation";
	public static final String IDN = "idn";

	/**
	 * Looks up a static int field by name through reflection, for example an id in a generated
	 * resource class. Passing the Field itself as the instance is ignored for static fields. Any
	 * failure, such as a missing field, prints the trace and returns -1.
	 */
	public static int getResId(String id_name, Class<?> c) {
		Log.v(TAG, GlobalDef.At());
		try {
			Field idField = c.getDeclaredField(id_name);

			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();

			return -1;
		}
	}


	/**
	 * Clamps a saved spinner position into 0..4 and maps anything outside to 0. For example 3
	 * stays 3, while 7 or -1 become 0.
	 */
	public static int checkMenuPartitionIndex(int i) {
		Log.v(TAG, GlobalDef.At());
		if (i < 0 || i > 4) {
			i = 0;
		}

		return i;
	}


	/**
	 * Converts a zero-based index into the matching one-based output name from StateMgr, so 0
	 * gives output 1. Indexes outside 0..15 give an empty string.
	 */
	private static String getOutputName(int index) {
		switch (index) {
			case 0 :
				return mStateMgr.getOutName1();
			case 1 :
				return mStateMgr.getOutName2();
			case 2 :
				return mStateMgr.getOutName3();
			case 3 :
				return mStateMgr.getOutName4();
			case 4 :
				return mStateMgr.getOutName5();
			case 5 :
				return mStateMgr.getOutName6();
			case 6 :
				return mStateMgr.getOutName7();
			case 7 :
				return mStateMgr.getOutName8();
			case 8 :
				return mStateMgr.getOutName9();
			case 9 :
				return mStateMgr.getOutName10();
			case 10 :
				return mStateMgr.getOutName11();
			case 11 :
				return mStateMgr.getOutName12();
			case 12 :
				return mStateMgr.getOutName13();
			case 13 :
				return mStateMgr.getOutName14();
			case 14 :
				return mStateMgr.getOutName15();
			case 15 :
				return mStateMgr.getOutName16();
			default:
				return "";
		}
	}

	/**
	 * Redraws everything from StateMgr: output highlights, device spinner, partition spinner,
	 * top-bar partition icons and status button. The partition list is rebuilt once more at the
	 * end, after initPartSelector has already rebuilt it once.
	 */
	public void refreshStatus() {
		Log.v(TAG, GlobalDef.At());
		if (mOFrag.getView() != null) {
			mOFrag.refreshOutStates();
		}
		initDevSelector();
		initPartSelector();
		initTopBarPartStatus();
		updateStatusIconPrima64();
		reinitListPartSelector();
	}

	/**
	 * Rebuilds the partition spinner from the active names while keeping the selected position
	 * when it still fits. For example, position 3 with a new list of 3 entries falls back to 0.
	 */
	private void reinitListPartSelector() {
		Log.v(TAG, GlobalDef.At());
		mPartSelector = findViewById(R.id.partition_Selector);
		int pos = mPartSelector.getSelectedItemPosition();
		// The old adapter is detached first, so with fewer than two names the hidden spinner keeps
		// no stale entries.
		mPartSelector.setAdapter(null);

		List<String> list = mStateMgr.getActivePartNamesList();

		// With zero or one active partition there is nothing to choose, so the spinner is
		// disabled, made invisible and left without an adapter.
		if (list.size() < 2) {
			Log.e(TAG, GlobalDef.At());
			mPartSelector.setEnabled(false);
			mPartSelector.setVisibility(View.INVISIBLE);
			return;
		}

		Log.e(TAG, GlobalDef.At());
		mPartSelector.setEnabled(true);
		mPartSelector.setVisibility(View.VISIBLE);

		ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mPartSelector.setAdapter(spinnerAdapter);
		spinnerAdapter.notifyDataSetChanged();
		// The position read before the rebuild may point past the new list. Count 3 with position
		// 3 resets to 0.
		if (mPartSelector.getCount() <= pos) {
			Log.v(TAG, GlobalDef.At());
			pos = 0;
		}
		Log("spinnerPos="+pos);
		// If setting the position throws, the spinner falls back to the first entry.
		try {
			mPartSelector.setSelection(pos);
		} catch (Exception e) {
			mPartSelector.setSelection(0);
		}
	}

	/**
	 * Restores the position saved for the current hardware id, rebuilds the list, which keeps or
	 * clamps that position, and only then installs the listener.
	 */
	private void initPartSelector() {
		Log.v(TAG, GlobalDef.At());
		mPartSelector = findViewById(R.id.partition_Selector);
		mPartSelector.setVisibility(View.VISIBLE);

		int menuPartIndex = mStateMgr.smGetMenuPartIndex(mStateMgr.getHwId());

		try {
			mPartSelector.setSelection(menuPartIndex);
		} catch (Exception e) {
			// A rejected position is replaced by 0, and 0 is also saved, so the next start does
			// not retry the bad index.
			mPartSelector.setSelection(0);
			mStateMgr.smSaveMenuPartIndex(mStateMgr.getHwId(), 0);
		}
		reinitListPartSelector();

		// Each choice saves its position under the current hardware id and turns it into the
		// partition used by commands. The status button is then redrawn for that partition.
		mPartSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				Log.v(TAG, GlobalDef.At());
				Log("mPartSelector onItemSelected:  ----------------------------------------------------------------------------------");

				int pos = mPartSelector.getSelectedItemPosition();
				mStateMgr.smSaveMenuPartIndex(mStateMgr.getHwId(), pos);

				mCurrentPartition = mStateMgr.calcCurrentPartition(pos);
				updateStatusIconPrima64();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				Log(String.format("onNothingSelected()"));
			}
		});

	}

	/**
	 * Adapter over the device names reported by the engine. It is recreated on each rebuild.
	 */
	private ArrayAdapter<String> mDevSpinnerAdapter;

	/**
	 * The device spinner replaces the logo only when more than one device exists and no pairing is
	 * pending. Otherwise the logo is shown and the spinner hidden.
	 */
	private void initDevSelector() {
		Log.v(TAG, GlobalDef.At());

		Log.e(TAG, String.format("mSettingsActivityResultValue = %d", mSettingsActivityResultValue));

		int listSize = mMultiDevEngine.getDevList().size();
		Log.v(TAG, String.format("listSize = %d", listSize));
		if (listSize > 1 && mSettingsActivityResultValue != SettingsActivity.PAIRING) {

			mDevSelector = findViewById(R.id.panel_Selector);
			mDevSelector.setVisibility(View.VISIBLE);
			findViewById(R.id.logo).setVisibility(View.INVISIBLE);

			List<String> devListArray = mMultiDevEngine.getDevList();
			Log.v(TAG, "devListArray = " + Arrays.toString(devListArray.toArray()));
			mDevSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_panel_item, devListArray);
			mDevSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mDevSelector.setAdapter(mDevSpinnerAdapter);

			// get position of current device in list
			mDevSelector.setOnItemSelectedListener(null);

			// The listener was removed just above, so this programmatic selection cannot reach an
			// earlier listener's switching code. indexOf gives -1 when the current name is not in
			// the list.
			int devListIndex = devListArray.indexOf(mMultiDevEngine.getCurrentDevName());
			Log(String.format("devListIndex=%d", devListIndex));
			mDevSelector.setSelection(devListIndex);

			mDevSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					Log.v(TAG, GlobalDef.At());
					Log("mDevSelector onItemSelected:  ----------------------------------------------------------------------------------");

					String devName = mDevSelector.getSelectedItem().toString();

					Log.e(TAG, "new DEV name = " +devName);
					// Picking the device that is already current does nothing. This also absorbs
					// the callback the spinner delivers for the position set above.
					if (devName.equals(mMultiDevEngine.getCurrentDevName())) {
						Log.v(TAG, GlobalDef.At());
						return;
					}

					// Switching devices: state goes stale, and the partition spinner and top-bar
					// icons are hidden until the new device reports. The engine is then switched.
					mCurrentStateExpired = true;

					mPartSelector.setEnabled(false);
					mPartSelector.setVisibility(View.INVISIBLE);
					hideTopBarPartStatus();

					mMultiDevEngine.setCurrentDev(devName);

					// The index is read after setCurrentDev, so it uses whatever hardware id
					// StateMgr reports after the switch. An index outside 0..4 is corrected to 0
					// and saved back.
					int savedPartIndex = mStateMgr.smGetMenuPartIndex(mStateMgr.getHwId());
					int menuPartIndex = checkMenuPartitionIndex(savedPartIndex);
					if (menuPartIndex != savedPartIndex) {
						mStateMgr.smSaveMenuPartIndex(mStateMgr.getHwId(), menuPartIndex);
					}
					mCurrentPartition = mStateMgr.calcCurrentPartition(menuPartIndex);

					// Status is redrawn as unknown, the spinner starts for 20 s and a refresh is
					// requested from the new device.
					updateStatusIconPrima64();
					waitAnimStart(ANIM_SECS);
					mMultiDevEngine.refresh();
				}

				public void onNothingSelected(AdapterView<?> parent) {
					Log(String.format("onNothingSelected()==============================================="));
				}
			});
		} else {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_Selector).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Same visibility rule and list rebuild as initDevSelector, but the listener is left in place.
	 * Its equal-name check makes re-selecting the current device a no-op.
	 */
	private void refreshDevSelector() {
		Log.v(TAG, GlobalDef.At());

		Log.e(TAG, String.format("mSettingsActivityResultValue = %d", mSettingsActivityResultValue));

		int listSize = mMultiDevEngine.getDevList().size();

		Log.v(TAG, String.format("listSize = %d", listSize));

		if (listSize > 1 && mSettingsActivityResultValue != SettingsActivity.PAIRING) {
			mDevSelector = findViewById(R.id.panel_Selector);
			mDevSelector.setVisibility(View.VISIBLE);
			findViewById(R.id.logo).setVisibility(View.INVISIBLE);
			List<String> devListArray = mMultiDevEngine.getDevList();
			Log.v(TAG, "devListArray = " + Arrays.toString(devListArray.toArray()));
			mDevSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_panel_item, devListArray);
			mDevSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			mDevSelector.setAdapter(mDevSpinnerAdapter);
			// get position of current device in list
			int devListIndex = devListArray.indexOf(mMultiDevEngine.getCurrentDevName());
			Log(String.format("devListIndex=%d", devListIndex));
			mDevSelector.setSelection(devListIndex);

		} else {
			findViewById(R.id.logo).setVisibility(View.VISIBLE);
			findViewById(R.id.panel_Selector).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Hides all four partition indicators. Used while state is stale or during a device switch.
	 */
	private void hideTopBarPartStatus() {
		Log.v(TAG, GlobalDef.At());
		ImageView armStatus1 = findViewById(R.id.armStatus1);
		ImageView armStatus2 = findViewById(R.id.armStatus2);
		ImageView armStatus3 = findViewById(R.id.armStatus3);
		ImageView armStatus4 = findViewById(R.id.armStatus4);

		armStatus1.setVisibility(View.INVISIBLE);
		armStatus2.setVisibility(View.INVISIBLE);
		armStatus3.setVisibility(View.INVISIBLE);
		armStatus4.setVisibility(View.INVISIBLE);
	}

	/**
	 * All four icons are hidden first. With fewer than two partitions, slot 1 shows only a bell,
	 * and only during alarm. With n of two or more, slots 1 to min(n,4) show a bell for alarm, an
	 * open lock for disarm and a closed lock for any other state. States alarm, disarm, stay give
	 * bell, open lock, closed lock, with slot 4 hidden.
	 */
	private void initTopBarPartStatus() {
		Log.v(TAG, GlobalDef.At());
		ImageView armStatus1 = findViewById(R.id.armStatus1);
		ImageView armStatus2 = findViewById(R.id.armStatus2);
		ImageView armStatus3 = findViewById(R.id.armStatus3);
		ImageView armStatus4 = findViewById(R.id.armStatus4);

		armStatus1.setVisibility(View.INVISIBLE);
		armStatus2.setVisibility(View.INVISIBLE);
		armStatus3.setVisibility(View.INVISIBLE);
		armStatus4.setVisibility(View.INVISIBLE);

		// Drawables are looked up by name at run time. getIdentifier returns 0 when a name does
		// not exist.
		final int lockIconId = getResources().getIdentifier("icon_lock_transparent", "drawable", getPackageName());
		final int unlockIconId = getResources().getIdentifier("icon_unlock_transparent", "drawable", getPackageName());
		final int bellIconId = getResources().getIdentifier("bell2", "drawable", getPackageName());
		SA_TYPE sa;


		int partCnt = mStateMgr.getNumberOfActivePartitions();


		if (partCnt < 2) {
			SA_TYPE firstPartState = mStateMgr.calcPartitionState(1);
			if(firstPartState == SA_TYPE.SA_ALARM) {
				armStatus1.setImageResource(bellIconId);
				armStatus1.setVisibility(View.VISIBLE);
			}
		}else{
			// Inside this else branch partCnt is at least 2, so this block runs whenever the
			// branch does and draws the first two slots.
			if (partCnt >= 2) {
				sa = mStateMgr.calcPartitionState(1);
				switch (sa) {
					case SA_ALARM:
						armStatus1.setImageResource(bellIconId);
						break;
					case SA_DISARM:
						armStatus1.setImageResource(unlockIconId);
						break;
					default:
						armStatus1.setImageResource(lockIconId);
				}
				armStatus1.setVisibility(View.VISIBLE);

				sa = mStateMgr.calcPartitionState(2);
				switch (sa) {
					case SA_ALARM:
						armStatus2.setImageResource(bellIconId);
						break;
					case SA_DISARM:
						armStatus2.setImageResource(unlockIconId);
						break;
					default:
						armStatus2.setImageResource(lockIconId);
				}
				armStatus2.setVisibility(View.VISIBLE);
			}
			if (partCnt >= 3) {
				sa = mStateMgr.calcPartitionState(3);
				switch (sa) {
					case SA_ALARM:
						armStatus3.setImageResource(bellIconId);
						break;
					case SA_DISARM:
						armStatus3.setImageResource(unlockIconId);
						break;
					default:
						armStatus3.setImageResource(lockIconId);
				}
				armStatus3.setVisibility(View.VISIBLE);
			}

			if (partCnt >= 4) {
				sa = mStateMgr.calcPartitionState(4);
				switch (sa) {
					case SA_ALARM:
						armStatus4.setImageResource(bellIconId);
						break;
					case SA_DISARM:
						armStatus4.setImageResource(unlockIconId);
						break;
					default:
						armStatus4.setImageResource(lockIconId);
				}
				armStatus4.setVisibility(View.VISIBLE);
			}
		}
	}

	private static final long MINUTES = 60 * 1000;
	/**
	 * Converts the seconds given to waitAnimStart into the milliseconds that Timer.schedule
	 * expects.
	 */
	private static final long SECONDS = 1000;

	/**
	 * Inflates the confirmation layout into the coverable container, centred and hidden.
	 * execAction shows it, hideOutputConfirmation hides it and onKeyUp checks it. Inflating with
	 * attachToRoot false still yields RelativeLayout params that can take the centring rule before
	 * the view is added.
	 */
	private void inflateConfDialog(int resource) {
		Log.v(TAG, GlobalDef.At());
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		RelativeLayout parent = findViewById(R.id.coverable);
		RelativeLayout newChild = (RelativeLayout) inflater.inflate(resource, parent, false);
		newChild.bringToFront();
		RelativeLayout.LayoutParams newParams = (RelativeLayout.LayoutParams) newChild.getLayoutParams();
		newParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		newChild.setLayoutParams(newParams);
		parent.addView(newChild);

		newChild.setVisibility(View.GONE);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Back closes an open confirmation panel instead of leaving the activity. Returning true
		// stops default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.confirm_simple_dialog).getVisibility() == View.VISIBLE) {
			hideOutputConfirmation();

			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Two sets of arm, disarm and status controls lead to the same actions. bt1 to bt3 switch
	 * screens, and bt4 opens settings instead of a screen.
	 */
	public void onClick(View v) {
		Log.v(TAG, GlobalDef.At());
		switch (v.getId()) {
			case R.id.disarm_icon:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.DISARM);
				break;
			case R.id.stay_icon:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.STAY_ARM);
				break;
			case R.id.away_icon:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.AWAY_ARM);
				break;

			case R.id.refresh_icon:
			case R.id.status_button:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.GET_STATUS);
				break;

			case R.id.bt1:
				selectScreen(v.getId(), true);
				break;
			case R.id.bt2:
				selectScreen(v.getId(), true);
				break;
			case R.id.bt3:
				selectScreen(v.getId(), true);
				break;
			case R.id.bt4:
				vibrate(v);
				startSettingsActivity();
				break;

			// Runs the task that execAction prepared, with the command it recorded. An AsyncTask
			// that has already run throws IllegalStateException, which is caught so the panel
			// still closes.
			case R.id.confirm_output:
				try {
					Log(String.format("mExecStateMgrTask.execute()"));
					Log.v(TAG, GlobalDef.At());
					if(mExecStateMgrTask != null){
						Log.v(TAG, GlobalDef.At());
						mExecStateMgrTask.execute(mLastExecCommand);
					}
				} catch (Exception e) {
				}
				hideOutputConfirmation();
				break;

			case R.id.cancel_output:
			case R.id.confirm_simple_dialog:
				vibrate(v);
				hideOutputConfirmation();
				break;

			case R.id.on_icon:
			case R.id.off_icon:
				vibrate(v);
				Log.v(TAG, GlobalDef.At());

				// The tag is the output number 1..16 set by OutputsFragment. The on icon asks to
				// enable and the off icon to disable.
				setOutput((Integer) v.getTag(), v.getId() == R.id.on_icon);
				break;

			case R.id.btnStatus:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.GET_STATUS);
			break;
			case R.id.btnDisarm:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.DISARM);
			break;
			case R.id.btnAwayArm:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.AWAY_ARM);
			break;
			case R.id.btnStayArm:
				Log.v(TAG, GlobalDef.At());
				execAction(ACTIONS.STAY_ARM);
			break;
		}
	}

	/**
	 * Accepts null, since selectScreen passes whatever findViewById returns.
	 */
	private void vibrate(View v) {
		if (v != null)
			v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
	}

	/**
	 * Density in dots per inch, appended to the version toast shown before settings open.
	 */
	@SuppressWarnings("deprecation")
	private String getScreenInfo() {
		return "DPI: " + getResources().getDisplayMetrics().densityDpi;
	}

	/**
	 * Fling navigation. bt1 and bt2 are neighbours, and bt2 and bt3 too when bt3 is visible. At
	 * either end nothing happens. Going from bt2 to bt3 reaches the default branch of
	 * selectScreen(int, boolean), which changes only mCurrVi and the button backgrounds.
	 */
	private void selectScreen(boolean bNext) {
		Log.v(TAG, GlobalDef.At());
		Map<Integer, Integer> nextMap = new HashMap<Integer, Integer>();
		Map<Integer, Integer> prevMap = new HashMap<Integer, Integer>();

		if (findViewById(R.id.bt3).getVisibility() == View.VISIBLE) {
			nextMap.put(R.id.bt1, R.id.bt2);
			nextMap.put(R.id.bt2, R.id.bt3);
			prevMap.put(R.id.bt2, R.id.bt1); // reverse nextMap
			prevMap.put(R.id.bt3, R.id.bt2);
		} else {
			nextMap.put(R.id.bt1, R.id.bt2);
			prevMap.put(R.id.bt2, R.id.bt1);
		}
		if (bNext && nextMap.containsKey(mCurrVi)) {
			selectScreen(nextMap.get(mCurrVi), false);
		} else if (bNext == false && prevMap.containsKey(mCurrVi)) {
			selectScreen(prevMap.get(mCurrVi), false);
		}
	}

	/**
	 * Vibrates only when a screen was already shown and the call came from a tap. bt1 builds a new
	 * MainFragment each time, while bt2 reuses mOFrag. Both receive the spinner state so their new
	 * views can restart the animation.
	 */
	private void selectScreen(int w, boolean bVibrate) {
		Log.v(TAG, GlobalDef.At());
		if (mCurrVi != -1 && bVibrate)
			vibrate(findViewById(w));

		// Choosing the current screen again changes nothing and does not replace the fragment.
		if (mCurrVi == w)
			return;

		// Unselected drawables by default. The case below swaps in the underscore variant for the
		// chosen screen.
		int b1 = R.drawable.bt_security;
		int b2 = R.drawable.bt_outputs;
		switch (w) {
		case R.id.bt1:
			b1 = R.drawable.bt_security_;
			Log.v(TAG, GlobalDef.At());
			Bundle bundle = new Bundle();
			bundle.putBoolean("mRunning", mAtimerRunning);
			MainFragment pf = new MainFragment();
			pf.setArguments(bundle);
			getSupportFragmentManager().beginTransaction().replace(R.id.container, pf).commit();
			findViewById(R.id.coverable).setBackgroundResource(R.drawable.bkg_main);
			Log(String.format("R.drawable.bt_security_"));
			// The spinners live in the activity layout, so they can be rebuilt now, even though
			// commit applies the fragment change later.
			initDevSelector();
			initPartSelector();
			break;
		case R.id.bt2:
			Bundle bundle1 = new Bundle();
			bundle1.putBoolean("mRunning", mAtimerRunning);
			// The reused fragment gets fresh arguments, which its next onCreateView reads.
			mOFrag.setArguments(bundle1);
			b2 = R.drawable.bt_outputs_;
			getSupportFragmentManager().beginTransaction().replace(R.id.container, mOFrag).commit();
			findViewById(R.id.coverable).setBackgroundResource(R.drawable.bkg_outputs);
			break;
		default:
			break;
		}
		// Recorded even for ids the switch does not handle, so fling navigation knows where it is.
		mCurrVi = w;

		buttonBackgrounds(b1, b2, R.drawable.bt_bypass);
	}

	/**
	 * bt3 always receives the bt_bypass drawable. Before API 16, setBackground does not exist, so
	 * the older setBackgroundDrawable call is used.
	 */
	private void buttonBackgrounds(int id1, int id2, int id3) {
		Log.v(TAG, GlobalDef.At());
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			findViewById(R.id.bt1).setBackgroundDrawable(getResources().getDrawable(id1));
			findViewById(R.id.bt2).setBackgroundDrawable(getResources().getDrawable(id2));
			findViewById(R.id.bt3).setBackgroundDrawable(getResources().getDrawable(id3));
		} else {
			findViewById(R.id.bt1).setBackground(getResources().getDrawable(id1));
			findViewById(R.id.bt2).setBackground(getResources().getDrawable(id2));
			findViewById(R.id.bt3).setBackground(getResources().getDrawable(id3));
		}
	}

	/**
	 * Keeps the screen on, starts the rotation and schedules a stop after secs seconds. Each call
	 * replaces the previous Timer, so only the latest timeout fires.
	 */
	private void waitAnimStart(int secs) {
		Log.v(TAG, GlobalDef.At());
		keepScreenOn(true);

		waitAnimRun();

		// stops the wait animation once the timeout has passed
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// TimerTask runs on the Timer's own thread, so the stop is posted to the UI thread
				// before it touches views.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.v(TAG, GlobalDef.At());
						mAtimerRunning = false;
						waitAnimStop();
					}
				});
			}
		};

		// A cancelled Timer cannot schedule again, so the old one is cancelled and purged and a
		// new Timer is created.
		if (mAtimer != null) {
			Log.v(TAG, GlobalDef.At());
			mAtimer.cancel();
			mAtimer.purge();
		}
		Log.v(TAG, GlobalDef.At());
		mAtimer = new Timer();
		mAtimer.schedule(task, secs * SECONDS);
		mAtimerRunning = true;
	}

	/**
	 * The interpolator returns a negative stepped fraction. Input 0.504 gives floor(75.6)=75, then
	 * -75/150 = -0.5, so the spinner turns against the direction set in anim/progress, in 150
	 * steps.
	 */
	private void waitAnimRun() {
		Log.v(TAG, GlobalDef.At());
		try {
			Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.progress);
			rotateAnim.setDuration(ANIM_DURATION_MILLIS);
			rotateAnim.setInterpolator(new Interpolator() {
				private final int frameCount = FRAME_COUNT;

				@Override
				public float getInterpolation(float input) {
					return (float) -Math.floor(input * frameCount) / frameCount;
				}
			});

			// Only the view of the fragment currently shown exists, so each spinner view is
			// checked for null before use.
			if (findViewById(R.id.wait) != null)
				findViewById(R.id.wait).startAnimation(rotateAnim);
			if (findViewById(R.id.wait_outputs) != null)
				findViewById(R.id.wait_outputs).startAnimation(rotateAnim);
		} catch (Exception e) {
			Log(String.format("exception"));
		}
	}

	/**
	 * Clears the running flag, stops and hides both spinner views that exist, and releases the
	 * keep-screen-on flag taken by waitAnimStart.
	 */
	private void waitAnimStop() {
		Log.v(TAG, GlobalDef.At());
		mAtimerRunning = false;
		ImageView wv = findViewById(R.id.wait);
		if (wv != null) {
			Log.v(TAG, GlobalDef.At());
			wv.clearAnimation();
			wv.setVisibility(View.INVISIBLE);
		}
		wv = findViewById(R.id.wait_outputs);
		if (wv != null) {
			Log.v(TAG, GlobalDef.At());
			wv.clearAnimation();
			wv.setVisibility(View.INVISIBLE);
		}

		keepScreenOn(false);
	}

	@SuppressWarnings("deprecation")
	private void showErrorConfigDialog(){
		Log.v(TAG, GlobalDef.At());
		try{
			waitAnimStop();
		}catch(Exception e){
		}

		Log(String.format("showErrorConfigDialog()"));

		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		msg.setTitle(getString(R.string.configuration_problem_title));
		msg.setMessage(getString(R.string.configuration_problem));
		msg.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
				getWindow().getDecorView().getRootView().post(new Runnable() {
					public void run() {
						startSettingsActivity();
					}
				});
			}
		});
		msg.create().show();
		Log(String.format("alert show"));
	}

	/**
	 * Informational dialog. OK only dismisses it, with no further action.
	 */
	private void showDialogWindow(String title, String row){
		Log.v(TAG, GlobalDef.At());
		Log(String.format("showDialogWindow(" + title + "," + row + ")"));
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		msg.setTitle(title);
		msg.setMessage(row);
		msg.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int arg1) {
				di.dismiss();
			}
		});
		msg.create().show();
		Log(String.format("alert show"));
	}

	/**
	 * Shared by the pairing-failed and first-run dialogs. After dismissal, OK posts a start of the
	 * settings screen.
	 */
	private void failedWindowAndGotoSettings(String title, String row){
		Log.v(TAG, GlobalDef.At());
		Log(String.format("showDialogWindow(" + title + "," + row + ")"));
		AlertDialog.Builder msg = new AlertDialog.Builder(this);
		msg.setTitle(title);
		msg.setMessage(row);
		msg.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface di, int arg1) {
				Log.e(TAG, GlobalDef.At());
				di.dismiss();
				getWindow().getDecorView().getRootView().post(new Runnable() {
					public void run() {
						startSettingsActivity();
					}
				});
			}
		});
		msg.create().show();
	}

	private void pairingFailedWindow(){
		Log.v(TAG, GlobalDef.At());
		failedWindowAndGotoSettings(getString(R.string.timeout_title), getString(R.string.pairing_failed));
	}

	private void firstRunWindow(){
		Log.v(TAG, GlobalDef.At());
		failedWindowAndGotoSettings(getString(R.string.first_run_titie), getString(R.string.first_run_body));
	}




	/**
	 * If StateMgr is not ready, the config dialog is shown and nothing runs. Otherwise the command
	 * is recorded and a fresh task replaces any earlier one. With confirmation on, the panel is
	 * filled and shown and the command waits for confirm_output; with it off, the command runs at
	 * once.
	 */
	private void execAction(ACTIONS command) {
		Log.v(TAG, GlobalDef.At());
		if( ! mStateMgr.ready() ){
			Log.v(TAG, GlobalDef.At());
			showErrorConfigDialog();
			return;
		}

		Log.v(TAG, GlobalDef.At());
		mLastExecCommand = command;

		// Cancelling here also interrupts an earlier command whose background call is still
		// running.
		cancelExecStateMgrTask();

		mExecStateMgrTask = new ExecStateMgrTask();

		if (mPrefs.getBoolean(MENU_CONFIRMATION, true)) {
			Log.v(TAG, GlobalDef.At());
			String txt = null;
			TextView cot = findViewById(R.id.confirm_output_text);
			switch(command){
				case GET_STATUS: txt = getString(R.string.confirm_status_message); break;
				case STAY_ARM: txt = getString(R.string.arm_inside_status); break;
				case AWAY_ARM: txt = getString(R.string.arm_message); break;
				case DISARM: txt = getString(R.string.disarm_message); break;

				// Output prompts are prefix, newline, output name and a question mark.
				// ENABLE_OUT_3 uses getOutputName(2), which is the third output's name.
				case ENABLE_OUT_1: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(0) + "?"; break;
				case ENABLE_OUT_2: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(1) + "?"; break;
				case ENABLE_OUT_3: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(2) + "?"; break;
				case ENABLE_OUT_4: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(3) + "?"; break;
				case ENABLE_OUT_5: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(4) + "?"; break;
				case ENABLE_OUT_6: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(5) + "?"; break;
				case ENABLE_OUT_7: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(6) + "?"; break;
				case ENABLE_OUT_8: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(7) + "?"; break;
				case ENABLE_OUT_9: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(8) + "?"; break;
				case ENABLE_OUT_10: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(9) + "?"; break;
				case ENABLE_OUT_11: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(10) + "?"; break;
				case ENABLE_OUT_12: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(11) + "?"; break;
				case ENABLE_OUT_13: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(12) + "?"; break;
				case ENABLE_OUT_14: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(13) + "?"; break;
				case ENABLE_OUT_15: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(14) + "?"; break;
				case ENABLE_OUT_16: txt = getString(R.string.arm_msg_prefix) + "\n" + getOutputName(15) + "?"; break;

				case DISABLE_OUT_1: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(0) + "?"; break;
				case DISABLE_OUT_2: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(1) + "?"; break;
				case DISABLE_OUT_3: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(2) + "?"; break;
				case DISABLE_OUT_4: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(3) + "?"; break;
				case DISABLE_OUT_5: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(4) + "?"; break;
				case DISABLE_OUT_6: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(5) + "?"; break;
				case DISABLE_OUT_7: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(6) + "?"; break;
				case DISABLE_OUT_8: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(7) + "?"; break;
				case DISABLE_OUT_9: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(8) + "?"; break;
				case DISABLE_OUT_10: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(9) + "?"; break;
				case DISABLE_OUT_11: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(10) + "?"; break;
				case DISABLE_OUT_12: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(11) + "?"; break;
				case DISABLE_OUT_13: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(12) + "?"; break;
				case DISABLE_OUT_14: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(13) + "?"; break;
				case DISABLE_OUT_15: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(14) + "?"; break;
				case DISABLE_OUT_16: txt = getString(R.string.disarm_msg_prefix) + "\n" + getOutputName(15) + "?"; break;
				default: break;
			}

			// other commands keep the previous confirmation text
			if (txt != null) {
				cot.setText(txt);
			}

			findViewById(R.id.confirm_simple_dialog).setVisibility(View.VISIBLE);
			Log.v(TAG, GlobalDef.At());
		} else {
			Log.v(TAG, GlobalDef.At());
			mExecStateMgrTask.execute(mLastExecCommand);

		}
	}

	/**
	 * Maps an output number and wanted state to one command. Tag 5 with false gives DISABLE_OUT_5.
	 * Zero or any number outside 1..16 does nothing.
	 */
	private void setOutput(int outNo, boolean state) {
		Log.v(TAG, GlobalDef.At());
		switch (outNo) {
		case 1:
			execAction(state ? ACTIONS.ENABLE_OUT_1 : ACTIONS.DISABLE_OUT_1);
			break;
		case 2:
			execAction(state ? ACTIONS.ENABLE_OUT_2 : ACTIONS.DISABLE_OUT_2);
			break;
		case 3:
			execAction(state ? ACTIONS.ENABLE_OUT_3 : ACTIONS.DISABLE_OUT_3);
			break;
		case 4:
			execAction(state ? ACTIONS.ENABLE_OUT_4 : ACTIONS.DISABLE_OUT_4);
			break;
		case 5:
			execAction(state ? ACTIONS.ENABLE_OUT_5 : ACTIONS.DISABLE_OUT_5);
			break;
		case 6:
			execAction(state ? ACTIONS.ENABLE_OUT_6 : ACTIONS.DISABLE_OUT_6);
			break;
		case 7:
			execAction(state ? ACTIONS.ENABLE_OUT_7 : ACTIONS.DISABLE_OUT_7);
			break;
		case 8:
			execAction(state ? ACTIONS.ENABLE_OUT_8 : ACTIONS.DISABLE_OUT_8);
			break;
		case 9:
			execAction(state ? ACTIONS.ENABLE_OUT_9 : ACTIONS.DISABLE_OUT_9);
			break;
		case 10:
			execAction(state ? ACTIONS.ENABLE_OUT_10 : ACTIONS.DISABLE_OUT_10);
			break;
		case 11:
			execAction(state ? ACTIONS.ENABLE_OUT_11 : ACTIONS.DISABLE_OUT_11);
			break;
		case 12:
			execAction(state ? ACTIONS.ENABLE_OUT_12 : ACTIONS.DISABLE_OUT_12);
			break;
		case 13:
			execAction(state ? ACTIONS.ENABLE_OUT_13 : ACTIONS.DISABLE_OUT_13);
			break;
		case 14:
			execAction(state ? ACTIONS.ENABLE_OUT_14 : ACTIONS.DISABLE_OUT_14);
			break;
		case 15:
			execAction(state ? ACTIONS.ENABLE_OUT_15 : ACTIONS.DISABLE_OUT_15);
			break;
		case 16:
			execAction(state ? ACTIONS.ENABLE_OUT_16 : ACTIONS.DISABLE_OUT_16);
			break;
		case 0:
		default:
			break;
		}
	}

	/**
	 * Adds or clears the window flag that keeps the display awake. The spinner, onPause and
	 * shortMessage use it.
	 */
	private void keepScreenOn(boolean on) {
		Log.v(TAG, GlobalDef.At());
		if (on)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Hides the panel but keeps the prepared task. The next execAction cancels and replaces it.
	 */
	private void hideOutputConfirmation() {
		Log.v(TAG, GlobalDef.At());
		mConfirm_action = null;
		findViewById(R.id.confirm_simple_dialog).setVisibility(View.GONE);
	}

	/**
	 * Stops the spinner, shows a toast with version, code and DPI, and passes the version string
	 * as the "ver" extra. The settings screen starts with request code 1, and its result returns
	 * through onActivityResult.
	 */
	private void startSettingsActivity() {
		Log.v(TAG, GlobalDef.At());
		waitAnimStop();

		Intent i = new Intent(getApplicationContext(), SettingsActivity.class);

		Bundle b = new Bundle();

		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String versionName = info.versionName;
			int versionCode = info.versionCode;
			String log = getString(R.string.version) + ":" + versionName + " "
					+ getString(R.string.code) + ":" + Integer.toString(versionCode) + " "
					+ getScreenInfo();

			b.putString("ver", "(v. " + versionName + ")");
			Toast.makeText(mCtx, log, Toast.LENGTH_LONG).show();
		} catch (PackageManager.NameNotFoundException e) {
			Log(String.format("exception"));
			e.printStackTrace();
		}

		i.putExtras(b);

		startActivityForResult(i, 1);
		Log.v(TAG, GlobalDef.At());
	}

	/**
	 * Application context, kept statically for the nested fragments.
	 */
	static private Context mCtx = null;

	/**
	 * Chooses a status drawable by name. Alarm, not-alarm, unknown and ready all show the unknown
	 * icon, and arming states share the armed icons. Unlisted states use "status_mixed". The
	 * result is 0 if the drawable does not exist.
	 */
	private int getImageResource(SA_TYPE state){
		Log.v(TAG, GlobalDef.At());
		String resourceString = "status_mixed";

		switch(state){

			case SA_ALARM : resourceString = "icon_unknown";
				break;
			case SA_DISARM : resourceString = "status_disarm";
				break;
			case SA_NOT_ALARM : resourceString = "icon_unknown";
				break;
			case SA_STAY_ARM : resourceString = "status_stay_arm";
				break;
			case SA_AWAY_ARM : resourceString = "status_away_arm";
				break;
			case SA_STAY_ARMING : resourceString = "status_stay_arm";
				break;
			case SA_AWAY_ARMING : resourceString = "status_away_arm";
				break;
			case SA_INSTALLER : resourceString = "status_service";
				break;
			case SA_UNKNOWN : resourceString = "icon_unknown";
				break;
			case SA_READY : resourceString = "icon_unknown";
				break;

			default : break;
		}

		return getResources().getIdentifier(resourceString, "drawable", getPackageName());
	}

	private int getImageResourceUnknown(){
		return getResources().getIdentifier("icon_unknown", "drawable", getPackageName());
	}



	/**
	 * Returns 0 for every id, whether or not it matches the single listed case.
	 */
	private int getLogoResource(int id){
		Log.v(TAG, GlobalDef.At());
		int res = 0;
		switch(id){
			case 0x30 : res = 0;
				Log.v(TAG, GlobalDef.At());
				break;

			default:     res = 0;
				Log.v(TAG, GlobalDef.At());
				break;
		}

		return res;
	}



	/**
	 * When state is stale, the status button shows the unknown icon and the top-bar icons are
	 * hidden. Otherwise an active alarm picks an alarm icon by disarmed or armed, and any other
	 * state uses getImageResource. The button exists only while the main screen is shown.
	 */
	private void updateStatusIconPrima64() {
		Log.v(TAG, GlobalDef.At());

		ImageView sb = findViewById(R.id.status_button);


		if (sb != null) {
			Log(String.format("updateStatusIconPrima64 statusButton!=null"));
			if(mCurrentStateExpired){
				sb.setImageResource(getImageResourceUnknown());
			}else {
				Log.v(TAG, "mCurrentPartition=" + mCurrentPartition);

				SA_TYPE alarm_state = mStateMgr.getState(mCurrentPartition);
				Log.v(TAG, "state=" + alarm_state);

				if (mStateMgr.getAlarmStateBoolean(mCurrentPartition)) {
					Log.v(TAG, GlobalDef.At());
					sb.setImageResource(alarm_state == SA_TYPE.SA_DISARM
							? getResources().getIdentifier("status_alarm_disarm1", "drawable", getPackageName())
							: getResources().getIdentifier("status_alarm_arm1", "drawable", getPackageName()));
				} else {
					Log.v(TAG, GlobalDef.At());
					sb.setImageResource(getImageResource(alarm_state));
				}
			}
		}

		if(mCurrentStateExpired) {
			hideTopBarPartStatus();
		}


	}

	/**
	 * Non-cancelable dialog with a single OK button. The screen stays on while it is open, and
	 * either listener clears that flag when it closes.
	 */
	private void shortMessage(Boolean on_not_off,String msg){
		Log.v(TAG, GlobalDef.At());
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setCancelable(false);
		dialog.setMessage(msg);
		dialog.setButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1)
			{
				dialog.dismiss();
			}
		});

		dialog.show();
		Log.v(TAG, GlobalDef.At());

		keepScreenOn(true);
		// The listeners are attached after show() and still fire when the dialog is later
		// dismissed.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog1) {
				keepScreenOn(false);
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog1) {
				keepScreenOn(false);
			}
		});
	}


	/**
	 * Each instance runs one command. It queues a UI reset and then makes the blocking engine call
	 * off the UI thread.
	 */
	private class ExecStateMgrTask extends AsyncTask<ACTIONS, Void, Void> {

		@Override
		protected Void doInBackground(ACTIONS... command) {

			Log.e(TAG, GlobalDef.At());

			ACTIONS cmd = ACTIONS.INVALID;
			try {
				// Executing without an argument throws here, and the task returns without doing
				// anything.
				cmd = command[0];
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}

			// The partition is converted once, before the UI reset, so the command uses the
			// partition selected when it started.
			int part = mStateMgr.convPARTITIONS2Int(mCurrentPartition);

			Log("doInBackground(); mCurrentPartition = " + mCurrentPartition);
			// Set from the background thread. The runnable below then shows the unknown icon and
			// hides the top bar through refreshStatus.
			mCurrentStateExpired = true;
			runOnUiThread(new Runnable() {
				public void run() {

					ImageView sb = findViewById(R.id.status_button);
					if (sb != null) {
						sb.setImageResource(getImageResourceUnknown());
					}

					refreshStatus();
					waitAnimStop();
					// The spinner restarts for 20 s. A later state or timeout event from the
					// engine stops it sooner.
					waitAnimStart(ANIM_SECS);
				}
			});

			Log.v(TAG, GlobalDef.At());
			// Arm and disarm use the captured partition, and outputs are addressed by their
			// one-based number.
			switch (cmd) {
			case GET_STATUS:
				Log("run nativeRefresh();");
				mMultiDevEngine.refresh();
				break;
			case DISARM:
				Log("run nativeDisarm(" + part + ");");
				mMultiDevEngine.disarm(part);
				break;
			case AWAY_ARM:
				Log("run nativeArm(" + part + ");");
				mMultiDevEngine.awayArm(part);
				break;
			case STAY_ARM:
				Log("run nativeStayArm(" + part + ");");
				mMultiDevEngine.stayArm(part);
				break;
			case ENABLE_OUT_1:
				Log("run nativeSetOut(1, 1);");
				mMultiDevEngine.setOut(1);
				break;
			case ENABLE_OUT_2:
				mMultiDevEngine.setOut(2);
				break;
			case ENABLE_OUT_3:
				mMultiDevEngine.setOut(3);
				break;
			case ENABLE_OUT_4:
				mMultiDevEngine.setOut(4);
				break;
			case ENABLE_OUT_5:
				mMultiDevEngine.setOut(5);
				break;
			case ENABLE_OUT_6:
				mMultiDevEngine.setOut(6);
				break;
			case ENABLE_OUT_7:
				mMultiDevEngine.setOut(7);
				break;
			case ENABLE_OUT_8:
				mMultiDevEngine.setOut(8);
				break;
			case ENABLE_OUT_9:
				mMultiDevEngine.setOut(9);
				break;
			case ENABLE_OUT_10:
				mMultiDevEngine.setOut(10);
				break;
			case ENABLE_OUT_11:
				mMultiDevEngine.setOut(11);
				break;
			case ENABLE_OUT_12:
				mMultiDevEngine.setOut(12);
				break;
			case ENABLE_OUT_13:
				mMultiDevEngine.setOut(13);
				break;
			case ENABLE_OUT_14:
				mMultiDevEngine.setOut(14);
				break;
			case ENABLE_OUT_15:
				mMultiDevEngine.setOut(15);
				break;
			case ENABLE_OUT_16:
				mMultiDevEngine.setOut(16);
				break;
			case DISABLE_OUT_1:
				Log("run nativeSetOut(1, 0);");
				mMultiDevEngine.clearOut(1);
				break;
			case DISABLE_OUT_2:
				mMultiDevEngine.clearOut(2);
				break;
			case DISABLE_OUT_3:
				mMultiDevEngine.clearOut(3);
				break;
			case DISABLE_OUT_4:
				mMultiDevEngine.clearOut(4);
				break;
			case DISABLE_OUT_5:
				mMultiDevEngine.clearOut(5);
				break;
			case DISABLE_OUT_6:
				mMultiDevEngine.clearOut(6);
				break;
			case DISABLE_OUT_7:
				mMultiDevEngine.clearOut(7);
				break;
			case DISABLE_OUT_8:
				mMultiDevEngine.clearOut(8);
				break;
			case DISABLE_OUT_9:
				mMultiDevEngine.clearOut(9);
				break;
			case DISABLE_OUT_10:
				mMultiDevEngine.clearOut(10);
				break;
			case DISABLE_OUT_11:
				mMultiDevEngine.clearOut(11);
				break;
			case DISABLE_OUT_12:
				mMultiDevEngine.clearOut(12);
				break;
			case DISABLE_OUT_13:
				mMultiDevEngine.clearOut(13);
				break;
			case DISABLE_OUT_14:
				mMultiDevEngine.clearOut(14);
				break;
			case DISABLE_OUT_15:
				mMultiDevEngine.clearOut(15);
				break;
			case DISABLE_OUT_16:
				mMultiDevEngine.clearOut(16);
				break;

			case PAIR_SYSTEM:
				Log("run nativePair();");
				// Uses the name and codes that onActivityResult copied from the settings result.
				mMultiDevEngine.pair(mPairDevName, mPairCode, mUserCode);
				break;

			case INVALID:
			default:
				break;
			}

			return null;
		}

	}


	@Override
	protected void onDestroy() {
		Log.v(TAG, GlobalDef.At());
		super.onDestroy();
	}

	// gestures ---------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches that no view handled, so they go no further.
		return true;
	}

	/**
	 * Every event goes to the gesture detector first. If that event completed a fling, it is not
	 * dispatched to the views, so a swipe does not also press a button.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Log.v(TAG, GlobalDef.At());
		mDidFling = false;
		mGestDetector.onTouchEvent(ev);
		return (mDidFling ? true : super.dispatchTouchEvent(ev));
	}

	/**
	 * The horizontal travel must exceed 100 pixels, while the vertical drift must stay under 100
	 * pixels.
	 */
	private static final float FLING_SENSITIVITY = 100;
	private static final float MAX_FLING_Y_MOTION = 100;

	@Override
	public boolean onFling(MotionEvent event, MotionEvent event2, float velocityX, float velocityY) {
		// dx is start minus end, so moving the finger left is positive and means the next screen.
		// Start x 500 and end x 300 with dy 40 gives dx 200, which selects the next screen.
		float dx = event.getX() - event2.getX();
		float dy = event.getY() - event2.getY();
		if (Math.abs(dx) > FLING_SENSITIVITY && Math.abs(dy) < MAX_FLING_Y_MOTION) {
			selectScreen(dx > 0);
			mDidFling = true;
		}
		return true;
	}

	@Override
	public boolean onDown(MotionEvent arg0) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return true;
	}

	// ==============================================================================

	public static class MainFragment extends Fragment {

		/**
		 * True when the activity's spinner was running as this fragment was created, so its own
		 * spinner view is restarted.
		 */
		boolean mRunning = false;
		private StateMgr mStateMgr;

		public MainFragment() {
			super();
			// Takes the shared StateMgr instance, passing no context.
			mStateMgr = StateMgr.getInstance(null);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.v(TAG, GlobalDef.At());
			// mRunning becomes true only when the "mRunning" key is present and set to true.
			if (getArguments() != null) {
				mRunning = getArguments().containsKey("mRunning");
				if (mRunning)
					mRunning = getArguments().getBoolean("mRunning");
			}

			// After inflation the activity's refreshStatus runs before this view is attached, so
			// it works on the activity's own views.
			View v = inflater.inflate(R.layout.fragment_main, container, false);
			((MainActivity) getActivity()).refreshStatus();

			// Same stepped reverse rotation as waitAnimRun. It is applied through this fragment's
			// view, because the activity cannot find it yet.
			if (mRunning) {
				Log.v(TAG, GlobalDef.At());
				Animation rotateAnim = AnimationUtils.loadAnimation(mCtx, R.anim.progress);
				rotateAnim.setDuration(ANIM_DURATION_MILLIS);
				rotateAnim.setInterpolator(new Interpolator() {
					private final int frameCount = FRAME_COUNT;

					@Override
					public float getInterpolation(float input) {
						return (float) -Math.floor(input * frameCount) / frameCount;
					}
				});

				if (v.findViewById(R.id.wait) != null)
					v.findViewById(R.id.wait).startAnimation(rotateAnim);
			}

			setupVibrators(v);

			return v;
		}

		/**
		 * Vibrates on press. Returning false lets the click still reach the activity's onClick.
		 */
		private void setupVibrators(View v) {
			Log.v(TAG, GlobalDef.At());
			int vid[] = {R.id.btnAwayArm, R.id.btnDisarm,R.id.btnStayArm, R.id.btnStatus, R.id.status_button};
			int cnt = vid.length;
			for (int i = 0; i < cnt; i++) {
				v.findViewById(vid[i]).setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent e) {
						if (e.getAction() == MotionEvent.ACTION_DOWN) {
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						}
						return false;
					}
				});
			}
		}
	}

	// =============================================================================

	public static class OutputsFragment extends Fragment {

		/**
		 * Spinner state read from the arguments each time onCreateView runs.
		 */
		private boolean mRunning = false;
		ArrayList<View> mRows;
		/**
		 * Number of output rows built, one per output 1..16.
		 */
		private int mOutCnt = 16;

		/**
		 * Also stores the shared StateMgr in the activity's static field.
		 */
		public OutputsFragment() {
			super();
			Log.v(TAG, GlobalDef.At());
			mRunning = false;
			mRows = new ArrayList<View>();
			MainActivity.mStateMgr = StateMgr.getInstance(null);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.v(TAG, GlobalDef.At());

			if (getArguments() != null) {
				Log.v(TAG, GlobalDef.At());
				mRunning = getArguments().containsKey("mRunning");
				if (mRunning)
					mRunning = getArguments().getBoolean("mRunning");
			}

			// The fragment is reused, so rows from an earlier view are dropped before new ones are
			// built. Otherwise the list would grow and point at old views.
			mRows.clear();

			View v = inflater.inflate(R.layout.fragment_outputs, container, false);
			TableLayout ots = v.findViewById(R.id.outputs_tv);

			// Row i is tagged with i, and so are its on and off icons. refreshOutStates reads the
			// row tag, and the activity's setOutput reads the icon tag.
			for (int i = 1; i <= mOutCnt; ++i) {
				View r = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.output_row, ots, false);
				r.setTag(i);
				r.findViewById(R.id.on_icon).setTag(i);
				r.findViewById(R.id.off_icon).setTag(i);

				ots.addView(r);
				mRows.add(r);
			}

			reloadOutNames();
			// Stale state hides both highlights of every row. Fresh state lights the matching one.
			if (mCurrentStateExpired) {
				setBulbStatesToZero();
			} else {
				refreshOutStates();
			}

			if (mRunning) {
				Animation rotateAnim = AnimationUtils.loadAnimation(mCtx, R.anim.progress);
				rotateAnim.setDuration(ANIM_DURATION_MILLIS);
				rotateAnim.setInterpolator(new Interpolator() {
					private final int frameCount = FRAME_COUNT;

					@Override
					public float getInterpolation(float input) {
						return (float) -Math.floor(input * frameCount) / frameCount;
					}
				});

				if (v.findViewById(R.id.wait_outputs) != null)
					v.findViewById(R.id.wait_outputs).startAnimation(rotateAnim);
			}

			setupVibrators(v);

			return v;
		}

		/**
		 * With stale state both highlights are hidden. Otherwise exactly one is visible per row:
		 * output 3 on shows on_highlight and hides off_highlight. Names are reloaded afterwards.
		 */
		private void refreshOutStates() {
			Log.v(TAG, GlobalDef.At());
			boolean state;

			for (View outputItem : mRows) {
				state = false;
				boolean off_state = false;
				if( ! mCurrentStateExpired ) {
					int tag = (Integer)outputItem.getTag();
					switch (tag){
						case 1: state = mStateMgr.getOutState1(); break;
						case 2: state = mStateMgr.getOutState2(); break;
						case 3: state = mStateMgr.getOutState3(); break;
						case 4: state = mStateMgr.getOutState4(); break;
						case 5: state = mStateMgr.getOutState5(); break;
						case 6: state = mStateMgr.getOutState6(); break;
						case 7: state = mStateMgr.getOutState7(); break;
						case 8: state = mStateMgr.getOutState8(); break;
						case 9: state = mStateMgr.getOutState9(); break;
						case 10: state = mStateMgr.getOutState10(); break;
						case 11: state = mStateMgr.getOutState11(); break;
						case 12: state = mStateMgr.getOutState12(); break;
						case 13: state = mStateMgr.getOutState13(); break;
						case 14: state = mStateMgr.getOutState14(); break;
						case 15: state = mStateMgr.getOutState15(); break;
						case 16: state = mStateMgr.getOutState16(); break;
						default: state = false; break;
					}
					off_state = ! state;
				}
				outputItem.findViewById(R.id.on_highlight).setVisibility(state ? View.VISIBLE : View.INVISIBLE);
				outputItem.findViewById(R.id.off_highlight).setVisibility(off_state ? View.VISIBLE : View.INVISIBLE);
			}
			reloadOutNames();
		}

		/**
		 * Blanks both highlights on every row, meaning state unknown.
		 */
		private void setBulbStatesToZero(){
			Log.v(TAG, GlobalDef.At());
			for (View outputItem : mRows) {
				outputItem.findViewById(R.id.on_highlight).setVisibility(View.INVISIBLE);
				outputItem.findViewById(R.id.off_highlight).setVisibility(View.INVISIBLE);
			}
		}


		/**
		 * Adds a vibrate-on-press listener to both touch areas of every row, without stopping
		 * normal click handling.
		 */
		private void setupVibrators(View v) {
			Log.v(TAG, GlobalDef.At());
			for (View outputItem : mRows) {

				int vid[] = { R.id.on_out, R.id.off_out };
				int cnt = vid.length;
				for (int i = 0; i < cnt; i++) {
					outputItem.findViewById(vid[i]).setOnTouchListener(new View.OnTouchListener() {
						public boolean onTouch(View v, MotionEvent e) {
							Log.v(TAG, GlobalDef.At());
							if (e.getAction() == MotionEvent.ACTION_DOWN) {
								v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							}
							return false;
						}
					});
				}
			}
		}

		/**
		 * Logs at warning level under the fragment class name, without the TAG prefix.
		 */
		private void Log(String msg){
			Log.w(this.getClass().getName(), msg);
		}

		/**
		 * Rows are numbered in creation order, which matches their tags, so row n gets output name
		 * n. Each label is cleared first, so a row beyond 16 is left blank and logged.
		 */
		public void reloadOutNames() {
			Log.v(TAG, GlobalDef.At());
			int iItem = 0;
			for (View outputItem : mRows) {
				++iItem;
				((TextView) outputItem.findViewById(R.id.out_name)).setText("");
				switch(iItem){
					case 1: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName1()); break;
					case 2: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName2()); break;
					case 3: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName3()); break;
					case 4: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName4()); break;
					case 5: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName5()); break;
					case 6: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName6()); break;
					case 7: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName7()); break;
					case 8: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName8()); break;
					case 9: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName9()); break;
					case 10: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName10()); break;
					case 11: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName11()); break;
					case 12: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName12()); break;
					case 13: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName13()); break;
					case 14: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName14()); break;
					case 15: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName15()); break;
					case 16: ((TextView) outputItem.findViewById(R.id.out_name)).setText(mStateMgr.getOutName16()); break;
					default:  Log.e (TAG, "Error: " ); break;
				}
			}
		}
	}

	// =========================================================================================================================================================================

}
