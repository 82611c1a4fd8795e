/*
 * Sixteen output constants; OUT_1 through OUT_16 take ordinals 0 to 15.
 */
package pl.pelmebex.PrimaGO2;

enum OUTS_ENUM
	{
		OUT_1,
		OUT_2,
		OUT_3,
		OUT_4,
		OUT_5,
		OUT_6,
		OUT_7,
		OUT_8,
		OUT_9,
		OUT_10,
		OUT_11,
		OUT_12,
		OUT_13,
		OUT_14,
		OUT_15,
		OUT_16
	}
