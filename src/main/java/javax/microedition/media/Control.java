/* A control of a player or a data source. */
package javax.microedition.media;

public interface Control
{
}
