/*
 * Covers the request and response builders, URL parsing and Cache-Control reading. The response
 * helper fills the four fields a ResponseBuilder needs, and assertThrows runs an action that must
 * throw a given exception type. Requests are built from a URL, headers and a method with an
 * optional body. Responses come either from fields or from copying an existing response and
 * replacing parts.
 */
package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Building requests and responses. */
public class HttpMessageTest {
    /**
     * Empty body used only as a marker and compared by identity.
     */
    private static final RequestBody BODY = new RequestBody() {
    };

    static Response response(Request request, int code, ResponseBody body) {
        ResponseBuilder builder = new ResponseBuilder();
        builder.request = request;
        builder.protocol = Protocol.HTTP_1_1;
        builder.code = code;
        builder.body = body;
        return builder.build();
    }

    private static void assertThrows(Class<? extends Exception> type, Runnable action) {
        try {
            action.run();
            // fail throws AssertionError, which is not an Exception, so a missing throw escapes
            // the catch and fails the test.
            fail("expected " + type.getSimpleName());
        } catch (Exception e) {
            assertTrue(e.toString(), type.isInstance(e));
        }
    }

    @Test
    public void requestBuilderParsesUrlSetsHeadersAndMethodAndReadsCacheControl() {
        RequestBuilder builder = new RequestBuilder().url("HTTPS://Example.COM:8443/a?b=1");
        // header replaces any value whose name matches ignoring case, so only the second line
        // remains: no-cache and max-age=60 are read despite the spaces, and no-store is gone.
        builder.header("Cache-Control", "no-store").header("cache-control", " no-cache, max-age=60 ");
        Request request = builder.method("POST", BODY).build();

        assertEquals("https", request.url.scheme);
        assertEquals("example.com", request.url.host);
        assertEquals(8443, request.url.port);
        assertEquals("POST", request.method);
        assertSame(BODY, request.body);
        assertEquals(1, request.headers.size());
        CacheControl cacheControl = request.cacheControl();
        assertTrue(cacheControl.noCache);
        assertFalse(cacheControl.noStore);
        assertEquals(60, cacheControl.maxAgeSeconds);
        // cacheControl parses once and then returns the same object.
        assertSame(cacheControl, request.cacheControl());
        // With no port in the URL, http defaults to 80.
        assertEquals(80, new RequestBuilder().url("http://h/").build().url.port);
    }

