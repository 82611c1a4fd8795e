/*
 * Runs the single-pane settings screen for the device whose id is stored under "hwid", and builds
 * every entry from R.xml.pref_main. onPostCreate must run first: it sets up mStateMgr and mDb, and
 * every listener attached in setupSimplePreferencesScreen depends on them. Each of the sixteen
 * output-name entries and the add-system entry opens validateAndUpdateEditorDialog. That dialog
 * checks the typed text and then either saves an output name through StateMgr or starts the next
 * step of a name, user code, pair code chain, which ends by returning PAIRING with extras. Push
 * checkboxes flip bits of StateMgr's push mask, and the authentication checkbox goes through
 * pinDialog. That dialog keeps the flag and the PIN in the default SharedPreferences.
 */
package pl.pelmebex.PrimaGO2;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.List;

/**
 * Preference screen whose activity result tells the caller how it closed: RESULT_SETTINGS with no
 * data by default, or PAIRING with the new system's name and codes.
 */
public class SettingsActivity extends PreferenceActivity {
	/**
	 * While true, onBackPressed returns early and the Back key does not leave the screen.
	 */
	protected boolean blockBackButton = false;
	/**
	 * Result code set in onCreate and again on the Home button, so any plain exit reports it.
	 */
	protected static final int RESULT_SETTINGS = 1;
	/**
	 * Tags each warning with the runtime class name, so a subclass logs under its own name.
	 */
	private void Log(String info) {
		Log.w(getClass().getName(), info);
	}
	public static final String ADD_NEW_SYSTEM = "AddNewSystem";
	/**
	 * Result code set only at the end of the pairing chain, together with the "NewSystemName",
	 * "UserCode" and "Pair" extras.
	 */
	protected static final int PAIRING = 2;
	/**
	 * Key of the boolean in the default SharedPreferences that pinDialog and onPause read and
	 * write; it is also the key used to look up the checkbox.
	 */
	public static final String PREF_AUTHENTICATION = "Authentication";
	/**
	 * Key of the stored PIN string; pinDialog writes it when a new PIN is accepted and removes it
	 * when the PIN is turned off.
	 */
	public static final String PREF_AUTHENTICATION_PIN = "Authentication_pin";
	public static final String REMOVE_CURRENT_SYSTEM = "RemoveCurrentSystem";
	/**
	 * Key shared by the confirmation checkbox and the boolean its click listener writes.
	 */
	public static final String MENU_CONFIRMATION = "Confirmation";
	public static final String RENAME_CURRENT_SYSTEM = "RenameCurrentSystem";
	
