/*
 * Performs one HTTP request over HttpURLConnection and keeps its outcome for later reads. A caller
 * builds an agent with a URL, a method code and a logger, and sets the body, cookies, headers,
 * proxy and timeouts through setters. It then calls execute, which sends the body and follows 301,
 * 302 and 303 responses by hand when redirects are enabled. execute also replaces the session
 * cookie with the final response's Set-Cookie pairs, and either reads the body into a byte array
 * or leaves it as an open stream. Results come from getters such as getStatus, getResponse,
 * getResponseAsString and getCurrentUrl, and an optional callback hears when the request starts,
 * completes or fails. When output processing is off, cleanup must close the handed-over stream and
 * connection.
 */
package com.cydara.mmi.util;

import android.webkit.CookieManager;

import com.cydara.cueme.config.CuemeConfigurator;
import com.cydara.mmi.log.FileUtils;
import com.cydara.mmi.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * Each execute call overwrites the status, body, end URL and cookie fields, and a redirect
 * rewrites mURL, so a second call starts from the last redirect target rather than the first URL.
 */
public class HttpAgent implements IURLHandler {

    /**
     * Counted only for manually followed redirects; the sixth 301, 302 or 303 in a row ends
     * execute with an error message instead of another hop.
     */
    public static final int MAX_REDIRECTS = 5;

    /**
     * Body used first for POST or PUT; when it is set, mBinaryStream and mPostData are not sent.
     */
    private byte mBinaryData[];

    /**
     * Streams sent back to back, in array order and each to its end, when mBinaryData is null.
     */
    private InputStream mBinaryStream[];

    /**
     * Optional listener; it is null when the agent is built with the three-argument constructor.
     */
    private IUrlCallback mCallback;

    /**
     * Caller's cookie string sent on the request; execute replaces it with the cookies of the
     * final response, or null when that response sets none.
     */
    private String mCookie;

    /**
     * Body of the final response, filled only when output processing is on.
     */
    private byte mByteResponse[];

    /**
     * Charset used to turn mPostData into bytes; null, or a name the platform does not know, means
     * the platform default.
     */
    private String mEncoding;

    /**
     * URL of the connection that gave the final status, which differs from the requested URL after
     * followed redirects.
     */
    private String mEndUrl;

    private String mPostData;

    /**
     * Method code read by execute; only POST and PUT write a request body.
     */
    private int mMethod;

    /**
     * A redirect response rewrites this to the Location target resolved as an absolute URL, or to
     * null when Location is missing.
     */
    private String mURL;

    private Logger mLogger = null;

    /**
     * Connect timeout in milliseconds, also used as the read timeout when readTimeout is not
     * positive; left at zero, HttpURLConnection waits without limit.
     */
    private int mTimeout;
    /**
     * Only a positive value is applied; -1 defers to mTimeout.
     */
    private int readTimeout = -1;

    /**
     * Stays -1 until execute reads a response code.
     */
    private int mHTTPStatus;
    //Whether to process output
    private boolean mProcessOutput = true;
    /**
     * Body stream handed to the caller when mProcessOutput is false; cleanup closes it.
     */
    private InputStream responseStream = null;
    /**
     * Content-Type of the final response; getResponseAsString takes its charset from here.
     */
    private String contentType = null;
    /**
     * Replaced on each followed redirect, so after execute it is the last hop, which
     * getResponseCode, getResponseHeaders and getContentLength query.
     */
    private HttpURLConnection connection = null;
    /**
     * -1 means execute derives the Content-Length of a stream body from the streams themselves.
     */
    private long contentLength = -1;
    /**
     * When false, a 301, 302 or 303 ends execute after recording the status and Location, without
     * the completion callback.
     */
    private boolean followRedirects = false;
    /**
     * Custom request headers, applied to the first request and to every redirect hop.
     */
    private Map headers;
    /**
     * When non-null, every connection, including redirect hops, goes through this HTTP proxy on
     * proxyPort.
     */
    private String proxyHost = null;
    private int proxyPort = 0;
    /**
     * When false, a non-2xx body is not taken from the error stream.
     */
    private boolean readErrorResponse = true;
    /**
     * Whether cookies held by the WebView CookieManager for the URL are added to the Cookie
     * header.
     */
    private boolean useWebCookies = true;

