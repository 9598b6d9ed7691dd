/*
 * Provides a time base that reads the system clock in milliseconds.
 */
package com.galrara.mmapi;

import javax.microedition.media.TimeBase;

public class SystemTimeBase implements TimeBase
{
    public long getTime()
    {
        return System.currentTimeMillis();
    }
}
