/* Trace output of OBEX, printed when the system property com.galrara.javax.obex.debug is set. */
package com.galrara.javax.obex;

public final class DEBUG
{
    private static final boolean ENABLED = System.getProperty("com.galrara.javax.obex.debug") != null;

    public static void println(String aText)
    {
        if (ENABLED)
            System.out.println(aText);
    }
}
