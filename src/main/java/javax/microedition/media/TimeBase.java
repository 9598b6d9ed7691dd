/* A clock that players run by, in microseconds. */
package javax.microedition.media;

public interface TimeBase
{
    long getTime();
}
