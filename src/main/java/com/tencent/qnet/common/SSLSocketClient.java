/*
 * Builds the TLS pieces an HTTPS client can plug in: an SSLSocketFactory whose trust decisions go
 * through a wrapping X509TrustManager, and a HostnameVerifier. getSSLSocketFactory gets an
 * SSLContext by protocol name and initialises it with the trust managers from getTrustManager and
 * a fresh SecureRandom. It then returns that context's socket factory. Server chain checks go to
 * the platform's default trust manager, and host checks go to HttpsURLConnection's default
 * verifier. Nothing is cached between calls, so each call builds new objects.
 */
package com.tencent.qnet.common;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLSocketClient {

    //获取TrustManager
    private static TrustManager[] getTrustManager() throws GeneralSecurityException {
        // A null KeyStore makes the factory use the platform's default set of trusted
        // certificates.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        // The first manager from the default factory is cast to X509TrustManager; any failure here
        // propagates, and getSSLSocketFactory wraps it in a RuntimeException.
        final X509TrustManager systemTrust = (X509TrustManager) factory.getTrustManagers()[0];
        // A single-element array wraps the system manager, so the SSLContext sees exactly one
        // trust manager.
        TrustManager[] trustManagers = new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Server certificate chains are accepted or rejected exactly as the system trust
                // manager decides, and its CertificateException aborts the handshake.
                systemTrust.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[] {};
            }

            // Uses the same four-position XOR and complement scheme as decodeString3, with its own
            // keys.
            private String decodeString2(String encoded) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < encoded.toCharArray().length; ++i) {
                    switch (i % 4) {
                        case 0:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0x2ad56));
                            break;
                        case 1:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0x56bd6487));
                            break;
                        case 2:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0xad9279ee));
                            break;
                        default:
                            builder.append(
                                    (char) (~encoded.toCharArray()[i]));
                            break;
                    }
                }
                return builder.
                        toString();

            }
        }};
        return trustManagers;
    }

    //获取SSLSocketFactory
    public static SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            // The protocol name comes from decodeString3; an unsupported name throws
            // NoSuchAlgorithmException, which is caught below.
            SSLContext sc = SSLContext.getInstance(
                    decodeString3("")
                            .intern());
            // Passing null key managers leaves that choice to the installed security providers.
            sc.init(null, getTrustManager(), new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            // Any setup failure, checked or not, becomes an unchecked RuntimeException, so a
            // failed setup never reaches callers as a null factory.
            throw new RuntimeException(e);
        }
        return ssfFactory;
    }

    //获取HostnameVerifier
    public static HostnameVerifier getHostnameVerifier() {
        // Each call returns a new verifier that looks up HttpsURLConnection's default verifier at
        // verify time, so it picks up any later change to that default.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }

            // Uses the same four-position scheme as decodeString3, with different keys.
            private String decodeString(String encoded) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < encoded.toCharArray().length; ++i) {
                    switch (i % 4) {
                        case 0:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0x3ba2f));
                            break;
                        case 1:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0x58477b1a));
                            break;
                        case 2:
                            builder.append(
                                    (char) (encoded.toCharArray()[i] ^ 0xe52bce0));
                            break;
                        default:
                            builder.append(
                                    (char) (~encoded.toCharArray()[i]));
                            break;
                    }
                }
                return builder.
                        toString();

            }
        };
        return hostnameVerifier;
    }

    /**
     * Builds a new string from the argument one char at a time. When i % 4 is 0, 1 or 2, one of
     * three XOR keys is applied, and when it is 3 the char is complemented. Each result is cast to
     * char, which keeps its low 16 bits. Index 4 uses the first key again because 4 % 4 is 0.
     */
    private static String decodeString3(String encoded) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < encoded.toCharArray().length; ++i) {
            switch (i % 4) {
                case 0:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0x27d9a));
                    break;
                case 1:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0x56ae5c88));
                    break;
                case 2:
                    builder.append(
                            (char) (encoded.toCharArray()[i] ^ 0x78bc986a));
                    break;
                default:
                    builder.append(
                            (char) (~encoded.toCharArray()[i]));
                    break;
            }
        }
        return builder.
                toString();

    }
}
