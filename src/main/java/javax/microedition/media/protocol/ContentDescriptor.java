/*
 * Holder for one content type string, set at construction; no method here changes it.
 */
package javax.microedition.media.protocol;

/**
 * <p>The ContentDescriptor describes the type of content
 *   being streamed over a DataSource.</p>
 * 
 */
public class ContentDescriptor 
{
    /** Content type. */
    private String iContentType;
    
    /**
	 * <p>Class constructor.</p>
	 * 
	 * @param aContentType content type
	 */
    public ContentDescriptor(String aContentType)
    {
        // Stored as given, with no check; null is accepted and returned by getContentType.
        iContentType = aContentType;
    }
    
    /**
     * <p>Retrieves the ContentDescriptor's content type.</p>
     * @return content type
     */
    public String getContentType() 
    {
        return iContentType;
    }
    
}
