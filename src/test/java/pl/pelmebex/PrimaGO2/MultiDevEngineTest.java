package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
		volatile int states, firstRuns, badConfigs, timeouts, partNames;
		volatile boolean paired;
		volatile String devName;

		public void mdeVersionEvent() { }
		public void mdePartNameEvent() { partNames++; }
		public void mdeOutNameEvent() { }
		public void mdeStateEvent() { states++; }
		public void mdeFirstRunEvent() { firstRuns++; }
		public void mdePairingSuccessfull() { paired = true; }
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
		assertEquals(1, events.firstRuns);

		String code = AppDriver.newPairCode();
		engine.pair("Cottage", code, "1234");
		driver.waitFor("pairing", () -> events.paired && events.states == 1);
		int hwId = Integer.parseInt(code);
		assertEquals("Cottage", events.devName);
		assertEquals("Cottage", DataBase.getInstance(driver.app).getDevNameByHwId(Integer.toHexString(hwId)));
		assertEquals(hwId, sm.getHwId());
		assertEquals(2, sm.getNumberOfActivePartitions());

		engine.awayArm(PARTITIONS.PARTITION_ALL.ordinal());
		driver.waitFor("armed", () -> events.states == 2);
		assertEquals(SA_TYPE.SA_AWAY_ARM, sm.getState(PARTITIONS.PARTITION_ALL));

		engine.refresh();
		driver.waitFor("refreshed", () -> events.states == 3);
		assertEquals(SA_TYPE.SA_AWAY_ARM, sm.getState(PARTITIONS.PARTITION_1));
		assertEquals(SA_TYPE.SA_AWAY_ARM, SA_TYPE.values()[DataBase.getInstance(driver.app).getPartState2(Integer.toHexString(hwId))]);
		engine.onPause();
	}
}
