/* Records what a player captures to a stream or a locator. */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control
{
    /**
     * The recording goes either to a stream given here or to a locator given to setRecordLocation.
     */
    void setRecordStream(OutputStream aStream);

    void setRecordLocation(String aLocator) throws IOException, MediaException;

    String getContentType();

    void startRecord();

    void stopRecord();

    /**
     * Finishes the recording started and stopped by startRecord and stopRecord.
     */
    void commit() throws IOException;

    int setRecordSizeLimit(int aSize) throws MediaException;

    void reset() throws IOException;
}