    @Test
    public void requestBuilderRejectsBadUrlsHeadersAndMethodBodies() {
        // Rejected: an unsupported scheme, no scheme at all, an empty host, port 0 and a space in
        // the host.
        for (String url : new String[]{"ftp://h/", "/relative", "http:///nohost", "http://h:0/", "http://a b/"}) {
            assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().url(url));
        }
        assertThrows(IllegalStateException.class, () -> new RequestBuilder().build());
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().header("Bad Name", "v"));
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().header("n", "line\nbreak"));
        // GET and HEAD may not carry a body, PUT must have one and the method name may not be
        // empty; DELETE takes either, and method may be called again.
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().method("GET", BODY));
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().method("HEAD", BODY));
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().method("PUT", null));
        assertThrows(IllegalArgumentException.class, () -> new RequestBuilder().method("", null));
        new RequestBuilder().method("DELETE", null).method("DELETE", BODY).method("GET", null);
    }

    @Test
    public void relativeUrlsResolveAgainstTheirBase() {
        HttpUrlBuilder base = new HttpUrlBuilder();
        assertEquals(ParseResult.SUCCESS, base.parse(null, "https://h.example/a/b"));
        HttpUrlBuilder relative = new HttpUrlBuilder();
        // The base's last segment b is dropped, leaving /a/, and .. climbs to /, so ../c?d becomes
        // /c?d.
        assertEquals(ParseResult.SUCCESS, relative.parse(base.build(), "../c?d"));
        assertEquals("https://h.example/c?d", relative.build().toString());
        assertEquals(ParseResult.MISSING_SCHEME, new HttpUrlBuilder().parse(null, "h/x"));
        assertEquals(ParseResult.UNSUPPORTED_SCHEME, new HttpUrlBuilder().parse(null, "ws://h/"));
        // 70000 is above the 65535 port limit.
        assertEquals(ParseResult.INVALID_PORT, new HttpUrlBuilder().parse(null, "http://h:70000/"));
    }

    @Test
    public void cacheControlReadsQuotedParametersAndPragma() {
        HeadersBuilder headers = new HeadersBuilder();
        // namesAndValues alternates a name, then its value.
        headers.namesAndValues.add("Cache-Control");
        // The comma inside the quotes stays in private's value; max-stale without a value becomes
        // Integer.MAX_VALUE; the unparseable s-maxage stays -1; a semicolon separates directives
        // as a comma does.
        headers.namesAndValues.add("private=\"x, y\", max-stale, s-maxage=abc; min-fresh=5");
        headers.namesAndValues.add("Pragma");
        headers.namesAndValues.add("no-cache");
        CacheControl cc = CacheControl.parse(new Headers(headers));
        assertTrue(cc.isPrivate);
        assertTrue(cc.noCache);
        assertEquals(Integer.MAX_VALUE, cc.maxStaleSeconds);
        assertEquals(-1, cc.sMaxAgeSeconds);
        assertEquals(5, cc.minFreshSeconds);
        assertEquals(-1, cc.maxAgeSeconds);
    }

    @Test
    public void responseBuilderBuildsAndResponseCloseClosesTheBody() {
        Request request = new RequestBuilder().url("http://h/").build();
        MediaType type = new MediaType("text/plain");
        FixedResponseBody fixed = new FixedResponseBody(12, type);
        assertEquals(12, fixed.contentLength());
        assertSame(type, fixed.contentType());
        boolean[] closed = {false};
        ResponseBody body = new ResponseBody() {
            @Override public long contentLength() {
                return -1;
            }

            @Override public MediaType contentType() {
                return null;
            }

            @Override public void close() {
                closed[0] = true;
            }
        };
        // Copying a built response keeps its request, code and body, so only the headers and cache
        // response change below.
        ResponseBuilder builder = new ResponseBuilder(response(request, 200, body));
        HeadersBuilder headers = new HeadersBuilder();
        headers.namesAndValues.add("Cache-Control");
        headers.namesAndValues.add("max-age=7");
        Response response = builder.setHeaders(new Headers(headers)).setCacheResponse(response(request, 304, null)).build();

        assertSame(request, response.request);
        assertEquals(200, response.code);
        assertEquals(304, response.cacheResponse.code);
        assertEquals(7, response.cacheControl().maxAgeSeconds);
        // Closing the response closes its body, which sets the flag.
        response.close();
        assertTrue(closed[0]);
    }

    @Test
    public void responseBuilderChecksRequiredFieldsAndCacheResponse() {
        Request request = new RequestBuilder().url("http://h/").build();
        assertThrows(IllegalStateException.class, () -> new ResponseBuilder().build());
        ResponseBuilder noProtocol = new ResponseBuilder();
        noProtocol.request = request;
        noProtocol.code = 200;
        // Protocol is required even when request and code are set.
        assertThrows(IllegalStateException.class, noProtocol::build);
        ResponseBuilder noCode = new ResponseBuilder(response(request, 200, null));
        // A code of -1 counts as missing.
        noCode.code = -1;
        assertThrows(IllegalStateException.class, noCode::build);

        Response withBody = response(request, 200, new FixedResponseBody(0, null));
        // Any body, even an empty FixedResponseBody, keeps a response from being a cache response,
        // as does a priorResponse.
        assertThrows(IllegalArgumentException.class, () -> new ResponseBuilder().setCacheResponse(withBody));
        ResponseBuilder nested = new ResponseBuilder(response(request, 200, null));
        nested.priorResponse = response(request, 301, null);
        assertThrows(IllegalArgumentException.class, () -> new ResponseBuilder().setCacheResponse(nested.build()));
        // null is accepted and leaves the cache response unset.
        assertNull(new ResponseBuilder().setCacheResponse(null).cacheResponse);
    }
}
