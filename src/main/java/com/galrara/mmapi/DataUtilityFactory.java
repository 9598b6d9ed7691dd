/*
 * Chooses which DataFetchingUtility subclass serves a player's DataSource. A MIME type is taken
 * from the source or, when a locator exists but no type, guessed from the locator.
 * PlayerFactory.getDataUtilityType then maps locator and type to one of the codes below. A
 * matching non-default code constructs its class directly; the default code or any unlisted value
 * falls to built-in rules that test the locator first and otherwise the content type. When no rule
 * applies, null is returned.
 */
package com.galrara.mmapi;

import javax.microedition.media.MediaException;
import javax.microedition.media.protocol.DataSource;

/**
<p> 
<code>DataUtilityFactory</code> is a class used for creating <code>DataFetchingUtility</code>
objects. This class supplies the handler functions for different data sources.
 */

final class DataUtilityFactory
{
    /**
     * Default behavour.
     */
    public static final int DEFAULT_BEHAVOUR = 0;

    /**
     * Basic data fetching utility.
     */
    public static final int DATA_FETCHING_UTILITY = 1;

    /**
     * Generic file data utility.
     */
    public static final int GENERIC_DATA_UTILITY = 2;

    /**
     * Video generic data utility.
     */
    public static final int VIDEO_GENERIC_DATA_UTILITY = 3;

    /**
     * DataFetchingUtility for streaming .au files.
     */
    public static final int AUSTREAMING_DATA_UTILITY = 4;

    /**
     * Tone to MIDI utility for the tone device locator.
     */
    public static final int TONETOMIDI_SETSEQUENCE_UTILITY = 5;

    /**
     * Tone to MIDI utility for tone content.
     */
    public static final int TONETOMIDI_CREATEPLAYER_UTILITY = 6;

    /**
     * DataFetchingUtility plays tone manually if plugin not available.
     */
    public static final int TONE_CREATEPLAYER_UTILITY = 7;


    /**
     * Private constructor.
     */
    private DataUtilityFactory()
    {
        // default does nothing.
    }

