package app.net;

/** A view's transform, as a {@link ViewTransformer} gives it. */
public class Transform {
}
