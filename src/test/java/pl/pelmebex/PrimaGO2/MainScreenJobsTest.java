package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The jobs of the main screen, each run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest
{
	/**
	 * Before each test the rule resets the partition and marks the state stale; after it, it ends
	 * the activities and closes the singletons.
	 */
	@Rule
	public AppDriver driver = new AppDriver();

	private String statusIcon()
	{
		return driver.drawableOf(R.id.status_button);
	}

	/**
	 * Sends a command from a main-screen button through the confirmation overlay and waits for
	 * the panel's answer (the shown state is stale until it comes).
	 */
	private void confirmedCommand(int buttonId)
	{
		driver.click(buttonId);
		assertEquals(View.VISIBLE, driver.main.get().findViewById(R.id.confirm_simple_dialog).getVisibility());
		// Set only after the overlay shows and before the confirmation is tapped, so the wait ends
		// on the answer to this command and not on an earlier one.
		MainActivity.mCurrentStateExpired = true;
		driver.click(R.id.confirm_output);
		driver.waitFor("the panel's answer", () -> !MainActivity.mCurrentStateExpired);
	}

	private String overlayText()
	{
		return ((TextView) driver.main.get().findViewById(R.id.confirm_output_text)).getText().toString();
	}

	@Test
	public void startShowsFirstRunDialogWhoseOkOpensSettings()
	{
		driver.start();
		driver.okOpensSettings(R.string.first_run_titie);
	}

	@Test
	public void pinUnlocksAndTheFifthWrongPinShowsTheDialog()
	{
		// With a PIN stored, launch stays on AuthenticationActivity instead of going on to
		// MainActivity.
		driver.setPin("4321");
		Activity auth = driver.launch();
		assertTrue(auth instanceof AuthenticationActivity);
		EditText pin = (EditText) auth.findViewById(R.id.pinET);
		// Each wrong PIN empties the field; the dialog shows only after the fifth (for i from 1 to
		// 4 it is absent or not showing).
		for (int i = 1; i <= 5; i++)
		{
			pin.setText("1111");
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			pin.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			assertEquals("", pin.getText().toString());
			AlertDialog d = driver.dialog();
			assertEquals(i == 5, d != null && d.isShowing());
		}
		assertEquals(driver.app.getString(R.string.authentication_pins_dont_match), shadowOf(driver.dialog()).getMessage().toString());
		driver.dialog().dismiss();
		// Dismissing the dialog does not start the main screen.
		assertNull(driver.startedMain());

		pin.setText("4321");
		// The right PIN and the button finish the PIN screen and start MainActivity.
		auth.findViewById(R.id.pinBUTTON).performClick();
		assertTrue(auth.isFinishing());
		assertTrue(driver.startedMain() != null);
	}

	@Test
	public void statusAsksThePanelAfterConfirmationAndRefreshesByItself()
	{
		driver.start();
		driver.dialog().dismiss();
		driver.addSystem("Home", AppDriver.newPairCode());
		assertEquals("status_disarm", statusIcon());
		Spinner parts = (Spinner) driver.main.get().findViewById(R.id.partition_Selector);
		assertEquals(View.VISIBLE, parts.getVisibility());
		// The spinner holds "All" at position 0 and then one item per partition; armStatus3 stays
		// invisible, as the paired panel has two partitions.
		assertEquals(3, parts.getCount());
		assertEquals("All", parts.getItemAtPosition(0));
		assertEquals("icon_unlock_transparent", driver.drawableOf(R.id.armStatus1));
		assertEquals(View.INVISIBLE, driver.main.get().findViewById(R.id.armStatus3).getVisibility());

		driver.click(R.id.btnStatus);
		assertEquals(driver.app.getString(R.string.confirm_status_message), overlayText());
		// Back while the overlay shows hides it (GONE) and sends nothing.
		driver.main.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, driver.main.get().findViewById(R.id.confirm_simple_dialog).getVisibility());

		confirmedCommand(R.id.btnStatus);
		assertEquals("status_disarm", statusIcon());

		// No click here: the state is marked stale and the clock moved by REFRESH_TIME_IN_SECS
		// seconds, so only the engine's own refresh timer can end this wait.
		MainActivity.mCurrentStateExpired = true;
		driver.advance(MultiDevEngine.REFRESH_TIME_IN_SECS * 1000);
		driver.waitFor("the auto refresh", () -> !MainActivity.mCurrentStateExpired);
	}

	@Test
	public void armAwayStayAndDisarmShowTheNewState()
	{
		driver.start();
		driver.dialog().dismiss();
		int hwId = driver.addSystem("Home", AppDriver.newPairCode());

		confirmedCommand(R.id.btnAwayArm);
		// The overlay text after the confirmation is the arm message.
		assertEquals(driver.app.getString(R.string.arm_message), overlayText());
		assertEquals("status_away_arm", statusIcon());
		assertEquals("icon_lock_transparent", driver.drawableOf(R.id.armStatus2));

		confirmedCommand(R.id.btnStayArm);
		assertEquals("status_stay_arm", statusIcon());

		confirmedCommand(R.id.btnDisarm);
		assertEquals("status_disarm", statusIcon());
		// DataBase keeps partition 1's state as the SA_TYPE ordinal under the hex hwId.
		assertEquals(SA_TYPE.SA_DISARM.ordinal(), DataBase.getInstance(driver.app).getPartState1(Integer.toHexString(hwId)));
	}

	@Test
	public void choosingAPartitionArmsOnlyItAndIsKeptPerSystem()
	{
		driver.start();
		driver.dialog().dismiss();
		int hwId = driver.addSystem("Home", AppDriver.newPairCode());
		Spinner parts = (Spinner) driver.main.get().findViewById(R.id.partition_Selector);
		// Position 2 is PARTITION_2, since position 0 is "All".
		parts.setSelection(2);
		driver.layout();
		assertEquals(PARTITIONS.PARTITION_2, MainActivity.mCurrentPartition);

		confirmedCommand(R.id.btnStayArm);
		assertEquals("status_stay_arm", statusIcon());
		// The chosen menu position (2) is kept by StateMgr for this system.
		assertEquals(2, StateMgr.getInstance(driver.app).smGetMenuPartIndex(hwId));
		assertEquals("icon_unlock_transparent", driver.drawableOf(R.id.armStatus1));
		assertEquals("icon_lock_transparent", driver.drawableOf(R.id.armStatus2));

		parts = (Spinner) driver.main.get().findViewById(R.id.partition_Selector);
		parts.setSelection(0);
		driver.layout();
		// Back on "All", partition 1 is disarmed and partition 2 stay-armed, so the status shows
		// mixed.
		assertEquals("status_mixed", statusIcon());
	}

	@Test
	public void outputsScreenSwitchesAnOutput()
	{
		driver.start();
		driver.dialog().dismiss();
		driver.addSystem("Home", AppDriver.newPairCode());
		driver.click(R.id.bt2);
		TableLayout rows = (TableLayout) driver.main.get().findViewById(R.id.outputs_tv);
		// One row per output, 16 in all; child index 2 is output 3, which starts off.
		assertEquals(16, rows.getChildCount());
		View row3 = rows.getChildAt(2);
		assertEquals(driver.app.getString(R.string.out_3_name), ((TextView) row3.findViewById(R.id.out_name)).getText().toString());
		assertEquals(View.VISIBLE, row3.findViewById(R.id.off_highlight).getVisibility());

		// The screen turns: the outputs screen that comes back is the one that shows the state.
		driver.main.recreate();
		driver.layout();
		row3 = ((TableLayout) driver.main.get().findViewById(R.id.outputs_tv)).getChildAt(2);
		// Tapping "on" opens the overlay with the arm prefix, a line break, the output's name and
		// "?".
		row3.findViewById(R.id.on_icon).performClick();
		driver.idle();
		assertEquals(driver.app.getString(R.string.arm_msg_prefix) + "\n" + driver.app.getString(R.string.out_3_name) + "?", overlayText());
		MainActivity.mCurrentStateExpired = true;
		driver.click(R.id.confirm_output);
		driver.waitFor("the output on", () -> !MainActivity.mCurrentStateExpired);
		row3 = ((TableLayout) driver.main.get().findViewById(R.id.outputs_tv)).getChildAt(2);
		assertEquals(View.VISIBLE, row3.findViewById(R.id.on_highlight).getVisibility());
		assertEquals(View.INVISIBLE, row3.findViewById(R.id.off_highlight).getVisibility());
		assertTrue(StateMgr.getInstance(driver.app).getOutState3());
	}

	@Test
	public void switchingSystemsLoadsTheOtherOne()
	{
		driver.start();
		driver.dialog().dismiss();
		int first = driver.addSystem("Home", AppDriver.newPairCode());
		confirmedCommand(R.id.btnAwayArm);
		int second = driver.addSystem("Office", AppDriver.newPairCode());
		// The added system becomes current and shows disarmed; with two systems the system
		// selector shows and the logo is hidden.
		assertEquals(second, StateMgr.getInstance(driver.app).getHwId());
		assertEquals("status_disarm", statusIcon());
		Spinner systems = (Spinner) driver.main.get().findViewById(R.id.panel_Selector);
		assertEquals(View.VISIBLE, systems.getVisibility());
		assertEquals(View.INVISIBLE, driver.main.get().findViewById(R.id.logo).getVisibility());

		// Position 0 is "Home", which was away-armed before the switch, so its state has to be
		// loaded again.
		systems.setSelection(0);
		driver.layout();
		driver.waitFor("the first system's state", () -> !MainActivity.mCurrentStateExpired);
		assertEquals(first, StateMgr.getInstance(driver.app).getHwId());
		assertEquals("status_away_arm", statusIcon());
	}

	/**
	 * Builds the intent with the system's hex hwId as "hwid" and the state string as "tlv", and
	 * runs the service's create and startCommand directly.
	 */
	private void push(int hwId, String tlv)
	{
		Intent push = new Intent(driver.app, MyPushService.class)
				.putExtra("hwid", Integer.toHexString(hwId)).putExtra("tlv", tlv);
		Robolectric.buildService(MyPushService.class, push).create().startCommand(0, 1);
	}

	@Test
	public void pushMessageShowsTheStateAndIsStoredForItsSystem()
	{
		driver.start();
		driver.dialog().dismiss();
		int hwId = driver.addSystem("Home", AppDriver.newPairCode());
		// The asserts below give what this string must show: away armed, the bell on partition 1,
		// the lock on partition 2 and output 1 on.
		String tlv = "3300" + "1000" + "0000" + "1000000000000000";
		MainActivity.mCurrentStateExpired = true;
		push(hwId, tlv);
		driver.waitFor("the pushed state", () -> !MainActivity.mCurrentStateExpired);
		assertEquals("status_away_arm", statusIcon());
		assertEquals("bell2", driver.drawableOf(R.id.armStatus1));
		assertEquals("icon_lock_transparent", driver.drawableOf(R.id.armStatus2));
		assertTrue(StateMgr.getInstance(driver.app).getOutState1());

		// With the main screen paused the engine stops listening, yet the push is still stored as
		// the raw string under the system's name.
		driver.pauseMain();
		String later = "1100" + "0000" + "0000" + "0000000000000001";
		push(hwId, later);
		assertEquals(later, DataBase.getInstance(driver.app).getStateTlvN("Home"));
	}

	@Test
	public void storedSystemsWithoutAUsableOneGiveTheConfigurationDialog()
	{
		// A stored row with a null hwId makes the start show the configuration-problem dialog
		// instead of the first-run one.
		DataBase db = DataBase.getInstance(driver.app);
		db.addDev("Broken", null, 7, "o1", "o2", "o3", "o4", "o5", "o6", "o7", "o8",
				"o9", "o10", "o11", "o12", "o13", "o14", "o15", "o16");
		driver.start();
		driver.okOpensSettings(R.string.configuration_problem_title);
	}

	@Test
	public void aCommandWithNoSystemShowsTheConfigurationDialog()
	{
		driver.start();
		driver.dialog().dismiss();
		// With no system stored, the arm button gives no overlay and shows the
		// configuration-problem dialog instead.
		driver.click(R.id.btnAwayArm);
		assertEquals(View.GONE, driver.main.get().findViewById(R.id.confirm_simple_dialog).getVisibility());
		assertEquals(driver.app.getString(R.string.configuration_problem_title), AppDriver.title(driver.dialog()));
	}
}
