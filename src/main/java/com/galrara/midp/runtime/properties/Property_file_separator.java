/*
 * Reports a single backslash as the file separator property.
 */
package com.galrara.midp.runtime.properties;

import com.galrara.midp.runtime.PropertyHandler;

public final class Property_file_separator implements PropertyHandler
{
    public String getProperty()
    {
        return "\\";
    }
}
