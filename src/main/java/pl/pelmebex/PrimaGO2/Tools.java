/*
 * Declares the Tools class, which has no fields or methods.
 */
package pl.pelmebex.PrimaGO2;

public class Tools {
}
