/*
 * Stand-in for the JSR-135 (Mobile Media API) class of the same name, which no registry serves:
 * only the members the media plugin manager calls.
 */
package javax.microedition.media.protocol;

/**
 * The content type of a media stream.
 */
public class ContentDescriptor {

    private final String contentType;

    public ContentDescriptor(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }
}
