/*
 * Reports "1.0" as the FileConnection version property value.
 */
package com.galrara.midp.runtime.properties;

import com.galrara.midp.runtime.PropertyHandler;

public final class Property_microedition_io_file_FileConnection_version implements PropertyHandler
{
    public String getProperty()
    {
        return "1.0";
    }
}