    /**
     * Builds an agent that does not follow redirects.
     */
    public HttpAgent(IUrlCallback iurlcallback, String s, int i, Logger logger) {
        this(iurlcallback, s, i, false,logger);
    }

    public HttpAgent(IUrlCallback iurlcallback, String s, int i,boolean followRedirects, Logger logger) {
        mCallback = iurlcallback;
        mMethod = i;
        mURL = s;
        mLogger = logger;
        this.followRedirects = followRedirects;
        mHTTPStatus = -1;
    }

    public HttpAgent(String s, int i, Logger logger) {
        this(null, s, i,false, logger);
    }

    /**
     * Returns null instead of throwing when the charset name is unsupported, which lets
     * getResponseAsString fall through to its next choice.
     */
    private String decodeResponse(String encodingUsedInResponse) {
        String strResponse = null;
        try {
            mLogger.debug("URL:%s, Response encoding:%s", mURL, encodingUsedInResponse);
            strResponse = new String(mByteResponse, encodingUsedInResponse);
        } catch (UnsupportedEncodingException e) {
            mLogger.error("Failed to create response String with reponse encoding, " +
                    "so using system default:: %s, %s", mURL, encodingUsedInResponse);
        }
        return strResponse;
    }

    /**
     * Joins String elements with the delimiter between them: [a, b, c] with ", " gives "a, b, c";
     * a null or empty list gives null.
     */
    public static String join(List stringsList, String delimiter) {
        StringBuffer buf = null;
        if (stringsList == null || stringsList.size() <= 0)
            return null;
        buf = new StringBuffer();

        int i = 0;
        // Stops one element short, so the last element is appended without a trailing delimiter.
        for (i = 0; i < stringsList.size() - 1; i++) {
            buf.append((String) stringsList.get(i)).append(delimiter);
        }

        buf.append((String) stringsList.get(i));

        return (buf != null) ? buf.toString() : null;
    }

    /**
     * A repeated key keeps the last value; setRequestHeaders applies these after the defaults.
     */
    public void addHeader(String key, String value) {
        if (headers == null)
            headers = new HashMap<String, String>();
        headers.put(key, value);
    }

    @Override
    public void cleanup() {
        try {
            FileUtils.closeQuitely(responseStream, mLogger);
            disconnect();
        } catch (Exception e) {
            mLogger.error(e);
        }
    }

