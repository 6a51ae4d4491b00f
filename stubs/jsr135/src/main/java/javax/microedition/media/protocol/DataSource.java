/*
 * Stand-in for the JSR-135 (Mobile Media API) class of the same name, which no registry serves:
 * only the members the media plugin manager calls.
 */
package javax.microedition.media.protocol;

import java.io.IOException;

/**
 * A source of media data, reached through a locator: it is connected, gives its streams, and is
 * disconnected.
 */
public abstract class DataSource {

    private final String locator;

    public DataSource(String locator) {
        this.locator = locator;
    }

    /** Where the data comes from, e.g. "http://host/song.mp3". */
    public String getLocator() {
        return locator;
    }

    public abstract String getContentType();

    public abstract void connect() throws IOException;

    public abstract void disconnect();

    public abstract SourceStream[] getStreams();
}
