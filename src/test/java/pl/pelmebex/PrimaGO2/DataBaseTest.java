/*
 * Checks that a system added to DataBase keeps its name, output names, push mask and stored state
 * when StateMgr loads it again, and that a second system under a taken name is refused. Each test
 * works on the singletons of the Robolectric application, and the @After method closes both so the
 * next test gets new ones.
 */
package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** DataBase and StateMgr: a system stored, its state kept and read back. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest
{
	private final Context mCtx = RuntimeEnvironment.getApplication();

	/**
	 * Closes StateMgr before DataBase, in the same order AppDriver.after uses.
	 */
	@After
	public void closeSingletons()
	{
		StateMgr.getInstance(mCtx).close();
		DataBase.getInstance(mCtx).close();
	}

	/**
	 * Push mask 7 and output names o1 to o16; the tests expect 0 for a new name and -1 for a taken
	 * one.
	 */
	private static int addSystem(DataBase db, String name, String hwId)
	{
		return db.addDev(name, hwId, 7, "o1", "o2", "o3", "o4", "o5", "o6", "o7", "o8",
				"o9", "o10", "o11", "o12", "o13", "o14", "o15", "o16");
	}

	@Test
	public void storedSystemKeepsItsStateAcrossALoad()
	{
		DataBase db = DataBase.getInstance(mCtx);
		StateMgr sm = StateMgr.getInstance(mCtx);
		assertEquals(0, addSystem(db, "Home", "1a2b"));

		// Loads the system stored under "1a2b" (0x1a2b as hex) into StateMgr before its state is
		// set.
		sm.pullAll(0x1a2b);
		// The last sixteen values are the outputs, 1 for on; outputs 1 and 16 are on, as checked
		// below.
		sm.smSetAll(0x1a2b, 3, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1);
		// init and a second pullAll make the asserts read what was stored, not what smSetAll left
		// in memory.
		sm.init();
		sm.pullAll(0x1a2b);

		assertEquals("Home", sm.smGetDevName(0x1a2b));
		assertEquals(SA_TYPE.SA_AWAY_ARM, sm.getState(PARTITIONS.PARTITION_1));
		assertEquals(SA_TYPE.SA_DISARM, sm.getState(PARTITIONS.PARTITION_2));
		// Partition 1 is away-armed and partition 2 disarmed, so the whole panel reads SA_DIFF.
		assertEquals(SA_TYPE.SA_DIFF, sm.getState(PARTITIONS.PARTITION_ALL));
		assertTrue(sm.getOutState1() && sm.getOutState16() && !sm.getOutState2());
		assertEquals("o16", sm.getOutName16());
		assertEquals(7, sm.getPushMask());
		assertEquals("o4", db.getOutName4N("Home"));
		assertEquals(Arrays.asList("o1", "o2", "o3", "o4"), db.getOutNameListN("Home"));
	}

	@Test
	public void aTakenNameIsRefused()
	{
		DataBase db = DataBase.getInstance(mCtx);
		assertEquals(0, addSystem(db, "Home", "1"));
		// The refused add leaves the first "Home" row and its hwId "1" as they were.
		assertEquals(-1, addSystem(db, "Home", "2"));
		assertEquals("1", db.getHwIdN("Home"));
	}
}
