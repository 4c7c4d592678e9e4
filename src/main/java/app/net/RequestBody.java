package app.net;

/** The content a request carries. */
public abstract class RequestBody {
}
