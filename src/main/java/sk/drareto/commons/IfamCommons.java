/*
 * Holds one process-wide logging tag in a static field, null until setLoggingTag is called.
 */
package sk.drareto.commons;

public final class IfamCommons
{
    protected static String loggingTag = null;

    public static String getLoggingTag()
    {
        return loggingTag;
    }

    public static void setLoggingTag(String tag)
    {
        loggingTag = tag;
    }
}
