/*
 * Tests how SystemState turns four partition states and alarm flags into spinner entries,
 * position-to-partition mapping and combined states. Each test builds its state through
 * withStates, which sets default names, calls init and then assigns one SA_TYPE per partition.
 * Partitions in SA_ERROR count as inactive: they leave the names list, and "All" heads the list
 * only when two or more remain.
 */
package pl.pelmebex.PrimaGO2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The partition rules behind the partition spinner, the status icon and the top-bar icons. */
@RunWith(RobolectricTestRunner.class)
public class SystemStateTest
{
	private static SystemState withStates(SA_TYPE s1, SA_TYPE s2, SA_TYPE s3, SA_TYPE s4)
	{
		SystemState s = new SystemState();
		s.setDefaultPartNames("All", "P1", "P2", "P3", "P4");
		s.init();
		s.setState1(s1);
		s.setState2(s2);
		s.setState3(s3);
		s.setState4(s4);
		return s;
	}

	@Test
	public void spinnerPositionsMapToTheActivePartitionsAfterAll()
	{
		// Partitions 1 and 3 are in error, so only P2 and P4 stay active, giving All, P2, Garage.
		SystemState s = withStates(SA_TYPE.SA_ERROR, SA_TYPE.SA_DISARM, SA_TYPE.SA_ERROR, SA_TYPE.SA_AWAY_ARM);
		s.setPartName4("Garage");
		assertEquals(Arrays.asList("All", "P2", "Garage"), s.getActivePartNamesList());
		assertEquals(PARTITIONS.PARTITION_ALL, s.calcCurrentPartition(0));
		assertEquals(PARTITIONS.PARTITION_2, s.calcCurrentPartition(1));
		assertEquals(PARTITIONS.PARTITION_4, s.calcCurrentPartition(2));
		// Position 3 lies past the three entries, and the expected result falls back to
		// PARTITION_1.
		assertEquals(PARTITIONS.PARTITION_1, s.calcCurrentPartition(3));
	}

	@Test
	public void oneActivePartitionHasNoAllEntry()
	{
		SystemState s = withStates(SA_TYPE.SA_ERROR, SA_TYPE.SA_ERROR, SA_TYPE.SA_STAY_ARM, SA_TYPE.SA_ERROR);
		assertEquals(Arrays.asList("P3"), s.getActivePartNamesList());
		assertEquals(PARTITIONS.PARTITION_3, s.calcCurrentPartition(0));
		assertEquals(SA_TYPE.SA_STAY_ARM, s.calcPartitionState(0));
		s.alarm3 = true;
		assertEquals(SA_TYPE.SA_ALARM, s.calcPartitionState(0));
	}

	@Test
	public void partitionStatesCombineAndAlarmsOverrideTheOwnPartition()
	{
		SystemState s = withStates(SA_TYPE.SA_AWAY_ARM, SA_TYPE.SA_DISARM, SA_TYPE.SA_ERROR, SA_TYPE.SA_ERROR);
		// Here position 0 is All, 1 is P1 and 2 is P2; away plus disarm combines to SA_DIFF.
		assertEquals(SA_TYPE.SA_DIFF, s.calcPartitionState(0));
		s.alarm2 = true;
		assertEquals(SA_TYPE.SA_AWAY_ARM, s.calcPartitionState(1));
		assertEquals(SA_TYPE.SA_ALARM, s.calcPartitionState(2));
		s.setState2(SA_TYPE.SA_AWAY_ARM);
		// Both active partitions are away now, so position 0 gives SA_AWAY_ARM although alarm2
		// stays set, because the alarm overrides only its own partition's position.
		assertEquals(SA_TYPE.SA_AWAY_ARM, s.calcPartitionState(0));

		s = withStates(SA_TYPE.SA_ERROR, SA_TYPE.SA_STAY_ARM, SA_TYPE.SA_STAY_ARM, SA_TYPE.SA_ERROR);
		assertEquals(SA_TYPE.SA_STAY_ARM, s.calcPartitionState(0));
		// setStateInt takes the ordinal of an SA_TYPE, not the enum itself.
		s.setStateInt(PARTITIONS.PARTITION_2, SA_TYPE.SA_STAY_ARM.ordinal());
		assertEquals(SA_TYPE.SA_STAY_ARM, s.getState(PARTITIONS.PARTITION_ALL));
	}
}