	/**
	 * Sixteen output-name entries, filled in setupSimplePreferencesScreen; each summary shows the
	 * stored name and is updated after a successful edit.
	 */
	protected Preference out1NameButton;
	protected Preference out2NameButton;
	protected Preference out3NameButton;
	protected Preference out4NameButton;
	protected Preference out5NameButton;
	protected Preference out6NameButton;
	protected Preference out7NameButton;
	protected Preference out8NameButton;
	protected Preference out9NameButton;
	protected Preference out10NameButton;
	protected Preference out11NameButton;
	protected Preference out12NameButton;
	protected Preference out13NameButton;
	protected Preference out14NameButton;
	protected Preference out15NameButton;
	protected Preference out16NameButton;
	protected Preference RemoveCurrentSystemButton;
	protected Preference AddNewSystemButton;
	protected Preference RenameCurrentSystemButton;
	protected CheckBoxPreference pushMaskAlarm;
	protected CheckBoxPreference pushMaskTamper;
	protected CheckBoxPreference pushMaskArmDisarm;
	protected CheckBoxPreference pushMaskFault;
	protected CheckBoxPreference pushMaskAlarmRestore;
	protected CheckBoxPreference pushMaskOtherAlarm;
	protected CheckBoxPreference pushMaskOtherAlarmRestore;
	protected CheckBoxPreference pushMaskUserAction;
	/**
	 * Fetched lazily by showSoftKeyboard; hideSoftKeyboard uses it without a null check, so a
	 * dialog must call showSoftKeyboard before it can hide the keyboard, as both dialogs here do.
	 */
	protected InputMethodManager mInputManager;
	protected CheckBoxPreference mAuthCheckBox;
	protected CheckBoxPreference confirmationCheckBox;
	/**
	 * The PIN dialog currently built by pinDialog; onPause uses it together with
	 * isPinDialogShowing to close an open dialog.
	 */
	private AlertDialog mPinDialog;
	protected List<String> panelList;
	protected ProgressDialog mProgressDialog;
	protected static final int PANEL_CHANGED = 3;
	protected static final int TEST_RESULT = 4;
	/**
	 * Set true right after the PIN dialog is shown and cleared by its dismiss listener.
	 */
	private boolean isPinDialogShowing;
	/**
	 * Side margin of the dialog text fields in dp; it is converted to pixels before use.
	 */
	protected static final int DIALOG_MARGIN_VALUE = 10;
	private static final int SYSTEM_PANEL_MAX_NAME_LENGTH = 20;
	/**
	 * Name shown as the remove button's summary, and the key passed to mDb.rmDev when the system
	 * is removed.
	 */
	protected String mCurrentDevName = null;
	/**
	 * Name typed in the first dialog of the add-system chain, kept until the Pair step puts it
	 * into the result.
	 */
	protected String newSysName = "";
	/**
	 * Text of the last dialog in the chain, copied into the "Pair" extra.
	 */
	protected String pairCode = "";
	/**
	 * Code typed in the middle dialog, kept until the Pair step puts it into the result.
	 */
	protected String userCode = "";
	/**
	 * Null until onPostCreate, so no preference listener can be created before it is set.
	 */
	private StateMgr mStateMgr;
	/**
	 * Application context stored in a static field; every SharedPreferences access in this class
	 * goes through it.
	 */
	static Context mCtx;
	private DataBase mDb;

	
    /**
     * Masks the size bits out of screenLayout and compares them as numbers, so XLARGE and any
     * larger size class count as extra large.
     */
    private static boolean isXLargeTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Only title and result are set up here; the preference tree is built later, in
        // onPostCreate.
        super.onCreate(savedInstanceState);
        Log(String.format("onCreate()"));
        // Appends the caller's "ver" extra to the activity title, separated by one space.
        if (getIntent().hasExtra("ver")) {
        	setTitle(getTitle()+" "+getIntent().getStringExtra("ver"));
		}
        setupActionBar();
        // Back or Home then returns RESULT_SETTINGS with no data unless the pairing chain replaces
        // the result.
        setResult(RESULT_SETTINGS, null);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
    	Log(String.format("onCreate()"));
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    // The action-bar Home arrow resets the plain result and then leaves through onBackPressed,
	    // so it obeys blockBackButton in the same way.
	    case android.R.id.home:
	    	Log.v("dev", GlobalDef.At());
	    	setResult(RESULT_SETTINGS, null);
	        onBackPressed();
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	

	public void onBackPressed() {
		if (blockBackButton) {
			return;
		}
	    super.onBackPressed();
	}

	/**
	 * The singletons and the whole screen are built here; onCreate does not touch mStateMgr or
	 * mDb.
	 */
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		mCtx = getApplicationContext();
		mStateMgr = StateMgr.getInstance(mCtx);
		mDb = DataBase.getInstance(mCtx);
		
