/*
 * Turns the negative error codes that native peers return into Java exceptions. A value of zero or
 * more is a result and is returned unchanged; -4 (no memory) always becomes OutOfMemoryError.
 */
package com.galrara.util;

import java.io.IOException;

/**
 * Each constant names a native error code; errorMessage turns these values into text, and codes
 * not listed here still get a message.
 */
public final class NativeError
    {
    public static final int KErrNone = 0;
    public static final int KErrNotFound = -1;
    public static final int KErrGeneral = -2;
    public static final int KErrNoMemory = -4;
    public static final int KErrNotSupported = -5;
    public static final int KErrArgument = -6;
    public static final int KErrAlreadyExists = -11;
    public static final int KErrPathNotFound = -12;
    public static final int KErrInUse = -14;
    public static final int KErrNotReady = -18;
    public static final int KErrAccessDenied = -21;
    public static final int KErrEof = -25;
    public static final int KErrDiskFull = -26;
    public static final int KErrBadName = -28;
    public static final int KErrTimedOut = -33;
    public static final int KErrCouldNotConnect = -34;

    private NativeError()
        {
        }

    public static int check(int aError)
        {
        // Memory is checked first, so -4 becomes OutOfMemoryError rather than a RuntimeException;
        // any other negative code throws, e.g. check(-1) throws "Symbian OS error -1: not found",
        // while check(5) returns 5.
        checkOOMOnly(aError);
        if (aError < KErrNone)
            {
            throw new RuntimeException(errorMessage(aError));
            }
        return aError;
        }

    public static int checkIO(int aError) throws IOException
        {
        // As in check, -4 becomes OutOfMemoryError first; other negative codes become IOException,
        // so callers that declare IOException can pass the failure on.
        checkOOMOnly(aError);
        if (aError < KErrNone)
            {
            throw new IOException(errorMessage(aError));
            }
        return aError;
        }

    public static int checkOOM(int aError)
        {
        // Only -4 throws here; any other negative code is returned to the caller to handle.
        return checkOOMOnly(aError);
        }

    public static Object checkOOM(Object aObject)
        {
        // A null object from a native allocation is taken as out of memory.
        if (aObject == null)
            {
            throw new OutOfMemoryError();
            }
        return aObject;
        }

    public static int checkOOMOnly(int aError)
        {
        if (aError == KErrNoMemory)
            {
            throw new OutOfMemoryError();
            }
        return aError;
        }

    /**
     * Throws only for the codes that have a Java exception of their own; any other code returns.
     */
    public static void checkExplicitOnly(int aError)
        {
        checkOOMOnly(aError);
        // Only -4 and -6 throw; e.g. -1 or -21 return silently, and the caller must look at them
        // itself.
        if (aError == KErrArgument)
            {
            throw new IllegalArgumentException(errorMessage(aError));
            }
        }

    public static long check(long aError)
        {
        // A non-negative long is returned whole, so a large result is not cut to int; a negative
        // one is narrowed to int and goes through check(int), so e.g. -4L becomes
        // OutOfMemoryError.
        return aError < KErrNone ? check((int) aError) : aError;
        }

    public static String errorMessage(int aError)
        {
        String name;
        // A code not in this list takes the default name, e.g. -3 gives "Symbian OS error -3:
        // error"; the number is in the message either way.
        switch (aError)
            {
            case KErrNotFound: name = "not found"; break;
            case KErrGeneral: name = "general error"; break;
            case KErrNoMemory: name = "no memory"; break;
            case KErrNotSupported: name = "not supported"; break;
            case KErrArgument: name = "bad argument"; break;
            case KErrAlreadyExists: name = "already exists"; break;
            case KErrPathNotFound: name = "path not found"; break;
            case KErrInUse: name = "in use"; break;
            case KErrNotReady: name = "not ready"; break;
            case KErrAccessDenied: name = "access denied"; break;
            case KErrEof: name = "end of file"; break;
            case KErrDiskFull: name = "disk full"; break;
            case KErrBadName: name = "bad name"; break;
            case KErrTimedOut: name = "timed out"; break;
            case KErrCouldNotConnect: name = "could not connect"; break;
            default: name = "error"; break;
            }
        return "Symbian OS error " + aError + ": " + name;
        }
    }
