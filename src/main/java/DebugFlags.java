/**
 * Static switches that guard debug output; all off by default.
 */
public final class DebugFlags
{
    /**
     * Enables the assertion checks.
     */
    public static boolean assertEnabled      = false;

    /**
     * Enables the trace output.
     */
    public static boolean traceEnabled      = false;

    /**
     * Prints the stack traces of caught exceptions. false by default.
     */
    public static boolean stackTraceEnabled = false;
}
