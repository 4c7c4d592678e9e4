package app.net;

/** The certificate pins an https address is checked against; this one holds none. */
public final class CertificatePinner {
}
