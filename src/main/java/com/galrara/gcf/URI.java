/*
 * A connection URI, scheme:[//host[:port]][path][;params], split into the parts that the
 * protocols ask for. toString gives the URI as it was written.
 */
package com.galrara.gcf;

/**
 * Splits the URI once, in the constructor, and keeps its host, port and path as strings, each
 * empty where that part is absent.
 */
public final class URI
{
    private final String iUri;
    private final String iHost;
    private final String iPort;
    private final String iPath;

    public URI(String aUri)
    {
        iUri = aUri;
        // The scheme ends at the first ':', and with no ':' indexOf gives -1, so parsing starts at
        // 0.
        int start = aUri.indexOf(':') + 1;
        int end = start;
        if (aUri.startsWith("//", start))
        {
            start += 2;
            end = start;
            while (end < aUri.length() && "/;?#".indexOf(aUri.charAt(end)) < 0)
                ++end;
        }
        String authority = aUri.substring(start, end);
        int colon = authority.lastIndexOf(':');
        iHost = colon < 0 ? authority : authority.substring(0, colon);
        iPort = colon < 0 ? "" : authority.substring(colon + 1);
        int pathEnd = end;
        while (pathEnd < aUri.length() && ";?#".indexOf(aUri.charAt(pathEnd)) < 0)
            ++pathEnd;
        iPath = aUri.substring(end, pathEnd);
    }

    public String getHost()
    {
        return iHost;
    }

    public String getPort()
    {
        return iPort;
    }

    public String getPath()
    {
        return iPath;
    }

    public String toString()
    {
        return iUri;
    }
}
