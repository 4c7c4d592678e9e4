package app.net;

/** The TLS handshake of an https connection; absent (null) on plain http. */
public final class Handshake {
}
