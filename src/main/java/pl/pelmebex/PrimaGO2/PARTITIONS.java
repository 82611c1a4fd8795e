/*
 * Because PARTITION_INVALID is ordinal 0, PARTITION_n has ordinal n, and PARTITION_ALL has ordinal
 * 5.
 */
package pl.pelmebex.PrimaGO2;

enum PARTITIONS
	{
		PARTITION_INVALID,
		PARTITION_1,
		PARTITION_2,
		PARTITION_3,
		PARTITION_4,
		PARTITION_ALL
	}
