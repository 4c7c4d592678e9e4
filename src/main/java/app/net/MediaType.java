/*
 * Wraps a media type string without parsing or validating it; toString gives the string back
 * unchanged.
 */
package app.net;

/** A media type such as {@code text/plain; charset=utf-8}, kept as given. */
public final class MediaType {
    public final String mediaType;

    public MediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    @Override
    public String toString() {
        return mediaType;
    }
}
