/*
 * Returns "[class method line]" built from the frame at index 3 of the current thread's stack
 * trace.
 */
package pl.pelmebex.PrimaGO2;

public class GlobalDef
{
    public static String At()
    {
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        StackTraceElement s = stackTraceElements[3];
        return "["+ s.getClassName()+" "+s.getMethodName()+" "+s.getLineNumber()+"]";
    }
}