    	// A missing "hwid" reads as 0, which this class treats throughout as "no system selected".
    	int hwId = PreferenceManager.getDefaultSharedPreferences(mCtx).getInt("hwid", 0);
    	if (hwId != 0) {
    		mCurrentDevName = mStateMgr.smGetDevName(hwId);
    	}else {
    		// With no system selected, the remove button's summary is cleared later anyway, so
    		// this name is not shown there.
    		mCurrentDevName = "Acme";
    	}
		setupSimplePreferencesScreen();
	}
	
	/**
	 * Preference.performClick toggles a CheckBoxPreference before it calls the click listener, so
	 * isChecked is already the new state. For example, a mask of 0b0101 with bit 0b0010 checked
	 * becomes 0b0111, and with bit 0b0100 unchecked becomes 0b0001. The result is written back for
	 * the current hwid, and returning true marks the click handled.
	 */
	private boolean checkBoxPushMaskClickExec(CheckBoxPreference checkBox, String id, int mask) {
		int pushMask = mStateMgr.getPushMask();
		if (checkBox.isChecked()) {
			Log("isChecked()");
			pushMask |= mask;
		}else {
			Log("NOT isChecked()");
			pushMask &= (~mask);
		}
		mStateMgr.smSetPushMask(mStateMgr.getHwId(), pushMask);
		return true;
	}
	
	/**
	 * Enables or disables all sixteen output-name entries together; it leaves the add and remove
	 * buttons alone.
	 */
	void outNameEnable(boolean enabled) {
		Log.v("dev", GlobalDef.At());
		out1NameButton.setEnabled(enabled);
		out2NameButton.setEnabled(enabled);
		out3NameButton.setEnabled(enabled);
		out4NameButton.setEnabled(enabled);
		out5NameButton.setEnabled(enabled);
		out6NameButton.setEnabled(enabled);
		out7NameButton.setEnabled(enabled);
		out8NameButton.setEnabled(enabled);
		out9NameButton.setEnabled(enabled);
		out10NameButton.setEnabled(enabled);
		out11NameButton.setEnabled(enabled);
		out12NameButton.setEnabled(enabled);
		out13NameButton.setEnabled(enabled);
		out14NameButton.setEnabled(enabled);
		out15NameButton.setEnabled(enabled);
		out16NameButton.setEnabled(enabled);
	}
	
	/**
	 * Switches every per-system control at once, including the output names through outNameEnable,
	 * but never the add or remove buttons.
	 */
	void controlsEnable(boolean enabled) {
		Log.v("dev", GlobalDef.At());
		mAuthCheckBox.setEnabled(enabled);
		confirmationCheckBox.setEnabled(enabled);
		outNameEnable(enabled);
		pushMaskAlarm.setEnabled(enabled);
		pushMaskTamper.setEnabled(enabled);
		pushMaskArmDisarm.setEnabled(enabled);
		pushMaskFault.setEnabled(enabled);
		pushMaskAlarmRestore.setEnabled(enabled);
		pushMaskOtherAlarm.setEnabled(enabled);
		pushMaskOtherAlarmRestore.setEnabled(enabled);
		pushMaskUserAction.setEnabled(enabled);
	}
	
	private void setupSimplePreferencesScreen() {
		// Passing readAgain=true writes the XML defaults into SharedPreferences before the tree is
		// inflated; every findPreference below needs its key to exist in pref_main, or the call
		// that follows it fails on null.
		PreferenceManager.setDefaultValues(this, R.xml.pref_main, true);
		addPreferencesFromResource(R.xml.pref_main);
		
		
		// Adding a system opens the editor with an empty field; the field is only prefilled for
		// output names.
		AddNewSystemButton = findPreference(ADD_NEW_SYSTEM);
		AddNewSystemButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(getString(R.string.gsm_panel_add_dialog_title), "",
					ADD_NEW_SYSTEM
				);
				
				return true;
			}
		});
		
		
		RemoveCurrentSystemButton = findPreference(REMOVE_CURRENT_SYSTEM);
		// Removal needs a selected system, so with hwid 0 the button starts disabled and blank.
		if (mStateMgr.getHwId() == 0) {
			RemoveCurrentSystemButton.setSummary(""); //jak nie ma panela to nie da skasowac :)
			RemoveCurrentSystemButton.setEnabled(false);
		}else {
			RemoveCurrentSystemButton.setSummary(mCurrentDevName);
		}
		RemoveCurrentSystemButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Checks hwid again at click time, because the id can change while the screen is
				// open.
				if (mStateMgr.getHwId() != 0) {
					rmSystemDialog();
				}
				return true;
			}
		});
		
		
		// Every output entry follows the same pattern: the summary comes from StateMgr, and a
		// click opens the editor with the entry's title and current summary, keyed by its name
		// "outNName".
		out1NameButton = findPreference("out1Name");
		out1NameButton.setSummary(mStateMgr.getOutName1());
		out1NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out1Name"
				);
				
				return true;
			}
		});
		
		out2NameButton = findPreference("out2Name");
		out2NameButton.setSummary(mStateMgr.getOutName2());
		out2NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out2Name"
				);
				
				return true;
			}
		});
		
		out3NameButton = findPreference("out3Name");
		out3NameButton.setSummary(mStateMgr.getOutName3());
		out3NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out3Name"
				);
				
				return true;
			}
		});
		
		out4NameButton = findPreference("out4Name");
		out4NameButton.setSummary(mStateMgr.getOutName4());
		out4NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out4Name"
				);
				
				return true;
			}
		});
		
		out5NameButton = findPreference("out5Name");
		out5NameButton.setSummary(mStateMgr.getOutName5());
		out5NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out5Name"
				);
				
				return true;
			}
		});
		
		out6NameButton = findPreference("out6Name");
		out6NameButton.setSummary(mStateMgr.getOutName6());
		out6NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out6Name"
				);
				
				return true;
			}
		});
		
		out7NameButton = findPreference("out7Name");
		out7NameButton.setSummary(mStateMgr.getOutName7());
		out7NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out7Name"
				);
				
				return true;
			}
		});
		
		out8NameButton = findPreference("out8Name");
		out8NameButton.setSummary(mStateMgr.getOutName8());
		out8NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out8Name"
				);
				
				return true;
			}
		});
		
		out9NameButton = findPreference("out9Name");
		out9NameButton.setSummary(mStateMgr.getOutName9());
		out9NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out9Name"
				);
				
				return true;
			}
		});
		
		out10NameButton = findPreference("out10Name");
		out10NameButton.setSummary(mStateMgr.getOutName10());
		out10NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out10Name"
				);
				
				return true;
			}
		});
		
		out11NameButton = findPreference("out11Name");
		out11NameButton.setSummary(mStateMgr.getOutName11());
		out11NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out11Name"
				);
				
				return true;
			}
		});
		
		out12NameButton = findPreference("out12Name");
		out12NameButton.setSummary(mStateMgr.getOutName12());
		out12NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out12Name"
				);
				
				return true;
			}
		});
		
		out13NameButton = findPreference("out13Name");
		out13NameButton.setSummary(mStateMgr.getOutName13());
		out13NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out13Name"
				);
				
				return true;
			}
		});
		
		out14NameButton = findPreference("out14Name");
		out14NameButton.setSummary(mStateMgr.getOutName14());
		out14NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out14Name"
				);
				
				return true;
			}
		});
		
		out15NameButton = findPreference("out15Name");
		out15NameButton.setSummary(mStateMgr.getOutName15());
		out15NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out15Name"
				);
				
				return true;
			}
		});
		
		out16NameButton = findPreference("out16Name");
		out16NameButton.setSummary(mStateMgr.getOutName16());
		out16NameButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				validateAndUpdateEditorDialog(""+preference.getTitle(), ""+preference.getSummary(),
					"out16Name"
				);
				
				return true;
			}
		});
		
		// The click only opens pinDialog; the checkbox's final state is set by that dialog's
		// buttons, by cancelling it, or by onPause.
		mAuthCheckBox = (CheckBoxPreference) findPreference(PREF_AUTHENTICATION);
		mAuthCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				pinDialog(preference, mAuthCheckBox);
				return true;
			}
		});
		
		confirmationCheckBox = (CheckBoxPreference) findPreference(MENU_CONFIRMATION);
		confirmationCheckBox.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The checkbox has already toggled here, so the stored boolean follows its new
				// state.
				if (confirmationCheckBox.isChecked()) {
					Log("isChecked()");
					PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(MENU_CONFIRMATION, true).apply();
				}else {
					Log("NOT isChecked()");
					PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(MENU_CONFIRMATION, false).apply();
				}
				return true;
			}
		});
		
		// The mask is read once, and each of the eight checkboxes starts checked when its bit is
		// set; a mask of 0 leaves all of them unchecked.
		int pushMask = mStateMgr.getPushMask();
		
		pushMaskAlarm = (CheckBoxPreference) findPreference("PushMaskAlarm");
		pushMaskAlarm.setChecked((pushMask & MultiDevEngine.PUSH_MASK_ALARM_MASK) != 0);
		pushMaskAlarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskAlarm, "PushMaskAlarm", MultiDevEngine.PUSH_MASK_ALARM_MASK);
			}
		});
		
		pushMaskTamper = (CheckBoxPreference) findPreference("PushMaskTamper");
		pushMaskTamper.setChecked((pushMask & MultiDevEngine.PUSH_MASK_TAMPER_RESTORE_MASK) != 0);
		pushMaskTamper.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskTamper, "PushMaskTamper", MultiDevEngine.PUSH_MASK_TAMPER_RESTORE_MASK);
			}
		});
		
		pushMaskArmDisarm = (CheckBoxPreference) findPreference("PushMaskArmDisarm");
		pushMaskArmDisarm.setChecked((pushMask & MultiDevEngine.PUSH_MASK_ARM_DISARM_MASK) != 0);
		pushMaskArmDisarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskArmDisarm, "PushMaskArmDisarm", MultiDevEngine.PUSH_MASK_ARM_DISARM_MASK);
			}
		});
		
		pushMaskFault = (CheckBoxPreference) findPreference("PushMaskFault");
		pushMaskFault.setChecked((pushMask & MultiDevEngine.PUSH_MASK_FAULT_MASK) != 0);
		pushMaskFault.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskFault, "PushMaskFault", MultiDevEngine.PUSH_MASK_FAULT_MASK);
			}
		});
		
		pushMaskAlarmRestore = (CheckBoxPreference) findPreference("PushMaskAlarmRestore");
		pushMaskAlarmRestore.setChecked((pushMask & MultiDevEngine.PUSH_MASK_ALARM_RESTORE_MASK) != 0);
		pushMaskAlarmRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskAlarmRestore, "PushMaskAlarmRestore", MultiDevEngine.PUSH_MASK_ALARM_RESTORE_MASK);
			}
		});
		
		pushMaskOtherAlarm = (CheckBoxPreference) findPreference("PushMaskOtherAlarm");
		pushMaskOtherAlarm.setChecked((pushMask & MultiDevEngine.PUSH_MASK_OTHER_ALARM_MASK) != 0);
		pushMaskOtherAlarm.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskOtherAlarm, "PushMaskOtherAlarm", MultiDevEngine.PUSH_MASK_OTHER_ALARM_MASK);
			}
		});
		
		pushMaskOtherAlarmRestore = (CheckBoxPreference) findPreference("PushMaskOtherAlarmRestore");
		pushMaskOtherAlarmRestore.setChecked((pushMask & MultiDevEngine.PUSH_MASK_OTHER_ALARM_RESTORE_MASK) != 0);
		pushMaskOtherAlarmRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskOtherAlarmRestore, "PushMaskOtherAlarmRestore", MultiDevEngine.PUSH_MASK_OTHER_ALARM_RESTORE_MASK);
			}
		});
		
		pushMaskUserAction = (CheckBoxPreference) findPreference("PushMaskUserAction");
		pushMaskUserAction.setChecked((pushMask & MultiDevEngine.PUSH_MASK_USER_ACTION_MASK) != 0);
		pushMaskUserAction.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return checkBoxPushMaskClickExec(pushMaskUserAction, "PushMaskUserAction", MultiDevEngine.PUSH_MASK_USER_ACTION_MASK);
			}
		});
		
		// gdy wybrany panel jest inny niz zapamietany (wiec zaden nie jest zapamietany)
		// zadne przyciski nie moga byc aktywowane (z wyjatkiem 'dodaj nowy')
		if (mStateMgr.getHwId() == 0) {
			controlsEnable(false);
		}else {
			controlsEnable(true);
			// The lookup key is the id in lowercase hex without a prefix; for example, hwid 6699
			// becomes "1a2b".
			String dev = Integer.toHexString(mStateMgr.getHwId());
			// A non-zero result from getOutNameFromDev disables renaming of outputs while the
			// other controls stay enabled.
			if (mDb.getOutNameFromDev(dev) != 0) {
				Log.e("dev", GlobalDef.At());
				outNameEnable(false);
			}
		}
	}
	
	/**
	 * isSimplePreferences returns true, so this method returns false on every device and the
	 * screen stays single-pane.
	 */
	public boolean onIsMultiPane() {
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		isSimplePreferences(this);
	}

	/**
	 * Asks for confirmation first. On OK the system is removed by its name, hwid is reset to 0
	 * both in StateMgr and in SharedPreferences, a title-only notice is shown, and every
	 * per-system control is disabled. Cancel does nothing.
	 */
	private void rmSystemDialog() {
		Log.v("dev", GlobalDef.At());
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ask_4_confirmation));
		builder.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Log.v("dev", GlobalDef.At());
				Log.e("dev", "mDb.rmDev(mCurrentDevName);");
				mDb.rmDev(mCurrentDevName);
				mStateMgr.setHwId(0);
				PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putInt("hwid", 0).apply();
				dialogWindow(getResources().getString(R.string.system_removed), null);
				RemoveCurrentSystemButton.setEnabled(false);
				RemoveCurrentSystemButton.setSummary("");
				controlsEnable(false);
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
		Log("alert show");
	}

	/**
	 * The single-pane settings UI is always used.
	 */
	@SuppressWarnings("deprecation")
	private static boolean isSimplePreferences(Context context) {
		return true;
	}
	
	/**
	 * Works in one of two modes, chosen from the stored flag when the dialog opens. When the flag
	 * reads false, isPinEnabled is true and the dialog asks for the existing PIN before it turns
	 * protection off. Otherwise it asks for a new PIN before it turns protection on.
	 */
	private void pinDialog(Preference preference, final CheckBoxPreference pCheckBox) {
		boolean chk = PreferenceManager.getDefaultSharedPreferences(mCtx).getBoolean(PREF_AUTHENTICATION, false);
		final boolean isPinEnabled = !chk;
		final EditText mPinTV = new EditText(this);
		mPinTV.setSingleLine();
		mPinTV.requestFocus();
		showSoftKeyboard();
		// Number keypad with masked digits.
		mPinTV.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
		
		AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
		if (isPinEnabled) {
			mAlertDialogBuilder.setTitle(getResources().getString(R.string.authentication_pin_unlock_text));
		}else {
			mAlertDialogBuilder.setTitle(getResources().getString(R.string.authentication_dialog_title));
			
		}
		mAlertDialogBuilder.setView(mPinTV);
		// Empty placeholders make the buttons appear; the real handlers are attached after show(),
		// so a wrong entry does not close the dialog automatically.
		mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
			
		mAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		// getButton returns the buttons only after show(), which is why the listeners below are
		// attached after this call.
		mPinDialog = mAlertDialogBuilder.create();
		mPinDialog.show();
		isPinDialogShowing = true;
		// Converts the dp margin to pixels; for example, 10 dp on a screen with density 2.0 gives
		// 20 px on each side.
		final int pixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DIALOG_MARGIN_VALUE, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pixel, 0, pixel, 0);
		mPinTV.setLayoutParams(params);
		mPinDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (isPinEnabled) {
					// Turning protection off needs the typed PIN to match the stored one (the
					// comparison ignores case). On success the PIN and the flag are cleared; on
					// failure the dialog stays open with an error title and a toast.
					if (PreferenceManager.getDefaultSharedPreferences(mCtx).getString(PREF_AUTHENTICATION_PIN, "").equalsIgnoreCase(mPinTV.getText()+"")) {
						hideSoftKeyboard(view);
						PreferenceManager.getDefaultSharedPreferences(mCtx).edit().remove(PREF_AUTHENTICATION_PIN).apply();
						PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(PREF_AUTHENTICATION, false).apply();
						pCheckBox.setChecked(false);
						mPinDialog.dismiss();
					}else {
						mPinDialog.setTitle(getResources().getString(R.string.authentication_pins_dont_match));
						Toast.makeText(mCtx, getResources().getString(R.string.authentication_pins_dont_match), Toast.LENGTH_SHORT).show();
					}
				}else {
					// The checkbox is unchecked first, so it stays off if the length check fails.
					pCheckBox.setChecked(false);
					int len = mPinTV.getText().length();
					// A new PIN must have 3 to 8 digits; "12" is rejected and "1234" is stored
					// with the flag set to true.
					if ((len >= 3) && (len <= 8)) {
						hideSoftKeyboard(view);
						PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PREF_AUTHENTICATION_PIN, mPinTV.getText()+"").apply();
						PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(PREF_AUTHENTICATION, true).apply();
						pCheckBox.setChecked(true);
						mPinDialog.dismiss();
					}else {
						// A PIN of the wrong length leaves the dialog open and only changes its
						// title.
						mPinDialog.setTitle(getResources().getString(R.string.authentication_pins_dont_match));
					}
				}
			}
		});
			
		mPinDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel puts the checkbox back to the state that matches the mode: checked when
				// unlocking was refused, unchecked when setting a new PIN was abandoned.
				if (isPinEnabled) {
					pCheckBox.setChecked(true);
					hideSoftKeyboard(view);
					mPinDialog.dismiss();
				}else {
					pCheckBox.setChecked(false);
					hideSoftKeyboard(view);
					mPinDialog.dismiss();
				}
			}
		});
			
		mPinTV.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch (keyCode) {
					// Enter runs the same check as OK; returning false lets the key event continue
					// through normal handling.
					case KeyEvent.KEYCODE_ENTER:
						mPinDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						return false;
					default:
						return false;
				}
			}
		});
			
		// Back or a tap outside the dialog cancels it as the Cancel button does.
		mPinDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pCheckBox.setChecked(isPinEnabled);
			}
		});

		mPinDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Clearing the flag on every kind of dismissal keeps onPause from acting on a
				// dialog that is already closed.
				isPinDialogShowing = false;
			}
		});
	}
	
	/**
	 * One text dialog serves every editable value, and valueName chooses the prefill, the
	 * keyboard, the check and the action. The add-system flow chains three dialogs,
	 * ADD_NEW_SYSTEM, then "UserCode", then "Pair", each opened from the previous dialog's OK
	 * handler.
	 */
	private void validateAndUpdateEditorDialog(String title, String message, final String valueName) {
		final EditText valueET = new EditText(this);
		// Only output names start with their current text; the add-system steps start empty.
		if ((valueName.equals("out1Name")) ||
				(valueName.equals("out2Name")) ||
				(valueName.equals("out3Name")) ||
				(valueName.equals("out4Name")) ||
				(valueName.equals("out5Name")) ||
				(valueName.equals("out6Name")) ||
				(valueName.equals("out7Name")) ||
				(valueName.equals("out8Name")) ||
				(valueName.equals("out9Name")) ||
				(valueName.equals("out10Name")) ||
				(valueName.equals("out11Name")) ||
				(valueName.equals("out12Name")) ||
				(valueName.equals("out13Name")) ||
				(valueName.equals("out14Name")) ||
				(valueName.equals("out15Name")) ||
				(valueName.equals("out16Name"))
				) {
			valueET.setText(message);
		}
		valueET.requestFocus();
		showSoftKeyboard();
		
		// The two code steps show a number keypad; the name steps keep plain text input.
		if (valueName.equals("UserCode") ||
				valueName.equals("Pair")) {
			valueET.setInputType(InputType.TYPE_CLASS_NUMBER);
		}
		

		
		final AlertDialog mDialog = new AlertDialog.Builder(this).setCancelable(true)
				.setTitle(title)
				.setView(valueET)
				.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						;//obsluga znajduje sie po wylaczeniu okna 'mDialog'
					}
				})
				.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						hideSoftKeyboard(valueET);
						dialog.dismiss();
					}
				}).create();
		mDialog.show();
		
		final int pixel = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DIALOG_MARGIN_VALUE, getResources().getDisplayMetrics());
		FrameLayout.LayoutParams params = 
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(pixel, 0, pixel, 0);
		valueET.setLayoutParams(params);
		
		// This listener replaces the default handler, so the dialog stays open whenever a check
		// fails. Output names need at least 5 characters ("Pump" fails), a user code needs 4 to 8,
		// and a pair code exactly 9. The error dialog opens on top of the editor.
		mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (((valueName.equals("out1Name")) ||
					(valueName.equals("out2Name")) ||
					(valueName.equals("out3Name")) ||
					(valueName.equals("out4Name")) ||
					(valueName.equals("out5Name")) ||
					(valueName.equals("out6Name")) ||
					(valueName.equals("out7Name")) ||
					(valueName.equals("out8Name")) ||
					(valueName.equals("out9Name")) ||
					(valueName.equals("out10Name")) ||
					(valueName.equals("out11Name")) ||
					(valueName.equals("out12Name")) ||
					(valueName.equals("out13Name")) ||
					(valueName.equals("out14Name")) ||
					(valueName.equals("out15Name")) ||
					(valueName.equals("out16Name"))
					) && (valueET.getText().length() < 5)) {
					errorDialog(getResources().getString(R.string.out_name_too_short_error));
				}else if (valueName.equals("UserCode") &&
						((valueET.getText().length() < 4) || (valueET.getText().length() > 8))) {
					errorDialog(getResources().getString(R.string.wrong_user_code_size));
				}else if (valueName.equals("Pair") && valueET.getText().length() != 9) {
					errorDialog(getResources().getString(R.string.wrong_pair_code_size));
				}else {
					// The ifs below are independent, but each valueName matches at most one of
					// them.
					String value = ""+valueET.getText();
					if (valueName.equals("out1Name")) {
						// The name is saved under the hwid current at save time, and the summary
						// updates right away without rereading StateMgr.
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								1,
								value);
						out1NameButton.setSummary(value);
					}
					if (valueName.equals("out2Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								2,
								value);
						out2NameButton.setSummary(value);
					}
					if (valueName.equals("out3Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								3,
								value);
						out3NameButton.setSummary(value);
					}
					if (valueName.equals("out4Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								4,
								value);
						out4NameButton.setSummary(value);
					}
					if (valueName.equals("out5Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								5,
								value);
						out5NameButton.setSummary(value);
					}
					if (valueName.equals("out6Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								6,
								value);
						out6NameButton.setSummary(value);
					}
					if (valueName.equals("out7Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								7,
								value);
						out7NameButton.setSummary(value);
					}
					if (valueName.equals("out8Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								8,
								value);
						out8NameButton.setSummary(value);
					}
					if (valueName.equals("out9Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								9,
								value);
						out9NameButton.setSummary(value);
					}
					if (valueName.equals("out10Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								10,
								value);
						out10NameButton.setSummary(value);
					}
					if (valueName.equals("out11Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								11,
								value);
						out11NameButton.setSummary(value);
					}
					if (valueName.equals("out12Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								12,
								value);
						out12NameButton.setSummary(value);
					}
					if (valueName.equals("out13Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								13,
								value);
						out13NameButton.setSummary(value);
					}
					if (valueName.equals("out14Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								14,
								value);
						out14NameButton.setSummary(value);
					}
					if (valueName.equals("out15Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								15,
								value);
						out15NameButton.setSummary(value);
					}
					if (valueName.equals("out16Name")) {
						mStateMgr.smSetOutNameX(mStateMgr.getHwId(),
								16,
								value);
						out16NameButton.setSummary(value);
					}
					if (valueName.equals(REMOVE_CURRENT_SYSTEM)) {
						Log("******************************************** remove current system **********");
						rmSystemDialog();
					}
					// The name must be non-empty and must not already return an id from
					// mDb.getHwIdN. A valid name opens the user-code dialog, and the name dialog
					// then closes at the end of this handler.
					if (valueName.equals(ADD_NEW_SYSTEM)) {
						Log("******************************************** add new system **********");
						// Kept in a field so it survives until the Pair step builds the result.
						newSysName = valueET.getText().toString();
						if (newSysName.length() > 0) {
							if (mDb.getHwIdN(newSysName) != null) {
								Log.v("dev", GlobalDef.At());
								errorDialog(getString(R.string.gsm_panel_name_exist));
								return ;
							}
							Log.v("dev", GlobalDef.At());
							validateAndUpdateEditorDialog(getString(R.string.type_user_code_title), "", "UserCode");
						}else {
							// As with a taken name, the name dialog stays open for another try.
							errorDialog(getString(R.string.gsm_panel_name_too_short_error));
							return ;
						}
					}
					// The length check above has already passed, so this step stores the code and
					// opens the pair-code dialog.
					if (valueName.equals("UserCode")) {
						Log("******************************************** user code **********");
						userCode = valueET.getText().toString();
						if (userCode.length() > 0) {
							validateAndUpdateEditorDialog(getString(R.string.type_pair_code_title), "", "Pair");
						}
					}
					// Last step: the three collected values go back to the caller as PAIRING
					// extras, and the activity finishes with that result.
					if (valueName.equals("Pair")) {
						Log("******************************************** pair ***************");
						pairCode = valueET.getText().toString();
						Intent intent = new Intent();
						intent.putExtra("NewSystemName", newSysName);
						intent.putExtra("UserCode", userCode);
						intent.putExtra("Pair", pairCode);
						setResult(PAIRING, intent);
						hideSoftKeyboard(valueET);
						mDialog.dismiss();
						finish();
					}
					// Closes the dialog that just succeeded; any next dialog in the chain is
					// already showing.
					hideSoftKeyboard(valueET);
					mDialog.dismiss();
				}
			}
		});
}
	
	/**
	 * The second setTitle replaces the first, so the dialog shows the title argument. A null text,
	 * as passed after a removal, gives a title-only dialog with a single OK button.
	 */
	public void dialogWindow(String title, String text) {
		new AlertDialog.Builder(this).setCancelable(true)
				.setTitle(getResources().getString(R.string.error))
				.setTitle(title)
				.setMessage(text)
				.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Log.v("dev", GlobalDef.At());
					}
				}).create().show();
	}
	
	/**
	 * Shows the message under the generic error title on top of whatever dialog is open, so the
	 * caller's dialog stays open for another try.
	 */
	public void errorDialog(String text) {
		dialogWindow(getResources().getString(R.string.error), text);
	}
	
	/**
	 * SHOW_FORCED asks the keyboard to open before the dialog's field has focus; any exception
	 * from the toggle is printed and ignored, so the dialog still opens.
	 */
	private void showSoftKeyboard() {
		if (mInputManager == null) {
			mInputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		try {
			mInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Needs a view that is attached to a window, because its window token chooses which input
	 * session to close.
	 */
	private void hideSoftKeyboard(View view) {
		mInputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	
	/**
	 * If the PIN dialog is open when the screen is paused, the checkbox and the stored flag are
	 * matched to whether a non-empty PIN is stored, and the dialog is then closed. For example,
	 * leaving the app while setting a first PIN leaves protection off.
	 */
	protected void onPause() {
		try {
			if (mPinDialog != null && isPinDialogShowing) {
				CheckBoxPreference checkbox = (CheckBoxPreference) findPreference(PREF_AUTHENTICATION);
				String storedPin = PreferenceManager.getDefaultSharedPreferences(mCtx).getString(PREF_AUTHENTICATION_PIN, "");
				if (storedPin != null && storedPin.length() > 0) {
					checkbox.setChecked(true);
					PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(PREF_AUTHENTICATION, true).apply();
				}else {
					checkbox.setChecked(false);
					
					PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putString(PREF_AUTHENTICATION_PIN, "").apply();
					PreferenceManager.getDefaultSharedPreferences(mCtx).edit().putBoolean(PREF_AUTHENTICATION, false).apply();
				}
				
				mPinDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The super call comes last, after the dialog cleanup; any exception from that cleanup is
		// printed and does not stop the pause.
		super.onPause();
	}
}
