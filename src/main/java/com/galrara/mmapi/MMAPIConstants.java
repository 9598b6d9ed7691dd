/*
 * Holds string, character and integer constants shared across the MMAPI classes. They cover
 * locator prefixes, MIME parts and file extensions matched with startsWith and endsWith, default
 * streaming buffer settings, the JSR-135 volume range, and codes passed when creating MIDI or tone
 * players.
 */
package com.galrara.mmapi;

/**
<p>
MMAPIConstants is used for sharing the common values within different classes of
the MMAPI implementation.
 */

public final class MMAPIConstants
{

    // control type string is null
    public static final String NULL_CONTROL_TYPE = "control type is null";
    // null locator
    public static final String NULL_LOCATOR = "null locator";

    /** Prefix for locators defining capture devices. */
    public static final String CAPTURE_LOCATOR_PREFIX = "capture://";

    /** Prefix for locators defining device players. */
    public static final String DEVICE_LOCATOR_PREFIX  = "device://";

    /** Prefix for http protocol. */
    static final String HTTP_PROTOCOL  = "http://";

    /** Prefix for gcf-file. */
    public static final String FILE_GCF_PROTOCOL = "file:///";

    /** Unsupported mime type */
    static final String UNSUPPORTED_MIME_TYPE_MESSAGE = "Mime type null or not supported";
    static final String UNSUPPORTED_CAPTURE_LOCATOR = "wrong capture locator";

    /**
     * Used by DataReadingThread when its system properties are missing or below 1: 4096 bytes per
     * buffer and 10 buffers.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    public static final int DEFAULT_BUFFER_NUMBER = 10;

    /**
     * These are common values for volume in JSR-135.
     */
    public static final int MAX_JAVA_VOLUME = 100;
    /**
     * Volume runs from 0 to 100; -1 lies outside that range to mark an unknown level.
     */
    public static final int MIN_JAVA_VOLUME = 0;
    public static final int UNKNOWN_VOLUME = -1;

    /**
     * Content-Type string constants.
     */
    static final String MIME_EXTENSION_BASIC = "basic";    // au and snd
    /**
     * Subtypes are matched as suffixes, so "audio/basic" ends with "basic" and both "audio/midi"
     * and "audio/x-midi" end with "midi".
     */
    static final String MIME_EXTENSION_WAV = "wav";
    static final String MIME_EXTENSION_MPEG = "mpeg";
    static final String MIME_EXTENSION_MIDI = "midi";     // mid and midi
    static final String MIME_EXTENSION_TONE = "x-tone-seq";   // jts

    /**
     * extension string constants.
     */
    static final String AU_FILE_EXTENSION      = ".au";
    static final String WAV_FILE_EXTENSION     = ".wav";
    static final String MP3_FILE_EXTENSION      = ".mp3";
    static final String MIDI_FILE_EXTENSION1   = ".mid";
    static final String MIDI_FILE_EXTENSION2   = ".midi";
    static final String RMI_FILE_EXTENSION     = ".rmi";
    static final String TONE_FILE_EXTENSION    = ".jts";

    // used as a separator in the locator of a capturer
    public static final char CAPTURE_PARAMETER_SEPARATOR = '&';
    public static final char CAPTURE_ENCODING_SEPARATOR = '?';

    /** Mime type separator. */
    static final char MIME_SEPARATOR = '/';
    static final String AUDIO  = "audio";
    static final String VIDEO  = "video";
    static final String APPLICATION  = "application";

    /** Encoding tag string. */
    public static final String ENCODING_TAG = "encoding=";

    /** Error string for unsupported/unknown protocol. */
    static final String KUnsupportedProtocol =
        "Unsupported or unknown io protocol";

    /**
     * Passed to PlayerFactory's MIDI and tone creators: GenericDataUtility uses
     * MIDI_CREATE_PLAYER, while DataFetchingUtility uses the two device-locator codes.
     */
    static final int MIDI_CREATE_PLAYER = 1;
    static final int MIDI_DEVICE_LOCATOR = 2;
    static final int TONE_CREATE_PLAYER = 3;
    static final int TONE_DEVICE_LOCATOR = 4;
}
