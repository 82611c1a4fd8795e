/*
 * Holds one custom permission name as a nested string constant.
 */
package pl.pelmebex.PrimaGO2;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE="pl.pelmebex.PRiMAgo2.permission.C2D_MESSAGE" ;
	}
}