    public void disconnect() {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * No exception leaves this method: each failure is logged and passed to the callback as text.
     * When output processing is on, the finally block disconnects and closes the streams.
     */
    @Override
    public void execute() {
        int redirectCount = 0;
        InputStream inputStream = null;
        InputStream errorStream = null;
        OutputStream postStream = null;
        byte[] postData = null;
        mLogger.debug("HttpAgent:: execute()");
        mLogger.debug("http proxy=%s : %s", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort"));
        mLogger.debug("https proxy=%s : %s", System.getProperty("https.proxyHost"), System.getProperty("https.proxyPort"));
        mLogger.debug("req.proxyHost=%s : %d", proxyHost, proxyPort);
        try {

            // Cleared first so a failed run leaves no body from an earlier run.
            mByteResponse = null;
            if (mCallback != null)
                mCallback.requestInitiated();

            mLogger.debug("HttpAgent: execute Writing Data to URL : %s", mURL);
            URL url = new URL(mURL);
            if (proxyHost != null) {
                connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }

            // With automatic following on, the loop below sees only the redirects the connection
            // did not follow itself.
            if (followRedirects)
                connection.setInstanceFollowRedirects(true);
            else
                connection.setInstanceFollowRedirects(false);
            // Pinning applies only to HTTPS connections, on the first request and on redirected
            // connections alike.
            if (PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false)) {
                if ((connection instanceof HttpsURLConnection)) {
                    SSLSocketFactory socketFactory = CuemeConfigurator.getSSLSocketFactoryWithSSLPinning(url.getHost());
                    mLogger.trace("HttpAgent : execute() : using ssl pinning trust store. "+socketFactory);
                    ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);
                }
            }
            // The read timeout prefers readTimeout: readTimeout -1 with mTimeout 15000 gives
            // 15000, and readTimeout 5000 gives 5000.
            connection.setConnectTimeout(mTimeout);
            if (readTimeout > 0) {
                mLogger.trace("HttpAgent : execute() : setting readTimeout="+readTimeout);
                connection.setReadTimeout(readTimeout);
            } else if (mTimeout > 0) {
                mLogger.trace("HttpAgent : execute() : setting connection timeout as readTimeout="+mTimeout);
                connection.setReadTimeout(mTimeout);
            }
            mLogger.debug("HTTP read timeout is : %d", connection.getReadTimeout());
            // Session cookie first, then web cookies, each ended by a semicolon: "a=1" and "b=2"
            // give "a=1; b=2;".
            StringBuffer mergedCookies = new StringBuffer();
            if (mCookie != null && mCookie.trim().length() > 0) {
                mLogger.trace("HttpAgent : execute() : merging session cookie");
                mergedCookies.append(mCookie.trim());
                if (!mCookie.trim().endsWith(";"))
                    mergedCookies.append(";");
                mergedCookies.append(" ");
            }
            if (useWebCookies) {
                CookieManager manager = CookieManager.getInstance();
                String webCookies = manager.getCookie(mURL);
                mLogger.trace("HttpAgent : execute() : merging webCookies present="+(webCookies != null));
                if (webCookies != null && webCookies.trim().length() > 0) {
                    mergedCookies.append(webCookies.trim());
                    if (!webCookies.trim().endsWith(";"))
                        mergedCookies.append(";");
                }
            }
            // Kept so redirect hops to the same host can resend the same Cookie header.
            String mCookie_ = mergedCookies.toString();
            if (mCookie_ != null && mCookie_.trim().length() > 0) {
                mLogger.debug("HttpAgent : execute() : setting header Cookie");
                connection.setRequestProperty("Cookie", mCookie_.trim());
            }
            // Called after the Cookie header, so a custom header of the same name replaces it.
            setRequestHeaders(connection);

            mLogger.debug("HttpAgent: execute :: Initializing Request.");

            // 2 = POST, 4 = PUT, 3 = DELETE, 5 = HEAD, anything else is GET
            if (mMethod == 2 || mMethod == 4) {
                mLogger.debug("HttpAgent :: Setting Post PArameters.");
                if (mMethod == 2) {
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                } else if (mMethod == 4) {
                    connection.setRequestMethod("PUT");
                    connection.setDoInput(true);
                }
                // Must precede getOutputStream, which the body branches below call.
                connection.setDoOutput(true);

                if (mBinaryData != null) {
                    // A byte body announces its exact length before the stream is opened.
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    if (!hasContentTypeHeader())
                        connection.setRequestProperty("Content-Type", "application/octet-stream");
                    mLogger.debug("HttpAgent :: Setting binary Data : %d", mBinaryData.length);
                    connection.setRequestProperty("Content-Length", Integer.toString(mBinaryData.length));
                    postStream = connection.getOutputStream();
                    mLogger.debug("Writing Binary Data...");
                    postStream.write(mBinaryData);
                    postStream.flush();
                } else if (mBinaryStream != null) {
                    long contentLen = 0;
                    connection.setRequestProperty("Accept", "application/octet-stream");
                    if (!hasContentTypeHeader())
                        connection.setRequestProperty("Content-Type", "application/octet-stream");

                    if (contentLength != -1) {
                        contentLen = contentLength;
                        mLogger.debug("Using provided content length for binary Data : %d", contentLen);
                    } else {
                        // available() counts only bytes readable without blocking, so the sum
                        // equals the body size only for streams that report all their bytes, such
                        // as in-memory streams.
                        for (int k = 0; k < mBinaryStream.length; k++) {
                            contentLen += mBinaryStream[k].available();
                        }
                    }
                    mLogger.debug("Setting binary Data : %d", contentLen);
                    connection.setRequestProperty("Content-Length", Long.toString(contentLen));
                    postStream = connection.getOutputStream();
                    mLogger.debug("Writing Stream Data...");
                    int numRead;
                    byte[] buffer = new byte[8*1024];
                    long totalBytes = 0;
                    // flush on every multiple of 128k
                    long flushSize = 128*1024;
                    try {
                        for (int k = 0; k < mBinaryStream.length; k++) {
                            while ((numRead = mBinaryStream[k].read(buffer)) >= 0) {
                                totalBytes = totalBytes + numRead;
                                postStream.write(buffer, 0, numRead);
                                // With full 8 KB reads the total reaches 131072 after 16 reads and
                                // flushes; after a short read, the total flushes again only if it
                                // lands back on a multiple.
                                if ((totalBytes % flushSize) == 0) //Flush the output stream
                                    postStream.flush();
                            }
                        }
                    } catch (Exception e) {
                        mLogger.error(e);
                        // Rethrown so the outer catch reports the failure through the callback.
                        throw e;
                    }
                    postStream.flush();
                    mLogger.debug("HttpAgent :: done writing data. totalBytes=%d", totalBytes);

                } else if (mPostData != null) {
                    // The form-encoded type is a default only; a caller's Content-Type header, in
                    // any letter case, wins.
                    if (!hasContentTypeHeader())
                        connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
                    try {
                        if (mEncoding != null)
                            postData = mPostData.getBytes(mEncoding);
                        else
                            postData = mPostData.getBytes();
                    } catch (UnsupportedEncodingException e) {
                        // An unknown charset name falls back to the platform default rather than
                        // failing the request.
                        postData = mPostData.getBytes();
                    }
                    mLogger.debug("Setting Post Data Length : %d", postData.length);
                    mLogger.debug("Write Post Data");
                    postStream = connection.getOutputStream();
                    postStream.write(postData);
                    postStream.flush();
                }

            } else if (mMethod == 3) {
                connection.setRequestMethod("DELETE");
            } else if (mMethod == 5) {
                connection.setRequestMethod("HEAD");
            } else {
                connection.setRequestMethod("GET");
            }
            // Make the connection
            mHTTPStatus = connection.getResponseCode();
            mLogger.debug("HttpAgent : execute() : Response Code : %d", mHTTPStatus);
            mLogger.debug("Checking for Redirects.");

            // Each pass checks the current connection: a 301, 302 or 303 either opens a new hop or
            // ends execute. Other codes, 307 included, leave the loop and are handled like any
            // other response.
            do {
                mHTTPStatus = connection.getResponseCode();
                mEndUrl = connection.getURL().toString();

                // on a redirect, switch to the new location
                if ((mHTTPStatus == 302) || (mHTTPStatus == 301) || (mHTTPStatus == 303)) {
                    String location = connection.getHeaderField("location");
                    mURL = (location != null) ? new URL(connection.getURL(), location).toString() : null;
                    // The old hop's streams are closed before its connection field is dropped.
                    FileUtils.closeQuitely(inputStream, mLogger);
                    FileUtils.closeQuitely(postStream, mLogger);
                    if (followRedirects) {
                        redirectCount++;
                        if (redirectCount > MAX_REDIRECTS) {
                            StringBuffer buffer = new StringBuffer();
                            buffer.append("more than ");
                            buffer.append(MAX_REDIRECTS);
                            buffer.append(" HTTP redirects, maybe a loop?");
                            mCallback.errorInRequest(buffer.toString());
                            mLogger.error(buffer.toString());
                            return;
                        } else {
                            // The hop's own referer is forwarded, or, when it has none, the URL
                            // that sent the redirect.
                            String referer = connection.getRequestProperty("referer");
                            mLogger.debug("HttpAgent: execute :: Redirecting to url  : %s referer=%s", mURL, referer);
                            if (referer == null) referer = mEndUrl;
                            connection = null;
                            // The new connection reuses the proxy, SSL pinning and timeouts of the
                            // first request and uses the default GET method; the cookie header is
                            // carried over on the same host unless the redirect drops to plain
                            // http, otherwise the web cookies of the target are sent, along with
                            // the custom headers and the referer.
                            URL redirectUrl = new URL(mURL);
                            if (proxyHost != null) {
                                connection = (HttpURLConnection) redirectUrl.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
                            } else {
                                connection = (HttpURLConnection) redirectUrl.openConnection();
                            }
                            if (PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false)
                                    && (connection instanceof HttpsURLConnection)) {
                                ((HttpsURLConnection) connection).setSSLSocketFactory(
                                        CuemeConfigurator.getSSLSocketFactoryWithSSLPinning(redirectUrl.getHost()));
                            }
                            connection.setConnectTimeout(mTimeout);
                            if (readTimeout > 0) {
                                connection.setReadTimeout(readTimeout);
                            } else if (mTimeout > 0) {
                                connection.setReadTimeout(mTimeout);
                            }
                            // url is the first request, so "same host" compares with the original
                            // host, not with the previous hop.
                            String redirectCookies = redirectUrl.getHost().equalsIgnoreCase(url.getHost())
                                    && !"http".equalsIgnoreCase(redirectUrl.getProtocol()) ? mCookie_
                                    : (useWebCookies ? CookieManager.getInstance().getCookie(mURL) : null);
                            if (redirectCookies != null && redirectCookies.trim().length() > 0) {
                                connection.setRequestProperty("Cookie", redirectCookies.trim());
                            }
                            setRequestHeaders(connection);
                            if (referer != null) {
                                connection.setRequestProperty("referer", referer);
                            }
                        }
                    } else {
                        return;
                    }
                    // The new hop sends no body, so the closed output stream is not closed again
                    // later.
                    postStream = null;
                }
            } while ((mHTTPStatus == 302) || (mHTTPStatus == 301) || (mHTTPStatus == 303));

            // Header values are traced for debugging, with Set-Cookie values masked.
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            for (String key : headerFields.keySet()) {
                List<String> values = headerFields.get(key);
                mLogger.trace("HttpAgent : execute() : response header key=%s values=%s", key,
                        "Set-Cookie".equalsIgnoreCase(key) ? "[hidden]" : values);
            }
            // The map lookup depends on the exact letter case; the fallback below uses
            // getHeaderField, which ignores case but returns a single value.
            List cookieHeaders = headerFields.get("Set-Cookie");
            mLogger.trace("HttpAgent : execute() : setCookieHeaders present="+(cookieHeaders != null));
            if (cookieHeaders == null) {
                String headerField = connection.getHeaderField("Set-cookie");
                mLogger.debug("HttpAgent : execute() : Set-Cookie headerField present="+(headerField != null));
                if (headerField != null && headerField.trim().length() > 0){
                    cookieHeaders = new ArrayList();
                    cookieHeaders.add(headerField);
                }
            }

            // Now holds the response's cookies joined with "; " and ended by a semicolon, so "a=1;
            // Path=/" and "b=2" give name=value pairs a=1 and b=2.
            mCookie_ = null;
            if (cookieHeaders != null && !cookieHeaders.isEmpty()) {
                Set<String> parsedCookies = parseCookies(cookieHeaders);
                mCookie_ = StringUtil.join(parsedCookies.iterator(), "; ");
                if (mCookie_ != null && mCookie_.trim().length() > 0)
                    mCookie_ = mCookie_.concat(";");
            }
            // mCookie is replaced even when the response sets no cookie, so the value passed in
            // does not survive execute.
            if (mCookie_ != null && mCookie_.trim().length() > 0)
                mCookie = mCookie_.trim();
            else
                mCookie = null;
            mLogger.debug("HttpAgent : execute() : mCookie_ set=" + (mCookie != null));

            mLogger.debug("HttpAgent : execute() : Trying to process Connection now.");
            contentType = connection.getContentType();
            // Only 2xx statuses read the regular stream directly; for example, 404 goes to the
            // error branch.
            if (mHTTPStatus / 100 == 2) {
                mLogger.debug("Reading Content.");
                inputStream = connection.getInputStream();
            } else {
                if (readErrorResponse) {
                    mLogger.debug("Reading Error.");
                    errorStream = connection.getErrorStream();
                    inputStream = errorStream;
                } else {
                    mLogger.debug("Ignoring Error response.");
                }
                // without an error body fall back to the regular stream, which reports the failure
                if (inputStream == null)
                    inputStream = connection.getInputStream();
            }

            // Read and process the response body

            if (!mProcessOutput) {
                // The stream and connection stay open for the caller, since the finally block
                // skips cleanup in this mode.
                responseStream = inputStream;
            } else if (inputStream != null) {
                mLogger.debug("Reading Data.");
                mByteResponse = FileUtils.readBytes(inputStream, mLogger);
                mLogger.debug("Reading Data Complete.");
            }

            // the response stream stays open when the caller reads it
            if (mProcessOutput)
                FileUtils.closeQuitely(inputStream, mLogger);
            FileUtils.closeQuitely(postStream, mLogger);
            if (mCallback != null)
                mCallback.requestCompleted();

        } catch (UnknownHostException e) {
            mLogger.error(e);
            if (mCallback != null)
                mCallback.errorInRequest(e.toString());
        } catch (Exception e) {
            mLogger.error(e);
            if (mCallback != null)
                mCallback.errorInRequest(e.toString());
        } finally {
            // Be sure to cleanup the postStream and inputStream and release the connection.
            if (mProcessOutput) {
                try {
                    disconnect();
                    FileUtils.closeQuitely(inputStream, mLogger);
                    FileUtils.closeQuitely(postStream, mLogger);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Splits a combined Set-Cookie value on commas. A piece holding an Expires attribute is
     * rejoined with the next piece, because the date in that attribute itself contains a comma.
     * Returns null for null or blank input.
     */
    public List extractCookies(final String value) {
        List values = null;
        if (value != null && value.trim().length() > 0) {
            values = new ArrayList();
            String cs[] = value.split(",");
            for (int i = 0; i < cs.length; i++) {
                if (cs[i].indexOf("Expires=") != -1 || cs[i].indexOf("expires=") != -1) {
                    values.add((cs[i] + ", " + cs[i + 1]).trim());
                    i++;
                } else
                    values.add(cs[i].trim());

            }
        }
        return values;
    }

    @Override
    public int getContentLength() {
        // 0 before execute opens a connection; otherwise the last hop's Content-Length, which
        // HttpURLConnection reports as -1 when unknown.
        int len = 0;
        if (connection != null)
            len = connection.getContentLength();
        return len;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public String getCookie() {
        return mCookie;
    }

    @Override
    public String getCurrentUrl() {
        // Null until execute reads a status.
        return mEndUrl;
    }

    @Override
    public byte[] getResponse() {
        return mByteResponse;
    }

    /**
     * Decodes the body with the charset named in Content-Type, then UTF-8, then the platform
     * default. For example, "text/html; charset=\"ISO-8859-1\"" decodes as ISO-8859-1. Returns
     * null when no body was read.
     */
    public String getResponseAsString() {
        String strResponse = null;

        if (mByteResponse != null) {
            String encodingUsedInContentType = null;
            String useUtf8 = "utf-8";

            if (contentType != null) {
                // Case-insensitive; allows spaces and an opening quote after the equals sign, and
                // stops at whitespace, a semicolon or a quote.
                Pattern p = Pattern.compile("(?i)\\bcharset=\\s*\"?([^\\s;\"]*)");
                Matcher m = p.matcher(contentType);

                if (m.find()) {
                    String match = m.group(1);
                    encodingUsedInContentType = match.trim().toUpperCase();
                }
            }
            mLogger.debug("HTTPAgent: url:%s, contentType:%s, encoding:%s", mURL, contentType, encodingUsedInContentType);
			// UTF-8 is skipped here because it is tried next anyway.
			if (StringUtil.isNotBlank(encodingUsedInContentType) && !encodingUsedInContentType.equalsIgnoreCase(useUtf8)) {
                strResponse = decodeResponse(encodingUsedInContentType);
            }
            if (strResponse == null) {
                strResponse = decodeResponse(useUtf8);
            }
            if (strResponse == null) {
                mLogger.debug("URL:%s, Response decoding failed with charset, so trying simple string approach:%s", mURL);
				strResponse = new String(mByteResponse);
            }
        }

        return strResponse;
    }

    public int getResponseCode() throws IOException {
        // Needs execute to have opened a connection; it reports the last redirect hop.
        return connection.getResponseCode();
    }

    /**
     * Maps each header name to its values joined by ", ", so two Set-Cookie values a=1 and b=2
     * become "a=1, b=2".
     */
    public Map getResponseHeaders() {
        Map responseHeaders = new HashMap<String, String>();
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (MapUtils.isNotEmpty(headerFields)) {
            for (String key : headerFields.keySet()) {
                responseHeaders.put(key, join(headerFields.get(key), ", "));
            }
        }
        return responseHeaders;
    }

    @Override
    public InputStream getResponseStream() {
        return responseStream;
    }

    @Override
    public int getStatus() {
        return mHTTPStatus;
    }

    public String getUrl()   // Returns the url not the end url ie. if we get a redirection, the url will be the redirected url rather than what u passed
    {
        return mURL;
    }

    /**
     * Case-insensitive, so a caller's "content-type" header suppresses every default Content-Type
     * that execute would set.
     */
    public boolean hasContentTypeHeader() {
        if (headers != null) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                if (key.equalsIgnoreCase("content-type"))
                    return true;
            }
        }
        return false;
    }

    /**
     * Reduces each Set-Cookie header to name=value pairs, dropping attributes such as Path. The
     * LinkedHashSet keeps first-seen order and removes exact duplicates, but keeps one name with
     * two values twice. HttpCookie.parse throws for a header it cannot parse, and execute reports
     * that as a request error.
     */
    public Set parseCookies(List cookieHeaders) {
        mLogger.debug("HttpAgent : parseCookies() : begin");
        Set<String> parsedCookies = new LinkedHashSet<String>();
        if (cookieHeaders != null && !cookieHeaders.isEmpty()) {
            Iterator iter = cookieHeaders.iterator();
            while (iter.hasNext()) {
                String cookieHeader = (String) iter.next();
                if (cookieHeader != null && cookieHeader.trim().length() > 0) {
                    List<HttpCookie> httpCookieList = HttpCookie.parse(cookieHeader.trim());
                    for (int i = 0; i < httpCookieList.size(); i++) {
                        HttpCookie httpCookie = httpCookieList.get(i);
                        if (httpCookie != null) {
                            parsedCookies.add(httpCookie.getName() + "=" + httpCookie.getValue());
                        }
                    }
                }
            }
            mLogger.debug("HttpAgent : parseCookies() : end");
        }
        return parsedCookies;
    }

    @Override
    public void setBinaryData(byte[] binaryData) {
        mBinaryData = binaryData;
    }

    @Override
    public void setBinaryStream(InputStream binaryStream[]) {
        mBinaryStream = binaryStream;
    }

    @Override
    public void setContentLength(long length) {
        // -1 restores computing the length from the streams.
        contentLength = length;
    }

    public void setCookie(String s) {
        mCookie = s;
    }

    /**
     * @param cookieString String
     * @param useWebCookies Indicates using webCookies
     */
    public void setCookie(String cookieString, boolean useWebCookies) {
        mCookie = cookieString;
        this.useWebCookies = useWebCookies;
    }

    @Override
    public void setEncoding(String encoding) {
        mEncoding = encoding;
    }

    public void setPostData(String s) {
        mPostData = s;
    }

    @Override
    public void setProcessOutput(boolean processOutput) {
        // When false, execute leaves the body stream and connection open for getResponseStream,
        // and cleanup must be called afterwards.
        mProcessOutput = processOutput;
    }

    public void setProxySettings(String host, int port) {
        // A null host leaves any earlier proxy setting in place.
        if (host != null) {
            this.proxyHost = host;
            this.proxyPort = port;
        }
    }

    public void setReadErrorResponse(boolean isTrue) {
        readErrorResponse = isTrue;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Content-Language and Connection: close are set first, so custom headers with those names
     * replace them; used for the first request and for each redirect hop.
     */
    public void setRequestHeaders(HttpURLConnection connection) {
        connection.setRequestProperty("Content-Language", "en-US");
        connection.setRequestProperty("Connection", "close");
        if (headers != null) {
            Set keys = headers.keySet();
            Iterator iter = keys.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = (String) headers.get(key);
                connection.setRequestProperty(key, value);
            }
        }
    }

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    /**
     * Returns the first cookie that CookieParser finds, as its toString renders it, or an empty
     * string for null, empty or unparsable input.
     */
    public String stripCookie(String s) {
        String strippedCookie = "";
        if (s != null && s.length() > 0) {
            CookieParser parser = new CookieParser(mLogger);
            Vector v = parser.parseCookies(s);
            if (v != null && v.size() > 0) {
                CookieParser.HttpCookie cookie = (CookieParser.HttpCookie) v.get(0);
                strippedCookie = cookie.toString();
            }
        }
        return strippedCookie;
    }

    /**
     * Strips each entry and joins the results with commas, ending in a semicolon: two entries give
     * "x,y;". An empty list gives an empty string and null gives null.
     */
    public String stripCookie(List incomingCookies) {
        if (incomingCookies == null)
            return null;

        StringBuilder buf = new StringBuilder();
        Iterator iter = incomingCookies.iterator();

        while (iter.hasNext()) {
            String cookie = (String) iter.next();

            buf.append(this.stripCookie(cookie) + ",");
        }

        String cookieCandidates = buf.toString();
        buf = new StringBuilder();

        if (cookieCandidates.endsWith(","))
            buf.append(cookieCandidates.substring(0, cookieCandidates.length() - 1) + ";");

        mLogger.debug("finalCookie length : %d", buf.length());

        return buf.toString();
    }
}
