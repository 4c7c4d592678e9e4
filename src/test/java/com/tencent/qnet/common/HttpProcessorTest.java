/*
 * Tests the app's HTTP layer and its payload crypto in Robolectric. It runs HttpProcessor's post
 * and get against a local HttpServer, and checks the hostname verifier, the AES key and salt from
 * CustomEncryption, CommonEncryption's AES/ECB output and the SHA-256 request sign. The server
 * counts hits, which shows that no request reached it. The crypto tests rebuild the expected
 * output with the JDK's Cipher and MessageDigest and compare.
 */
package com.tencent.qnet.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.tencent.qnet.QnetTestSupport;
import com.tencent.qnet.encrypt.CommonEncryption;
import com.tencent.qnet.encrypt.CustomEncryption;
import com.tencent.qnet.global.QnetGlobalDefine;

import java.net.InetAddress;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpProcessorTest {

    // httpPost/httpGet run the encryption, then stop at the hidden request method (setRequestMethod("")
    // throws ProtocolException): no request leaves, httpPost answers -1, httpGet HTTP_RESP_UNDEFINED.
    @Test
    public void requestsAreEncryptedThenStopAtTheHiddenRequestMethod() throws Exception {
        // Points the app's statics at this test's application before HttpProcessor runs.
        QnetTestSupport.reset();
        // Port 0 lets the system pick a free loopback port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        AtomicInteger requests = new AtomicInteger();
        // Any hit is counted and answered 200 with no body, since a length of -1 means none.
        server.createContext("/", ex -> { requests.incrementAndGet(); ex.sendResponseHeaders(200, -1); ex.close(); });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/report";
            assertEquals(-1, HttpProcessor.httpPost(url, "{\"user\":\"u\"}"));
            HashMap<String, String> resp = HttpProcessor.httpGet(url);
            assertEquals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString(), resp.get(""));
            assertEquals(0, requests.get());
        } finally {
            server.stop(0);
        }
        // An empty URL, with the server already stopped, gives the same two answers.
        assertEquals(-1, HttpProcessor.httpPost("", "x"));
        assertEquals(QnetGlobalDefine.QNET_HTTP_RESP_TYPE.HTTP_RESP_UNDEFINED.toString(), HttpProcessor.httpGet("").get(""));
    }

    // the HTTPS hostname check outside release mode accepts no host that its session doesn't prove
    @Test
    public void hostnameVerifierRefusesASessionWithoutCertificates() {
        // Every method of this proxy session throws SSLPeerUnverifiedException, as
        // getPeerCertificates does for a peer without certificates.
        SSLSession none = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> { throw new SSLPeerUnverifiedException("no certificates"); });
        assertFalse(SSLSocketClient.getHostnameVerifier().verify("example.com", none));
    }

    @Test
    public void bodyIsSaltedAndAes128EcbEncrypted() throws Exception {
        // 16 bytes make an AES-128 key, and a second call must return the same bytes.
        byte[] key = CustomEncryption.getAESKey();
        assertEquals(16, key.length);
        assertArrayEquals("one key per process", key, CustomEncryption.getAESKey());

        String salt = CustomEncryption.getRandom20bytesSalt();
        // The length is counted in UTF-8 bytes, not chars; two calls give different salts.
        assertEquals(20, salt.getBytes(StandardCharsets.UTF_8).length);
        assertNotEquals(salt, CustomEncryption.getRandom20bytesSalt());

        String block = "0123456789abcdef";
        byte[] enc = Base64.decode(CommonEncryption.aes128EcbEncrypt(key, salt + block + block), Base64.NO_WRAP);
        // PKCS5 padding always adds at least one byte, so the 52-byte plaintext rounds up to four
        // 16-byte blocks.
        assertEquals("20 + 32 bytes padded to 64", 64, enc.length);
        // Decrypting with the JDK cipher shows the output is plain AES/ECB/PKCS5 over the whole
        // string, salt first.
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        assertEquals(salt + block + block, new String(c.doFinal(enc), StandardCharsets.UTF_8));

        // ECB: equal plaintext blocks give equal cipher blocks
        byte[] two = Base64.decode(CommonEncryption.aes128EcbEncrypt(key, block + block), Base64.NO_WRAP);
        // Compares the first two 16-byte blocks of the 32-byte plaintext.
        for (int i = 0; i < 16; i++) assertEquals(two[i], two[16 + i]);
    }

    @Test
    public void signIsTheSha256OfTimestampVersionAndBody() throws Exception {
        // The three inputs are joined with no separator before hashing.
        String sign = CustomEncryption.createEncInfoSign("1700000000000", "1.0", "body");
        assertTrue(sign.matches("[0-9a-f]{64}"));
        // SHA-256("17000000000001.0body")
        java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA-256");
        StringBuilder hex = new StringBuilder();
        for (byte b : md.digest("17000000000001.0body".getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), sign);
        // Changing one character of the body changes the sign.
        assertNotEquals(sign, CustomEncryption.createEncInfoSign("1700000000000", "1.0", "bodz"));
    }
}
