package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The jobs of the settings screen, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest
{
	@Rule
	public AppDriver driver = new AppDriver();

	/**
	 * Checks the dialog on top is an error dialog, dismisses it and returns its message for the
	 * caller to compare.
	 */
	private String errorShown()
	{
		AlertDialog d = driver.dialog();
		assertEquals(driver.app.getString(R.string.error), AppDriver.title(d));
		d.dismiss();
		return shadowOf(d).getMessage().toString();
	}

	private MainActivity startWithSystem(String name)
	{
		MainActivity main = driver.start();
		driver.dialog().dismiss();
		driver.addSystem(name, AppDriver.newPairCode());
		return main;
	}

	/** Runs the engine's clock on until its config chain has asked the panel for everything. */
	private void runConfigChain()
	{
		// 120 rounds of one second of app clock; waitFor with a true condition still sleeps and
		// lays out, so each round's answers get in.
		for (int i = 0; i < 120; i++)
		{
			driver.advance(1000);
			driver.waitFor("answers", () -> true);
		}
	}

	/**
	 * Systems are keyed in DataBase by Integer.toHexString of the hwId.
	 */
	private String hex(int hwId)
	{
		return Integer.toHexString(hwId);
	}

	@Test
	public void addingASystemChecksItsNameAndCodesPairsItAndReadsItsConfig()
	{
		startWithSystem("Home");
		SettingsActivity s = driver.openSettings();
		driver.clickPreference(s, SettingsActivity.ADD_NEW_SYSTEM);
		// An empty name and a name already used are refused, each with its own error.
		driver.typeAndOk("");
		assertEquals(driver.app.getString(R.string.gsm_panel_name_too_short_error), errorShown());
		driver.typeAndOk("Home");
		assertEquals(driver.app.getString(R.string.gsm_panel_name_exist), errorShown());
		driver.typeAndOk("Cottage");
		// User codes of 3 and 9 digits are refused; 8 is taken here and AppDriver.addSystem uses
		// 4.
		driver.typeAndOk("123");
		assertEquals(driver.app.getString(R.string.wrong_user_code_size), errorShown());
		driver.typeAndOk("123456789");
		assertEquals(driver.app.getString(R.string.wrong_user_code_size), errorShown());
		driver.typeAndOk("12345678");
		// An 8-digit pair code is refused; newPairCode gives 9 digits.
		driver.typeAndOk("12345678");
		assertEquals(driver.app.getString(R.string.wrong_pair_code_size), errorShown());
		String code = AppDriver.newPairCode();
		driver.typeAndOk(code);
		// The last valid code makes settings finish by itself with the PAIRING result, so
		// closeSettings skips Back.
		assertTrue(s.isFinishing());
		assertEquals(SettingsActivity.PAIRING, shadowOf(s).getResultCode());
		driver.closeSettings(s);
		final int hwId = Integer.parseInt(code);
		final DataBase db = DataBase.getInstance(driver.app);
		driver.waitFor("the new system", () -> "Cottage".equals(db.getDevNameByHwId(hex(hwId))));

		StateMgr sm = StateMgr.getInstance(driver.app);
		assertEquals(hwId, sm.getHwId());
		// The new system is also stored as HWID in the default preferences.
		assertEquals(hwId, PreferenceManager.getDefaultSharedPreferences(driver.app).getInt(MultiDevEngine.HWID, 0));
		assertEquals(View.VISIBLE, driver.main.get().findViewById(R.id.panel_Selector).getVisibility());

		// After the chain the version, partition names and output names come from the panel;
		// output 5 keeps its default name.
		runConfigChain();
		assertEquals("1.0.0", sm.getVersionString());
		assertEquals("Area 2", db.getPartName2(hex(hwId)));
		assertEquals("Relay 4", sm.getOutName4());
		assertEquals(driver.app.getString(R.string.out_5_name), db.getOutName5(hex(hwId)));
		assertEquals(0x1fffe, db.getOutNameFromDev(hex(hwId)));
		Spinner parts = (Spinner) driver.main.get().findViewById(R.id.partition_Selector);
		assertEquals("Area 1", parts.getItemAtPosition(1));
		assertEquals("status_disarm", driver.drawableOf(R.id.status_button));

		s = driver.openSettings();
		// With the panel's output names stored, the out1Name preference is disabled.
		assertFalse(s.findPreference("out1Name").isEnabled());
	}

	@Test
	public void aPanelThatDoesNotAnswerThePairingGivesThePairingFailedDialog()
	{
		startWithSystem("Home");
		String home = hex(StateMgr.getInstance(driver.app).getHwId());
		DataBase db = DataBase.getInstance(driver.app);
		// A push mask of 9 on "Home" is checked at the end to show the failed pairing did not
		// change it.
		db.setPushMask(home, 9);
		SettingsActivity s = driver.openSettings();
		driver.clickPreference(s, SettingsActivity.ADD_NEW_SYSTEM);
		driver.typeAndOk("Nowhere");
		driver.typeAndOk("1234");
		driver.typeAndOk("000000000");
		driver.closeSettings(s);
		// After two MAX_REPEAT_TIME periods no dialog shows; the failure dialog comes only after a
		// third.
		driver.advance(2 * MultiDevEngine.MAX_REPEAT_TIME * 1000);
		assertFalse(driver.dialog().isShowing());
		driver.advance(MultiDevEngine.MAX_REPEAT_TIME * 1000);
		assertEquals(driver.app.getString(R.string.pairing_failed), shadowOf(driver.dialog()).getMessage().toString());
		// Its OK opens settings, which are closed again so the main screen resumes.
		driver.closeSettings(driver.okOpensSettings(R.string.timeout_title));

		// The next state of the current system (the auto refresh) is not taken as the pairing's
		// answer, which would store that system anew.
		MainActivity.mCurrentStateExpired = true;
		driver.advance(MultiDevEngine.REFRESH_TIME_IN_SECS * 1000);
		driver.waitFor("the auto refresh", () -> !MainActivity.mCurrentStateExpired);
		// Only "Home" is left, with its mask of 9.
		assertEquals(Arrays.asList("Home"), db.getDevList());
		assertEquals(9, db.getPushMask(home));
	}

	@Test
	public void renamingAnOutputNeedsFiveCharactersAndShowsOnTheOutputsScreen()
	{
		startWithSystem("Home");
		int hwId = StateMgr.getInstance(driver.app).getHwId();
		SettingsActivity s = driver.openSettings();
		driver.clickPreference(s, "out3Name");
		// "Gate" has four characters and is refused; "Garden gate" is taken and shown as the
		// summary.
		driver.typeAndOk("Gate");
		assertEquals(driver.app.getString(R.string.out_name_too_short_error), errorShown());
		driver.typeAndOk("Garden gate");
		assertEquals("Garden gate", s.findPreference("out3Name").getSummary());
		driver.closeSettings(s);

		driver.click(R.id.bt2);
		TableLayout rows = (TableLayout) driver.main.get().findViewById(R.id.outputs_tv);
		// Row index 2 is output 3; the new name shows there and is stored in DataBase.
		assertEquals("Garden gate", ((TextView) rows.getChildAt(2).findViewById(R.id.out_name)).getText().toString());
		assertEquals("Garden gate", DataBase.getInstance(driver.app).getOutName3(hex(hwId)));
	}

	@Test
	public void pushCategoriesMakeThePushMaskOfTheSystem()
	{
		startWithSystem("Home");
		int hwId = StateMgr.getInstance(driver.app).getHwId();
		SettingsActivity s = driver.openSettings();
		driver.clickPreference(s, MultiDevEngine.PUSH_MASK_FAULT);
		driver.clickPreference(s, MultiDevEngine.PUSH_MASK_ALARM);
		// Fault was off and is turned on, alarm was on and is turned off; tamper-restore and
		// arm/disarm stay on.
		int mask = MultiDevEngine.PUSH_MASK_TAMPER_RESTORE_MASK | MultiDevEngine.PUSH_MASK_ARM_DISARM_MASK
				| MultiDevEngine.PUSH_MASK_FAULT_MASK;
		// DataBase gets the mask while settings are open; StateMgr has it after the main screen
		// resumes.
		assertEquals(mask, DataBase.getInstance(driver.app).getPushMask(hex(hwId)));
		driver.closeSettings(s);
		assertEquals(mask, StateMgr.getInstance(driver.app).getPushMask());

		s = driver.openSettings();
		assertTrue(((CheckBoxPreference) s.findPreference(MultiDevEngine.PUSH_MASK_FAULT)).isChecked());
		assertFalse(((CheckBoxPreference) s.findPreference(MultiDevEngine.PUSH_MASK_ALARM)).isChecked());
	}

	@Test
	public void pinProtectionGoesOnWithAPinAndOffWithTheSamePin()
	{
		startWithSystem("Home");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(driver.app);
		SettingsActivity s = driver.openSettings();
		driver.clickPreference(s, SettingsActivity.PREF_AUTHENTICATION);
		// Cancelling the PIN dialog leaves protection off.
		driver.dialog().cancel();
		driver.idle();
		assertFalse(prefs.getBoolean(SettingsActivity.PREF_AUTHENTICATION, true));
		driver.clickPreference(s, SettingsActivity.PREF_AUTHENTICATION);
		assertEquals(driver.app.getString(R.string.authentication_dialog_title), AppDriver.title(driver.dialog()));
		// A 2-digit PIN leaves protection off; "2468" turns it on and stores the PIN.
		driver.typeAndOk("12");
		assertFalse(prefs.getBoolean(SettingsActivity.PREF_AUTHENTICATION, false));
		driver.typeAndOk("2468");
		assertTrue(prefs.getBoolean(SettingsActivity.PREF_AUTHENTICATION, false));
		assertEquals("2468", prefs.getString(SettingsActivity.PREF_AUTHENTICATION_PIN, null));
		driver.closeSettings(s);

		// A new launch now stops on the PIN screen.
		Activity next = driver.launch();
		assertTrue(next instanceof AuthenticationActivity);
		assertTrue(next.findViewById(R.id.pinET).isShown());

		s = driver.openSettings();
		// Turning protection off asks for the PIN; a wrong one shows the mismatch dialog and keeps
		// the PIN, the right one turns protection off and removes the PIN.
		driver.clickPreference(s, SettingsActivity.PREF_AUTHENTICATION);
		assertEquals(driver.app.getString(R.string.authentication_pin_unlock_text), AppDriver.title(driver.dialog()));
		driver.typeAndOk("1111");
		assertEquals(driver.app.getString(R.string.authentication_pins_dont_match), AppDriver.title(driver.dialog()));
		assertEquals("2468", prefs.getString(SettingsActivity.PREF_AUTHENTICATION_PIN, null));
		driver.typeAndOk("2468");
		assertFalse(prefs.getBoolean(SettingsActivity.PREF_AUTHENTICATION, true));
		assertNull(prefs.getString(SettingsActivity.PREF_AUTHENTICATION_PIN, null));
	}

	@Test
	public void withConfirmationOffCommandsGoAtOnce()
	{
		startWithSystem("Home");
		SettingsActivity s = driver.openSettings();
		// One tap turns command confirmation off.
		driver.clickPreference(s, SettingsActivity.MENU_CONFIRMATION);
		driver.closeSettings(s);

		driver.click(R.id.btnAwayArm);
		// The arm command goes without the overlay.
		assertEquals(View.GONE, driver.main.get().findViewById(R.id.confirm_simple_dialog).getVisibility());
		driver.waitFor("the armed state", () -> StateMgr.getInstance(driver.app).getState(PARTITIONS.PARTITION_1) == SA_TYPE.SA_AWAY_ARM);
	}

	@Test
	public void removingTheCurrentSystemLeavesTheOtherOne()
	{
		startWithSystem("Home");
		int home = StateMgr.getInstance(driver.app).getHwId();
		driver.addSystem("Office", AppDriver.newPairCode());
		SettingsActivity s = driver.openSettings();
		// The summary names the current system, "Office", the one added last.
		assertEquals("Office", s.findPreference(SettingsActivity.REMOVE_CURRENT_SYSTEM).getSummary());
		driver.clickPreference(s, SettingsActivity.REMOVE_CURRENT_SYSTEM);
		AlertDialog sure = driver.dialog();
		// Removal asks for confirmation, then shows system_removed and leaves only "Home".
		assertEquals(driver.app.getString(R.string.ask_4_confirmation), AppDriver.title(sure));
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(driver.app.getString(R.string.system_removed), AppDriver.title(driver.dialog()));
		assertEquals(Arrays.asList("Home"), DataBase.getInstance(driver.app).getDevList());
		driver.closeSettings(s);

		// One second of clock lets the engine load "Home"; with one system the logo shows again.
		driver.advance(1000);
		driver.waitFor("the remaining system", () -> !MainActivity.mCurrentStateExpired);
		assertEquals(home, StateMgr.getInstance(driver.app).getHwId());
		assertEquals("Home", MultiDevEngine.getInstance(driver.app).getCurrentDevName());
		assertEquals(View.VISIBLE, driver.main.get().findViewById(R.id.logo).getVisibility());
	}
}
