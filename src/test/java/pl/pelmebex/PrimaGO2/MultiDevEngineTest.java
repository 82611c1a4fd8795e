package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** MultiDevEngine driven as MainActivity drives it, with the panel stand-in answering. */
@RunWith(RobolectricTestRunner.class)
public class MultiDevEngineTest
{
	@Rule
	public AppDriver driver = new AppDriver();

	/** Counts the engine's events. */
	static class Events implements MultiDevEngineListener
	{
		/**
		 * Volatile, so counts set in the engine's callbacks are seen by the conditions that
		 * waitFor polls.
		 */
		volatile int states, firstRuns, badConfigs, timeouts, partNames;
		volatile boolean paired;
		volatile String devName;

		public void mdeVersionEvent() { }
		public void mdePartNameEvent() { partNames++; }
		public void mdeOutNameEvent() { }
		public void mdeStateEvent() { states++; }
		public void mdeFirstRunEvent() { firstRuns++; }
		public void mdePairingSuccessful() { paired = true; }
		public void mdeBadConfigEvent() { badConfigs++; }
		public void mdeTimeoutEvent() { timeouts++; }
		public void mdeUpdateDevNameEvent(String name) { devName = name; }
	}

	@Test
	public void pairArmAndRefreshThroughThePanel()
	{
		MultiDevEngine engine = MultiDevEngine.getInstance(driver.app);
		final StateMgr sm = StateMgr.getInstance(driver.app);
		final Events events = new Events();
		engine.registerEventListener(events);
		engine.onResume();
		// With nothing stored, resuming gives one first-run event.
		assertEquals(1, events.firstRuns);

		String code = AppDriver.newPairCode();
		// Arguments are the system name, the pair code and the user code.
		engine.pair("Cottage", code, "1234");
		driver.waitFor("pairing", () -> events.paired && events.states == 1);
		// The pair code read as a decimal number is the panel's hwId; DataBase keys it by its hex
		// string.
		int hwId = Integer.parseInt(code);
		assertEquals("Cottage", events.devName);
		assertEquals("Cottage", DataBase.getInstance(driver.app).getDevNameByHwId(Integer.toHexString(hwId)));
		assertEquals(hwId, sm.getHwId());
		// The paired panel reports two active partitions.
		assertEquals(2, sm.getNumberOfActivePartitions());

		// Partitions go to the engine as the PARTITIONS ordinal; PARTITION_ALL arms both.
		engine.awayArm(PARTITIONS.PARTITION_ALL.ordinal());
		driver.waitFor("armed", () -> events.states == 2);
		assertEquals(SA_TYPE.SA_AWAY_ARM, sm.getState(PARTITIONS.PARTITION_ALL));

		engine.refresh();
		// States are counted from pairing on: 1 after pairing, 2 after arming, 3 after the
		// refresh.
		driver.waitFor("refreshed", () -> events.states == 3);
		assertEquals(SA_TYPE.SA_AWAY_ARM, sm.getState(PARTITIONS.PARTITION_1));
		// DataBase keeps the partition state as an SA_TYPE ordinal, turned back into the enum
		// here.
		assertEquals(SA_TYPE.SA_AWAY_ARM, SA_TYPE.values()[DataBase.getInstance(driver.app).getPartState2(Integer.toHexString(hwId))]);
		engine.onPause();
	}

	@Test
	public void aStoredHwIdIsRestoredOrMovedIntoANewRow()
	{
		DataBase db = DataBase.getInstance(driver.app);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(driver.app);
		// Single-system keys are written before the engine is created, so its first resume finds
		// them.
		prefs.edit().putInt(MultiDevEngine.HWID, 0x1234).putString(MultiDevEngine.OUT_1_NAME, "Porch light")
				.putBoolean(MultiDevEngine.PUSH_MASK_FAULT, true).apply();
		MultiDevEngine engine = MultiDevEngine.getInstance(driver.app);
		Events events = new Events();
		engine.registerEventListener(events);
		engine.onResume();
		engine.onPause();
		// The first resume stores the prefs' system as a row named DEFAULT_DEV_NAME with hwId
		// "1234"; output 1 takes the stored name and output 5 the default string.
		assertEquals(MultiDevEngine.DEFAULT_DEV_NAME, engine.getCurrentDevName());
		assertEquals("1234", db.getHwIdN(MultiDevEngine.DEFAULT_DEV_NAME));
		assertEquals("Porch light", db.getOutName1("1234"));
		assertEquals(driver.app.getString(R.string.out_5_name), db.getOutName5("1234"));
		// The alarm bit is expected with the fault bit though only the fault key was set.
		assertEquals(MultiDevEngine.PUSH_MASK_ALARM_MASK | MultiDevEngine.PUSH_MASK_FAULT_MASK, StateMgr.getInstance(driver.app).getPushMask());
		// The moved keys leave the preferences; HWID stays and APP_KEY is added.
		assertFalse(prefs.contains(MultiDevEngine.OUT_1_NAME));
		assertFalse(prefs.contains(MultiDevEngine.PUSH_MASK_FAULT));
		assertEquals(0x1234, prefs.getInt(MultiDevEngine.HWID, 0));
		assertTrue(prefs.contains(MultiDevEngine.APP_KEY));

		// A second row plus HWID pointed at it: the next resume loads that row as current, with no
		// new row.
		db.addDev("Office", "abcd", 1, "o1", "o2", "o3", "o4", "o5", "o6", "o7", "o8",
				"o9", "o10", "o11", "o12", "o13", "o14", "o15", "o16");
		prefs.edit().putInt(MultiDevEngine.HWID, 0xabcd).apply();
		engine.onResume();
		engine.onPause();
		assertEquals("Office", engine.getCurrentDevName());
		assertEquals(0xabcd, StateMgr.getInstance(driver.app).getHwId());
		// Neither resume gave a first-run or bad-config event.
		assertEquals(0, events.firstRuns + events.badConfigs);
	}
}
