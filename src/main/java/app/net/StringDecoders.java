package app.net;

/** What a {@link CvProvider} provides. */
public interface StringDecoders {
}