    /**
     * Returns proper DataFetchingUtility for the DataSource given as
     * a parameter.
     *
     * @param aPlayer PlayerImpl object requesting its own unique
     * DataFetchingUtility object.
     * @param aDataSource DataSource object assigned to the PlayerImpl
     * object.
     * @return DataFetchingUtility object for the given DataSource object.
     */
    static DataFetchingUtility getDataFetchingUtility(
        PlayerImpl aPlayer, DataSource aDataSource) throws MediaException
    {
        // Stays null when the locator is null and the content type is null or not audio, video or
        // application.
        DataFetchingUtility result = null;

        // check locator
        String locator = aDataSource.getLocator();

        // specify utility using content type or
        // guess the proper utility based on player locator if type is unknown
        String mimeType = null;

        // use content type, or guess it from the locator if unknown
        if (locator != null)
        {
            // With a locator present, a reported content type wins over one guessed from the
            // locator.
            mimeType = aDataSource.getContentType();

            if (mimeType == null)
            {
                mimeType = PlayerFactory.getMIMEType(locator);
            }
        }
        else
        {
            // try to get the mime type from data source
            if (aDataSource.getContentType() != null)
            {
                // Without a locator, mimeType is just the content type, which may still be null.
                mimeType = aDataSource.getContentType();
            }
        }

        // Either argument may be null here.
        int dataUtilityType = PlayerFactory.getDataUtilityType(locator, mimeType);

        switch (dataUtilityType)
        {
        // Code 0 breaks out to the rule-based choice below, as does any value not matched by a
        // case.
        case DEFAULT_BEHAVOUR:
            break;

        case DATA_FETCHING_UTILITY:
            return new DataFetchingUtility(aPlayer, aDataSource);

        case GENERIC_DATA_UTILITY:
            return new GenericDataUtility(aPlayer, aDataSource);

        case VIDEO_GENERIC_DATA_UTILITY:
            return new VideoGenericDataUtility(aPlayer, aDataSource);

        case AUSTREAMING_DATA_UTILITY:
            return new AuStreamingDataUtility(aPlayer, aDataSource);

        case TONETOMIDI_SETSEQUENCE_UTILITY:
            return new ToneToMIDISetSequenceUtility(aPlayer, aDataSource);

        case TONETOMIDI_CREATEPLAYER_UTILITY:
            return new ToneToMIDICreatePlayerUtility(aPlayer, aDataSource);

        case TONE_CREATEPLAYER_UTILITY:
            return new ToneCreatePlayerUtility(aPlayer, aDataSource);

        }

        if (locator != null)
        {
            // locator is not null, start to use it
            if (locator.equals(MMAPIConstants.DEVICE_LOCATOR_PREFIX + "tone")
                    && MMAPIUtils.hasMIDIPlugin())
            {
                // Tone to MIDI, only if plugin available
                result = new ToneToMIDISetSequenceUtility(aPlayer, aDataSource);
            }
            else if (locator.startsWith(MMAPIConstants.DEVICE_LOCATOR_PREFIX)
                     || locator.startsWith(MMAPIConstants.CAPTURE_LOCATOR_PREFIX))
            {
                // utilise the default behavour
                result = new DataFetchingUtility(aPlayer, aDataSource);
            }
            else if (locator.endsWith(MMAPIConstants.TONE_FILE_EXTENSION))
            {
                // produce MIDI or tone
                result = getToneCreatePlayerUtility(aPlayer, aDataSource);
            }
            else if (locator.endsWith(MMAPIConstants.AU_FILE_EXTENSION)
                     && !locator.startsWith(MMAPIConstants.FILE_GCF_PROTOCOL))
            {
                // stream file continuously
                result = new AuStreamingDataUtility(aPlayer, aDataSource);
            }
            else if (mimeType != null && videoMimeType(mimeType))
            {
                // The choice between the two video utilities depends only on
                // MMAPIUtils.downloadInRealize; false gives the generic one.
                if (!MMAPIUtils.downloadInRealize())
                {
                    result = new GenericDataUtility(aPlayer, aDataSource);
                }
                else
                {
                    result = new VideoGenericDataUtility(aPlayer, aDataSource);
                }
            }
            else
            {
                result = new GenericDataUtility(aPlayer, aDataSource);
            }
        }
        else if (aDataSource.getContentType() != null)
        {
            // In this branch mimeType equals the non-null content type, so the string calls below
            // cannot hit null.
            if (mimeType.equals("audio/x-tone-seq"))
            {
                // get tone or MIDI handling
                result = getToneCreatePlayerUtility(aPlayer, aDataSource);
            }
            else if (mimeType.startsWith(MMAPIConstants.AUDIO))
            {
                // "audio/basic" matches the "basic" suffix and streams; a type such as
                // "audio/x-wav" goes generic.
                if (mimeType.endsWith(MMAPIConstants.MIME_EXTENSION_BASIC))
                {
                    // use streaming for basic audio
                    result = new AuStreamingDataUtility(aPlayer, aDataSource);
                }
                else
                {
                    result = new GenericDataUtility(aPlayer, aDataSource);
                }

            }
            else if (videoMimeType(mimeType))
            {
                if (!MMAPIUtils.downloadInRealize())
                {
                    result = new GenericDataUtility(aPlayer, aDataSource);
                }
                else
                {
                    result = new VideoGenericDataUtility(aPlayer, aDataSource);
                }
            }
        }
        // With no locator, a content type such as "text/plain" matches no branch and null is
        // returned.
        return (result);
    }

    /**
     * Returns true if media type is video.
     *
     * @param aMimeType mime type.
     * @return <code>boolean</code> indicating if media type is video.
     */
    private static boolean videoMimeType(String aMimeType)
    {

        // Any "application" type also counts as video, e.g. "application/octet-stream" returns
        // true. The argument must not be null.
        if (!(aMimeType.startsWith(MMAPIConstants.VIDEO)
                || aMimeType.startsWith(MMAPIConstants.APPLICATION)))
        {
            return (false);
        }
        return (true);
    }

    /**
     * Return proper CreatePlayer utility according to MIDI plugin existence.
     * @param aPlayer player.
     * @param aDataSource data source.
     * @return CreatePlayer utility.
     */
    private static DataFetchingUtility getToneCreatePlayerUtility(
        PlayerImpl aPlayer, DataSource aDataSource)
    {
        // Tone content becomes MIDI only when MMAPIUtils.hasMIDIPlugin reports a plugin; otherwise
        // ToneCreatePlayerUtility handles it.
        if (MMAPIUtils.hasMIDIPlugin())
        {
            return new ToneToMIDICreatePlayerUtility(aPlayer, aDataSource);
        }
        else
        {
            return new ToneCreatePlayerUtility(aPlayer, aDataSource);
        }
    }
}
