/*
 * Stand-in for the JSR-135 (Mobile Media API) interface of the same name, which no registry
 * serves: only the members the media plugin manager calls.
 */
package javax.microedition.media.protocol;

/**
 * One stream of media data of a DataSource.
 */
public interface SourceStream {

    /** The type of the stream's content, or null when it is not known. */
    ContentDescriptor getContentDescriptor();
}
