/*
 * Executes one ApiRequest over Apache HttpClient and writes the status, headers, result or error
 * code back to that request. run() builds the final URL and an optional body, turning Lua tables
 * into JSON or XML or building a form or multipart entity. It then sets timeouts, headers,
 * authentication and user agent, and executes the request, retrying once after an X-M2Auth
 * challenge. The response body goes to a download file, the response cache, a binary result, plain
 * text, or a Lua table from the JSON or XML parsers. Static state is shared by all tasks: a
 * per-host auth header cache, the SAX factory, a DocumentBuilder and the web view user agent.
 * cancel() sets a flag that run() checks at several points.
 */
package com.jallador.m2active.client.http;

import android.net.Uri;
import android.util.Xml;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BinaryResult;
import com.jallador.m2active.client.core.ClientInfo;
import com.jallador.m2active.client.core.AppConfig;
import com.jallador.m2active.client.core.ResponseCache;
import com.jallador.m2active.client.auth.NonceSource;
import com.jallador.m2active.client.download.DownloadTarget;
import com.jallador.m2active.client.util.HttpUtils;
import com.jallador.m2active.log.AppLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlSerializer;

import script.lua.runtime.vm.LuaState;
import script.lua.runtime.vm.LuaTable;

/**
 * Each instance runs a single request once; all outcomes are reported through the request object
 * rather than returned or thrown.
 */
public class HttpRequestTask implements Runnable {

    private static final String LOG_TAG = HttpRequestTask.class.getSimpleName();

    /**
     * The request being executed; run() reads its settings and every reader method writes results
     * and error codes into it.
     */
    ApiRequest request;
    /**
     * Set by cancel() from another caller. It is checked before execution, after the content
     * length is known, before parsing and inside readRawBody, so a cancelled task can return
     * without calling finish().
     */
    boolean cancelled = false;

    public HttpRequestTask(ApiRequest request) {
        this.request = request;
    }

    /**
     * Guards the lazy creation of saxParserFactory and each newSAXParser call made from it.
     */
    private static final Object SAX_LOCK = new Object();
    private static SAXParserFactory saxParserFactory = null;

    /**
     * Guards both the lazy creation of the shared documentBuilder and its newDocument calls, so
     * one builder is never used by two threads at once.
     */
    private static final Object documentBuilderLock = new Object();
    private static DocumentBuilder documentBuilder = null;

    /**
     * Cached once per process by resolveUserAgent; null until the first task that asks for the web
     * view agent.
     */
    private static String webViewUserAgent = null;
    private static ReentrantLock userAgentLock = new ReentrantLock();

    /**
     * The cast to ArrayList<ApiRequest.Parameter> depends on getQueryParameters and getFormFields
     * holding only Parameter objects; any other element type ends in the ClassCastException
     * handler as a protocol error.
     */
    @SuppressWarnings("unchecked")
    public void run() {

        // Build final URL
        request.prepare();
        // prepare() runs first so the base URL, parameters and body it may set up are read
        // afterwards.
        Uri.Builder builder = Uri.parse(request.getBaseUrl()).buildUpon();
        // Query parameters are appended in list order; a null list leaves the base URL unchanged.
        ArrayList params = request.getQueryParameters();
        if (params != null) {
            for (ApiRequest.Parameter param : (ArrayList<ApiRequest.Parameter>) params) {
                builder = builder.appendQueryParameter(param.name, param.value);
            }
        }

        Uri url = builder.build();

        // Escape the reserved characters "=&%+" inside the encoded query
        String urlString = url.toString();
        // Only the query part is re-escaped, and String.replace swaps every occurrence of the
        // encoded query text in the full URL for the escaped form.
        if (url.getEncodedQuery() != null) {
            String encodedQuery = HttpUtils.escape(url.getEncodedQuery(), "=&%+", true);
            urlString = urlString.replace(url.getEncodedQuery(), encodedQuery);
        }

        // Prepare for HTTP

        DefaultHttpClient defaultHttpClient = null;
        HttpUriRequest httpRequest = null;
        BasicHttpContext localContext = null;
        HttpEntity entity = null;
        try {

            // The entity is built before the method is chosen. If building it records an error,
            // buildRequestEntity has already called finish(), so run() only has to stop.
            HttpEntity reqEntity = buildRequestEntity();
            if (request.getError() != 0) {
                return;
            }
            // Methods other than these five leave httpRequest null; the following getParams() call
            // then throws and the catch-all reports a protocol error. GET, HEAD and DELETE never
            // carry the built entity.
            if ("GET".equals(request.getMethod())) {
                httpRequest = new HttpGet(urlString);
            } else if ("HEAD".equals(request.getMethod())) {
                httpRequest = new HttpHead(urlString);
            } else if ("PUT".equals(request.getMethod())) {
                httpRequest = new HttpPut(urlString);
                if (reqEntity != null) {
                    ((HttpPut) httpRequest).setEntity(reqEntity);
                }
            } else if ("POST".equals(request.getMethod())) {
                httpRequest = new HttpPost(urlString);
                if (reqEntity != null) {
                    ((HttpPost) httpRequest).setEntity(reqEntity);
                }
            } else if ("DELETE".equals(request.getMethod())) {
                httpRequest = new HttpDelete(urlString);
            }

            // Set timeout for requests to 10 seconds by default.  The caller may override this
            long timeout = request.getTimeout();
            // A timeout outside int range falls back to 10000 ms; otherwise the value is used as
            // given for both the connect and socket timeouts. For example, a timeout of 30000 sets
            // both waits to 30 seconds.
            if (timeout < Integer.MIN_VALUE || timeout > Integer.MAX_VALUE) {
                HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(), 10000);
                HttpConnectionParams.setSoTimeout(httpRequest.getParams(), 10000);
            } else {
                HttpConnectionParams.setConnectionTimeout(httpRequest.getParams(),
                        (int) request.getTimeout());
                HttpConnectionParams.setSoTimeout(httpRequest.getParams(), (int) request.getTimeout());
            }

            // Accept XML/JSON
            httpRequest.setHeader("accept", "application/json, application/xml, text/xml, text/plain, image/jpg, image/jpeg, image/png,application/octet-stream,image/gif"
                    + ApiRequest.getAcceptSuffix());

            // Basic Auth
            if (request.needsBasicAuth()) {
                // getCredentials is expected to return at least two entries, username then
                // password.
                String[] userPass = request.getCredentials();
                String username = userPass[0];
                String password = userPass[1];
                UsernamePasswordCredentials creds = new UsernamePasswordCredentials(
                        username,
                        password
                );
                // The Basic header is added up front instead of waiting for a challenge. Clearing
                // the flag afterwards keeps a later run of the same request from adding it again.
                httpRequest.addHeader(new BasicScheme().authenticate(creds, httpRequest));
                request.setNeedsBasicAuth(false);
            }

            // User Agent
            if (request.useWebViewUserAgent()) {
                // resolveUserAgent fetches the web view agent once and caches it; otherwise
                // getClientUserAgent builds a fresh string on each call.
                HttpProtocolParams.setUserAgent(httpRequest.getParams(), resolveUserAgent());
            } else {
                HttpProtocolParams.setUserAgent(httpRequest.getParams(), getClientUserAgent());
            }

            // Pass a preset Authorization header, or else a preset X-M2Auth header
            boolean useM2AuthHeader = false;
            // Authorization takes precedence. X-M2Auth is copied only when Authorization is
            // absent, and never both.
            String auth = request.getHeader("Authorization");
            if (auth == null) {
                auth = request.getHeader("X-M2Auth");
                if (auth != null) {
                    useM2AuthHeader = true;
                }
            }
            if (auth != null) {
                if (useM2AuthHeader) {
                    httpRequest.setHeader("X-M2Auth", auth);
                } else {
                    httpRequest.setHeader("Authorization", auth);
                }

            }

            // Headers
            Hashtable headers = request.getHeaders();
            // These are written after the Authorization and X-M2Auth headers above. Because
            // setHeader replaces a header of the same name, an entry in this table overrides them.
            Enumeration headerKeys = headers.keys();
            while (headerKeys.hasMoreElements()) {
                String headerKey = (String) headerKeys.nextElement();
                String headerVal = (String) headers.get(headerKey);
                httpRequest.setHeader(headerKey, headerVal);
            }

            // HTTP request start

            if (ApiRequest.acceptSelfSignedSSLCertificates) {
                // With self-signed certificates accepted, a client is built with its own registry:
                // plain sockets on port 80 and SelfSignedSocketFactory for https on 443. Otherwise
                // the default client and registry are used.
                AppLog.info(LOG_TAG,  "Http acceptSelfSignedSSLCertificates is true");
                // set up scheme registry
                SchemeRegistry schemeRegistry = new SchemeRegistry();
                schemeRegistry.register(new Scheme("http", new PlainSocketFactory(), 80));
                schemeRegistry.register(new Scheme("https", new SelfSignedSocketFactory(), 443));

                defaultHttpClient = new DefaultHttpClient(
                        new ThreadSafeClientConnManager(httpRequest.getParams(), schemeRegistry),
                        httpRequest.getParams()
                );
            } else {
                defaultHttpClient = new DefaultHttpClient();
            }

            // Registers the custom OAuth scheme under "oauth". The scheme preference set on the
            // context below tries oauth first, then digest, then basic when the server challenges.
            defaultHttpClient.getAuthSchemes().register("oauth", new OAuthScheme());

            localContext = new BasicHttpContext();
            // The cookie store is shared across requests, so expired cookies are pruned against
            // the current time before it is attached to this request's context.
            M2ActiveClient.getInstance().getCookieStore().clearExpired(new Date());

            localContext.setAttribute("http.cookie-store", M2ActiveClient.getInstance().getCookieStore());
            localContext.setAttribute("http.auth.scheme-pref", Arrays.asList("oauth", "digest", "basic"));

            // Credentials for server challenges come from the request itself. Disabling
            // expect-continue sends request bodies straight away instead of first waiting for a
            // 100 Continue reply.
            defaultHttpClient.setCredentialsProvider(new RequestCredentialsProvider(request));
            defaultHttpClient.getParams().setBooleanParameter("http.protocol.expect-continue", false);

            // Reuses a header cached by an earlier M2Auth challenge for the same host. Written
            // after all other headers, it replaces any X-M2Auth set from the request. The cache is
            // shared by all tasks, hence the lock.
            synchronized (authCache) {
                Enumeration authKeys = authCache.keys();
                while (authKeys.hasMoreElements()) {
                    String authKey = (String) authKeys.nextElement();
                    if (authKey.equals(httpRequest.getURI().getHost())) {
                        AuthCacheEntry entry = (AuthCacheEntry) authCache.get(authKey);
                        // The challenge handler only ever stores state 0, so every cached entry
                        // for the host is applied.
                        if (entry.state == 0) {
                            httpRequest.setHeader("X-M2Auth", entry.authHeader);
                        }
                    }
                }
            }

            // This is the last cancellation check before network traffic; returning here skips
            // finish(), and the finally block still shuts down the client.
            if (cancelled) {
                return;
            }

            HttpResponse response = defaultHttpClient.execute(httpRequest, localContext);
            entity = response.getEntity();
            int status = response.getStatusLine().getStatusCode();
            AppLog.info(LOG_TAG,  "Status: " + status);

            // The server does not support HEAD for this resource
            if ((status == HttpURLConnection.HTTP_BAD_METHOD || status == HttpURLConnection.HTTP_NOT_IMPLEMENTED) && httpRequest.getMethod().equals("HEAD")) {
                request.setStatusCode(status);
                request.setError(3);
                request.finish();
                return;
            }

            // Perform a new request after the 401 unathorized response
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED && response.getFirstHeader("X-M2Auth-Authenticate") != null) {
                // Only a 401 that carries X-M2Auth-Authenticate triggers this retry, and only one
                // retry is made. The nonce comes from that header, and the realm from the request,
                // falling back to AppConfig. Without a realm the 401 response is processed as is.
                String nonce = HttpUtils.getHeaderParameter("nonce", response.getFirstHeader("X-M2Auth-Authenticate").getValue());
                String realm = request.realm;
                if (realm == null) {
                    realm = AppConfig.getInstance().getRealm();
                }
                if (realm != null) {
                    NonceSource nonceSource = new NonceSource();
                    String cnonce = HttpUtils.toHex(nonceSource.generate());
                    if (cnonce != null) {
                        // MessageDigest.digest resets the digest after each call, so one instance
                        // can compute both hashes. ha1 hashes ":" + realm + ":" + the lowercase
                        // client nonce. ha2 hashes lowercase hex(ha1) + ":" + nonce + ":", and the
                        // hex of ha2 becomes the token.
                        MessageDigest md = MessageDigest.getInstance("MD5");
                        byte[] ha1 = md.digest((":" + realm + ":" + cnonce.toLowerCase()).getBytes());
                        byte[] ha2 = md.digest((HttpUtils.toHex(ha1).toLowerCase() + ":" + nonce + ":").getBytes());
                        String token = HttpUtils.toHex(ha2);
                        // The retried request carries the nonce. The cached header for later
                        // requests to this host has only realm and token, and is applied before
                        // execution by the cache lookup above.
                        httpRequest.setHeader("X-M2Auth", "M2Auth realm=\"" + realm + "\", nonce=\"" + nonce + "\", token=\"" + token + "\"");
                        String authHeader = "M2Auth realm=\"" + realm + "\", token=\"" + token + "\"";
                        String authHost = httpRequest.getURI().getHost();
                        synchronized (authCache) {
                            AuthCacheEntry cacheEntry = new AuthCacheEntry();
                            cacheEntry.state = 0;
                            cacheEntry.authHeader = authHeader;
                            authCache.put(authHost, cacheEntry);
                        }
                        // The first response body is consumed so its connection is released before
                        // the same client executes the request again.
                        entity.consumeContent();
                        response = defaultHttpClient.execute(httpRequest, localContext);
                        entity = response.getEntity();
                        status = response.getStatusLine().getStatusCode();
                    }
                }
            }

            request.setStatusCode(status);
            Header[] allHeaders = response.getAllHeaders();
            // Collects headers by name into lists in arrival order. For example, two Set-Cookie
            // headers become one key with a two-element list. An empty result leaves the request's
            // headers unset.
            Hashtable responseHeaders = new Hashtable();
            if (allHeaders != null) {
                for (Header header : allHeaders) {
                    if (responseHeaders.containsKey(header.getName())) {
                        List values = (List) responseHeaders.get(header.getName());
                        values.add(header.getValue());
                    } else {
                        List values = new ArrayList();
                        values.add(header.getValue());
                        responseHeaders.put(header.getName(), values);
                    }
                }
                if (responseHeaders.size() > 0) {
                    request.setResponseHeaders(responseHeaders);
                }
            }

            // Only the first Date header is used. It is stored as whole seconds since the epoch,
            // so 1500 ms becomes 1.
            Header[] timeHeaders = response.getHeaders("Date");
            if (timeHeaders != null && timeHeaders.length > 0) {
                Date date = HttpDateParser.parse(timeHeaders[0].getValue());
                request.setServerTime(date.getTime() / 1000);
            }

            if (entity != null) {

                // Text decoding defaults to UTF-8 unless the content type names a charset. For
                // "application/json; charset=ISO-8859-1" the reader uses ISO-8859-1 and
                // shortContentType is "application/json".
                String characterEncoding = "UTF-8";
                Header contentType = entity.getContentType();
                // A missing or empty content type is replaced on the response with
                // application/octet-stream and read back, so the code below always has a header to
                // inspect.
                if (contentType == null || contentType.getValue().length() == 0) {
                    response.setHeader("Content-Type", "application/octet-stream");
                    contentType = response.getFirstHeader("Content-Type");
                }
                for (HeaderElement element : contentType.getElements()) {
                    if (element.getParameterByName("charset") != null) {
                        characterEncoding = element.getParameterByName("charset").getValue();
                    }
                }

                // getContentLength is negative when the length is unknown. Only an exact zero ends
                // processing here, so bodies of unknown length are still read.
                long contentLength = entity.getContentLength();
                request.setContentLength((int) contentLength);
                if (contentLength == 0 || cancelled) {
                    request.finish();
                    return;
                }

                // A download target takes the body regardless of its type; the body is streamed to
                // the file and never parsed.
                if (request.getDownloadTarget() != null) {
                    DownloadTarget dt = request.getDownloadTarget();
                    File targetFile = new File(dt.getPath());
                    FileOutputStream fos = null;

                    try {
                        fos = new FileOutputStream(targetFile);
                        long totalBytes = entity.getContentLength();
                        InputStream is = entity.getContent();

                        int bytesRead = -1;
                        byte[] inBuf = new byte[4096];
                        long byteCount = 0;
                        float lastProgress = 0;
                        // Progress is byteCount / totalBytes and is reported only after it grows
                        // by more than 0.05. For example, with 100000 bytes the first report comes
                        // after 8192 bytes (0.08192). With an unknown length the ratio stays
                        // negative, so only the final 1 is reported.
                        float progress = (float) byteCount / (float) totalBytes;
                        request.setProgress(0);
                        while ((bytesRead = is.read(inBuf)) != -1) {
                            fos.write(inBuf, 0, bytesRead);
                            byteCount += bytesRead;

                            progress = (float) byteCount / (float) totalBytes;
                            if (progress - lastProgress > 0.05) {
                                request.setProgress(progress);
                                lastProgress = progress;
                            }

                        }
                        request.setProgress(1);

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        request.setError(14); // error unable to write
                    } catch (SecurityException e) {
                        e.printStackTrace();
                        request.setError(13);
                    } catch (IOException e) {
                        e.printStackTrace();
                        request.setError(10);
                    } finally {
                        // The file is closed and finish() is called whatever the outcome, and the
                        // return below prevents any further handling of the body.
                        if (fos != null) {
                            fos.close();
                        }
                        request.finish();
                    }

                    return;
                }

                // Cancellation is checked again here, before any body is read for parsing.
                if (cancelled) {
                    return;
                }

                // The first content type element's name without parameters, such as "text/xml" for
                // "text/xml; charset=UTF-8", decides how the body is read.
                String shortContentType = contentType.getElements()[0].getName();

                // A non-negative value from getResponseType overrides the header. 0 forces JSON, 2
                // forces XML and 1 forces the plain-text branch, while negative values leave the
                // choice to the header. text/plain and text/html are read as text unless an
                // override is set, as is any body when the request asks not to be parsed.
                int contentTypeInt = ApiRequest.getResponseType(shortContentType);
                if (request.shouldParseResponse() &&
                        (contentTypeInt >= 0 || (
                                !shortContentType.equalsIgnoreCase("text/plain") && !shortContentType.equalsIgnoreCase("text/html"))
                        ) && contentTypeInt != 1
                        ) {

                    if ((contentTypeInt < 0 && (shortContentType.equalsIgnoreCase("application/json") || shortContentType.equalsIgnoreCase("text/javascript"))
                    ) || contentTypeInt == 0) {
                        parseJsonBody(entity, characterEncoding, contentLength, request);
                    } else if ((contentTypeInt < 0 && (shortContentType.equalsIgnoreCase("application/xml") || shortContentType.equalsIgnoreCase("text/xml"))
                    ) || contentTypeInt == 2) {
                        parseXmlBody(entity, characterEncoding, contentLength, request);
                    } else if (shortContentType.equalsIgnoreCase("image/jpeg") || shortContentType.equalsIgnoreCase("image/jpg") || shortContentType.equalsIgnoreCase("image/png") || shortContentType.equalsIgnoreCase("image/gif")) {
                        readRawBody(entity, contentLength, request);
                    } else if (shortContentType.equalsIgnoreCase("application/octet-stream")) {
                        readBinaryBody(entity, contentLength, request);
                    } else {
                        AppLog.warn(LOG_TAG, "We received data of a type we do not know how to process." + shortContentType);
                        // An unrecognised type in the parse branch is recorded as error 9 and
                        // finishes the request without reading the body.
                        reportUnknownContentType();
                    }
                } else {
                    readTextBody(entity, characterEncoding, contentLength, request);
                }
            } else {
                request.finish();
            }


        } catch (ClassCastException e) {
            // Each handler maps the failure to a request error code and calls finish().
            // ConnectTimeoutException and SocketException must be caught before their parent
            // IOException to get their own codes.
            AppLog.error(LOG_TAG, "Cast exception.", e);
            reportProtocolError();
        } catch (ClientProtocolException e) {
            AppLog.error(LOG_TAG, "HTTP protocol error", e);
            reportProtocolError();
        } catch (ConnectTimeoutException e) {
            AppLog.error(LOG_TAG, "HTTP timeout error", e);
            reportTimeoutError();
        } catch (SocketException e) {
            AppLog.error(LOG_TAG, "HTTP socket error", e);
            reportIoError();
        } catch (IOException e) {
            AppLog.error(LOG_TAG, "HTTP I/O error", e);
            reportIoError();
        } catch (Throwable t) {
            // Last chance crash prevention report and FIX what ever throw us in here.
            AppLog.warn(LOG_TAG, "Catching a throwable here... Report and FIX in runtime ", t);
            reportProtocolError();
        } finally {
            // The finally block runs after early returns too. Consuming the entity releases its
            // connection, and because each run creates its own client, shutting down its
            // connection manager closes all of its connections.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException ex) {
                }
            }
            if (defaultHttpClient != null) {
                defaultHttpClient.getConnectionManager().shutdown();
            }
        }
    }

    /**
     * The field is checked once without the lock and again with it, so only the first callers race
     * for the lock and one of them fetches the agent from M2ActiveClient.
     */
    private String resolveUserAgent() {
        if (webViewUserAgent == null) {
            userAgentLock.lock();
            if (webViewUserAgent == null) {
                webViewUserAgent = M2ActiveClient.getInstance().getWebViewUserAgent();
            }
            userAgentLock.unlock();
        }
        return webViewUserAgent;
    }

    private void readRawBody(HttpEntity entity, long contentLength, ResponseCallback listener) throws IOException {
        // Reads the body into memory and stores it in the response cache under the URL without scheme

        byte[] buffer;

        InputStream is = entity.getContent();
        // A positive length gives an exact-size array filled by repeated reads. If the stream ends
        // early, the read is abandoned as an I/O error.
        int remainingBytes = (int) entity.getContentLength();
        if (!cancelled) {

            if (remainingBytes > 0) {

                buffer = new byte[remainingBytes];
                int totalRead = 0;
                int bytesRead = -1;

                do {
                    bytesRead = is.read(buffer, totalRead, remainingBytes - totalRead);
                    if (bytesRead == -1) {
                        is.close();
                        reportIoError();
                        return;
                    }
                    totalRead += bytesRead;

                } while (totalRead < remainingBytes);


            } else {

                // A zero or negative length means the size is unknown, so 1024-byte chunks are
                // accumulated until read returns no more bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();

                int bytesRead = -1;
                byte[] inBuf = new byte[1024];
                do {
                    bytesRead = is.read(inBuf);
                    if (bytesRead > 0) {
                        baos.write(inBuf, 0, bytesRead);
                    }
                } while (bytesRead > 0);
                buffer = baos.toByteArray();
                baos.close();
            }

            String url = request.getUrl();
            if (url.startsWith("http://")) {
                url = url.substring(7);
            }
            if (url.startsWith("https://")) {
                url = url.substring(8);
            }
            // When the task was cancelled during the read, the bytes are dropped and finish() is
            // not called.
            if (!cancelled) {
                request.setResult(url);
                ResponseCache.getInstance().put(url, buffer);
                request.finish();
            }
        }
        is.close();

    }

    /**
     * Returns null when there is no body to send. On failure it calls reportEncodingError, which
     * sets a request error and finishes; run() checks that error before sending. Only
     * ApiStructuredRequest carries a body, and its body type decides the encoding: 4 multipart, 3
     * form, 1 string, 0 JSON from a Lua table, 2 XML from a Lua table.
     */
    private HttpEntity buildRequestEntity() {

        if (request instanceof ApiStructuredRequest) {

            ApiStructuredRequest req = (ApiStructuredRequest) request;
            if (req.getBodyType() == 4) {

                return buildMultipartEntity(req);

            } else if (req.getBodyType() == 3) {

                return buildFormEntity(req);

            } else if (req.getBodyType() == 1) {

                try {

                    // A string body is sent only when no Lua body is set; having both is treated
                    // as an encoding error. The default media type is text/plain, and a given
                    // media type always has "; charset=UTF-8" appended.
                    if (req.getLuaBody() == null) {
                        if ((req.getStringBody() == null)) {
                            return null;
                        }
                        StringEntity e = new StringEntity(req.getStringBody(), "UTF-8");
                        String mediaType = req.getContentType();
                        if (mediaType != null) {
                            e.setContentType(mediaType + "; charset=UTF-8");
                        } else {
                            e.setContentType("text/plain; charset=UTF-8");
                        }
                        return e;
                    } else {
                        reportEncodingError();
                    }

                } catch (UnsupportedEncodingException e) {
                    reportEncodingError();
                }

            } else if (req.getBodyType() == 0) {

                try {

                    // JSON bodies come from the Lua table and require that no string body is set.
                    // A table with only keys 1..n becomes a JSON array, and any other table
                    // becomes an object.
                    if (req.getStringBody() == null) {
                        if ((req.getLuaBody() == null)) {
                            return null;
                        }
                        Object json = luaToJson(req.getLuaBody());
                        StringEntity e = new StringEntity(json.toString(), "UTF-8");
                        String mediaType = req.getContentType();
                        if (mediaType != null) {
                            e.setContentType(mediaType + "; charset=UTF-8");
                        } else {
                            e.setContentType("application/json; charset=UTF-8");
                        }
                        return e;
                    } else {
                        reportEncodingError();
                    }

                } catch (JSONException e) {

                    reportEncodingError();

                } catch (UnsupportedEncodingException e) {
                }

            } else if (req.getBodyType() == 2) {

                // XML is produced only if a DOM document can be created; otherwise the request
                // fails with an encoding error.
                if (createEmptyDocument() != null) {

                    StringWriter writer = new StringWriter();
                    XmlSerializer serializer = Xml.newSerializer();
                    try {
                        if (req.getStringBody() == null) {
                            if (req.getLuaBody() == null) {
                                return null;
                            }

                            serializer.setOutput(writer);
                            // The table is serialized straight after the XML declaration, with no
                            // wrapping root tag opened here. Serializer errors are caught below
                            // and reported as encoding errors.
                            serializer.startDocument("UTF-8", true);
                            writeLuaTableXml(serializer, req.getLuaBody());
                            serializer.endDocument();
                            String xmlString = writer.toString();

                            StringEntity e = new StringEntity(xmlString, "UTF-8");
                            AppLog.debug(LOG_TAG, "XML string: " + xmlString);

                            String mediaType = req.getContentType();
                            if (mediaType != null) {
                                e.setContentType(mediaType + "; charset=UTF-8");
                            } else {
                                e.setContentType("application/xml; charset=UTF-8");
                            }
                            return e;
                        } else {
                            reportEncodingError();
                        }
                    } catch (IllegalArgumentException e) {
                        AppLog.error(LOG_TAG, "Not possible to convert LUA to XML", e);
                        reportEncodingError();
                    } catch (IllegalStateException e) {
                        AppLog.error(LOG_TAG, "Not possible to convert LUA to XML", e);
                        reportEncodingError();
                    } catch (IOException e) {
                        AppLog.error(LOG_TAG, "Not possible to convert LUA to XML", e);
                        reportEncodingError();
                    }

                } else {
                    reportEncodingError();
                }

            } else if (req.getBodyType() == 4) {
                throw new RuntimeException("Multipart not supported yet");
            }
        }
        return null;
    }

    /**
     * Lazily creates the shared builder under documentBuilderLock and returns a new empty
     * document. If creation fails, the field stays null, null is returned, and the next call tries
     * again.
     */
    public Document createEmptyDocument() {
        synchronized (documentBuilderLock) {
            if (documentBuilder == null) {
                try {
                    documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                } catch (ParserConfigurationException e1) {
                    e1.printStackTrace();
                } catch (FactoryConfigurationError e1) {
                    e1.printStackTrace();
                }
            }
            if (documentBuilder != null) {
                return documentBuilder.newDocument();
            }
        }
        return null;
    }

    /**
     * Writes the table into the currently open XML element in two passes. The first pass writes
     * every scalar entry other than "xmlelementvalue" as an attribute, since attributes must
     * precede text and child tags. The second pass writes "xmlelementvalue" as text and each table
     * entry as a child element. For example, {id="x", item={{name="a"},{name="b"}}} gives id="x"
     * followed by <item name="a"/><item name="b"/>.
     */
    private void writeLuaTableXml(XmlSerializer serializer, LuaTable root) throws IOException {
        Object[] keys = root.keys();
        String key;
        Object val;
        for (int i = 0; i < keys.length; i++) {
            key = LuaState.tostring(keys[i]);
            val = root.get(keys[i]);
            if (!key.equals("xmlelementvalue")) {
                if (val instanceof LuaTable) {
                    continue;
                }
                serializer.attribute("", key, stringify(val));
            }
        }
        for (int i = 0; i < keys.length; i++) {
            key = LuaState.tostring(keys[i]);
            val = root.get(keys[i]);
            if (key.equals("xmlelementvalue")) {
                writeXmlValue(serializer, val);
            } else {
                if (val instanceof LuaTable) {
                    LuaTable t = (LuaTable) val;
                    // An array-like table repeats the key's tag once per element, reading indexes
                    // 1..n where n is the number of keys.
                    if (isArrayTable(t)) {
                        Object[] arrayKeys = t.keys();
                        Object elem;
                        for (int j = 0; j < arrayKeys.length; j++) {
                            elem = t.get((double) (j + 1));
                            serializer.startTag("", key);
                            if (elem instanceof LuaTable) {
                                writeLuaTableXml(serializer, (LuaTable) elem);
                            } else {
                                writeXmlValue(serializer, elem);
                            }
                            serializer.endTag("", key);
                        }
                    } else {
                        serializer.startTag("", key);
                        writeLuaTableXml(serializer, t);
                        serializer.endTag("", key);
                    }
                }
            }
        }
    }

    private void writeXmlValue(XmlSerializer serializer, Object val) throws IOException {
        serializer.text(stringify(val));
    }


    /**
     * Booleans become "true" or "false" and null becomes "null"; every other value uses the Lua
     * runtime's string conversion.
     */
    private String stringify(Object val) {
        if (val instanceof Boolean) {
            return ((Boolean) val).toString();
        }
        if (val == null) {
            return "null";
        }
        return LuaState.tostring(val);
    }

    /**
     * Recursively converts nested tables as well. Array tables become JSONArray with elements
     * taken in index order 1..n, and other tables become JSONObject. Scalar values are put in as
     * they are.
     */
    public static Object luaToJson(LuaTable table) throws JSONException {

        if (isArrayTable(table)) {
            JSONArray jsonArray = new JSONArray();

            Object[] keys = table.keys();
            for (int i = 0; i < keys.length; i++) {
                Object val = table.get((double) (i + 1));
                if (val instanceof LuaTable) {
                    val = luaToJson((LuaTable) val);
                }
                jsonArray.put(val);
            }
            return jsonArray;
        } else {
            JSONObject jsonObject = new JSONObject();
        /*
            This assumes all keys are strings and we have no s-expressions as keys.
            So table.keys() should only return strings and not other tables
         */

            Object[] keys = table.keys();
            for (int i = 0; i < keys.length; i++) {
                Object key = keys[i];
                key = LuaState.tostring(key);
                // After LuaState.tostring this check only fails if tostring returns something
                // other than a String; it turns that into a JSONException.
                if (!(key instanceof String)) {
                    throw new JSONException("Lua table contains non-string key, unable to convert to JSON");
                }
                Object val = table.get(keys[i]);

                if (val instanceof LuaTable) {
                    val = luaToJson((LuaTable) val);
                }

                jsonObject.put((String) key, val);
            }
            return jsonObject;
        }
    }

    /**
     * True only if every key is a Double of at least 1, there is at least one key, and the key
     * count equals the largest key. For example, keys {1,2,3} give count 3 and max 3, so true;
     * {1,3} give count 2 and max 3, so false; an empty table is false and becomes a JSON object.
     */
    private static boolean isArrayTable(LuaTable table) {
        Object[] keys = table.keys();
        double maxNum = 0;
        int numCount = 0;
        for (int i = 0; i < keys.length; i++) {
            if (!(keys[i] instanceof Double)) {
                return false;
            } else {
                numCount++;
                double index = ((Double) keys[i]).doubleValue();
                if (index > maxNum) {
                    maxNum = index;
                }
                if (index < 1) {
                    return false;
                }
            }
        }
        if (numCount == maxNum) {
            if (numCount > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * URL-encoded UTF-8 is used only when no field has a file or stream; a single file or stream
     * field switches the whole body to multipart.
     */
    private HttpEntity buildFormEntity(ApiStructuredRequest req) {
        ArrayList fields = req.getFormFields();
        // Can we use the url encoded format or do we need to opt for the multipart
        boolean usesMultipart = false;
        for (ApiRequest.Parameter field : (ArrayList<ApiRequest.Parameter>) fields) {
            usesMultipart |= (field.file != null || field.stream != null);
        }

        if (usesMultipart) {
            return buildMultipartEntity(req);
        } else {
            List<NameValuePair> pairs = new LinkedList<NameValuePair>();
            for (ApiRequest.Parameter field : (ArrayList<ApiRequest.Parameter>) fields) {
                pairs.add(new BasicNameValuePair(field.name, field.value));
            }

            UrlEncodedFormEntity entity = null;
            try {

                entity = new UrlEncodedFormEntity(pairs, "UTF-8");
                entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");

            } catch (UnsupportedEncodingException e) {
            }

            return entity;
        }
    }

    /**
     * Each field can add up to three parts under its name: its string value, its file, and its
     * stream. Stream type 1 is sent as a JPEG stream named after the field, and any other stream
     * type sends its media file as video/mp4. Upload parts report progress to the request.
     */
    private HttpEntity buildMultipartEntity(ApiStructuredRequest req) {
        ArrayList fields = req.getFormFields();
        MultipartEntity multiPart = new MultipartEntity();
        for (ApiRequest.Parameter field : (ArrayList<ApiRequest.Parameter>) fields) {
            if (field.value != null) {
                try {
                    multiPart.addPart(field.name, new StringBody(field.value));
                } catch (UnsupportedEncodingException e) {
                }
            }
            if (field.file != null) {
                File outFile = field.file.getFile();
                multiPart.addPart(field.name, new FileUploadBody(outFile, field.file.getMimeType(), req));
            }
            if (field.stream != null) {
                if (field.stream.getType() == 1) {
                    multiPart.addPart(field.name, new StreamUploadBody(field.stream.getInputStream(), "image/jpeg", field.name, req));
                } else {
                    File outFile = field.stream.getMedia().getFile();
                    multiPart.addPart(field.name, new FileUploadBody(outFile, "video/mp4", req));
                }
            }


        }
        return multiPart;
    }

    /**
     * Reads the entire body into memory, presizing the buffer from a positive content length, and
     * hands the bytes to the request as a BinaryResult before finishing.
     */
    private void readBinaryBody(HttpEntity entity, long contentLength, ApiRequest req) throws IOException {
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream out = null;
        if (contentLength > 0) {
            out = new ByteArrayOutputStream((int) contentLength);
        } else {
            out = new ByteArrayOutputStream();
        }
        InputStream in = entity.getContent();
        int rsz = -1;
        do {
            rsz = in.read(buffer);
            if (-1 != rsz) {
                out.write(buffer, 0, rsz);
            }
        }
        while (-1 != rsz);

        BinaryResult results = new BinaryResult(out.toByteArray());
        req.setBinaryResult(results);
        req.finish();

    }

    /**
     * Decodes with the charset chosen in run() and stores the same string as both response body
     * and result.
     */
    private void readTextBody(HttpEntity entity, String characterEncoding, long contentLength, ResponseCallback listener) throws IOException {
        char[] buffer = new char[1024];
        StringBuffer out = null;
        if (contentLength > 0) {
            out = new StringBuffer((int) contentLength);
        } else {
            out = new StringBuffer();
        }
        Reader in = null;
        if (characterEncoding != null) {
            in = new InputStreamReader(entity.getContent(), characterEncoding);
        } else {
            in = new InputStreamReader(entity.getContent());
        }
        int rsz = -1;
        do {
            rsz = in.read(buffer);
            if (-1 != rsz) {
                out.append(buffer, 0, rsz);
            }
        }
        while (-1 != rsz);

        String response = out.toString();
        request.setResponseBody(response);
        request.setResult(response);
        request.finish();
    }

    private void parseJsonBody(HttpEntity entity, String characterEncoding, long contentLength, ResponseCallback listener) throws IOException {
        char[] buffer = new char[1024];
        StringBuffer out = null;
        Reader in = null;
        try {
            if (contentLength > 0) {
                out = new StringBuffer((int) contentLength);
            } else {
                out = new StringBuffer();
            }
            in = new InputStreamReader(entity.getContent(), characterEncoding);
            int rsz = -1;
            do {
                rsz = in.read(buffer);
                if (-1 != rsz) {
                    out.append(buffer, 0, rsz);
                }
            }
            while (-1 != rsz);

            // The raw text is stored before parsing, so it is available even when JSON parsing
            // fails.
            String response = out.toString();
            request.setResponseBody(response);
            Object topLevelJson = null;
            try {
                // The body must start with an object or an array
                int idxOpenCurly = response.indexOf('{');
                int idxOpenBracket = response.indexOf('[');

                // A substring ending at the first '{' matches only when everything before the
                // brace is whitespace. For example, "  {\"a\":1}" parses as an object. For
                // "[{...}]" the prefix "[{" fails, so the '[' test selects an array. A body such
                // as "null" sets error 9 and no Lua result.
                if ((idxOpenCurly > -1) &&
                        (response.substring(0, idxOpenCurly + 1).matches("^\\s*\\{(.|\\s)*?"))) {

                    topLevelJson = new JSONObject(response);
                } else if ((idxOpenBracket > -1) &&
                        (response.substring(0, idxOpenBracket + 1).matches("^\\s*\\[(.|\\s)*?"))) {

                    topLevelJson = new JSONArray(response);

                } else {
                    request.setError(9);
                }

                if (topLevelJson != null) {
                    // Both top-level JSONObject and JSONArray convert to a LuaTable, so the cast
                    // holds for either branch.
                    LuaTable lt = (LuaTable) jsonToLua(topLevelJson);
                    request.setLuaResult(lt);
                }
            } catch (JSONException ex) {
                request.setError(9);
                AppLog.error(LOG_TAG,  "JSON ERROR: ", ex);
            }
            request.finish();
        } catch (Exception e) {
            request.setError(9);
            AppLog.error(LOG_TAG,  "JSON ERROR: ", e);
            request.finish();
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    private void parseXmlBody(HttpEntity entity, String characterEncoding, long contentLength, ResponseCallback listener) throws IOException {
        char[] buffer = new char[1024];
        StringBuffer out = null;
        Reader in = null;
        try {
            if (contentLength > 0) {
                out = new StringBuffer((int) contentLength);
            } else {
                out = new StringBuffer();
            }
            in = new InputStreamReader(entity.getContent(), characterEncoding);
            int rsz = -1;
            do {
                rsz = in.read(buffer);
                if (-1 != rsz) {
                    out.append(buffer, 0, rsz);
                }
            }
            while (-1 != rsz);
            String response = out.toString();
            request.setResponseBody(response);

            XmlResponseHandler handler = null;
            SAXParser parser = null;

            // The factory is created once for all tasks, with external general and parameter
            // entities turned off where the parser supports those features. A new parser is made
            // for each call so parsers are never shared. If parser creation fails, error 10 is
            // set.
            synchronized (SAX_LOCK) {
                if (saxParserFactory == null) {
                    saxParserFactory = SAXParserFactory.newInstance();
                    // Do not resolve external entities of the response
                    try {
                        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e1) {
                        // Feature not supported by this parser
                    } catch (SAXException e1) {
                        // Feature not supported by this parser
                    }
                }
                try {
                    parser = saxParserFactory.newSAXParser();
                } catch (ParserConfigurationException e1) {
                    e1.printStackTrace();
                    request.setError(10);
                } catch (SAXException e1) {
                    e1.printStackTrace();
                    request.setError(10);
                }
            }
            handler = new XmlResponseHandler();
            if (parser != null) {
                try {

                    InputStream stringStream = new ByteArrayInputStream(response.getBytes("UTF-8"));
                    InputStreamReader stringStreamReader = new InputStreamReader(stringStream);

                    // Parsing works on the already buffered string, re-encoded as UTF-8 bytes, not
                    // on the network stream.
                    parser.parse(new InputSource(stringStreamReader), handler);

                } catch (SAXParseException e) {
                    AppLog.error(LOG_TAG, "SAX parse error : " + e.getMessage());
                    AppLog.error(LOG_TAG, "Line: " + e.getLineNumber());
                    AppLog.error(LOG_TAG, "Col : " + e.getColumnNumber(), e);
                    request.setError(9);
                } catch (SAXException e) {
                    AppLog.error(LOG_TAG,  "SAX error", e);
                    request.setError(9);
                }
            }

            // This runs even after a parse error or a missing parser, so the request receives
            // whatever the handler built together with the error code, and finish() is called
            // once.
            request.setLuaResult(handler.getResult());
            request.finish();

        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Recursively converts nested objects and arrays, returning a LuaTable, Double, String,
     * Boolean or null. Types not listed, such as other Number classes, are logged and become null.
     */
    public static Object jsonToLua(Object v) throws JSONException {

        // Converts JSON values to Lua values: objects and arrays become tables,
        // integral numbers become Double and JSON null becomes null.

        if (v == JSONObject.NULL) {
            v = null;
        }

        else if (v instanceof JSONObject) {
            JSONObject jo = (JSONObject) v;
            LuaTable lt = new LuaTable(jo.length());
            Iterator keys = jo.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                lt.set(key, jsonToLua(jo.get(key)));
            }
            v = lt;
        }

        else if (v instanceof JSONArray) {
            JSONArray ja = (JSONArray) v;
            LuaTable lt = new LuaTable(ja.length());
            for (int i=0; i < ja.length(); i++) {
                // JSON nulls inside arrays are skipped and leave gaps. For example, [1,null,"x"]
                // becomes a table with 1.0 -> 1.0 and 3.0 -> "x", with no entry at 2.0.
                if (!ja.isNull(i)) {
                    Object newVal = jsonToLua(ja.get(i));
                    lt.set(Double.valueOf(i+1), newVal);
                }
            }
            v = lt;
        }

        else if (v instanceof Short) {
            v = (double) ((Short) v).shortValue();
        }

        else if (v instanceof Integer) {
            v = (double) ((Integer) v).intValue();
        }

        else if (v instanceof Long) {
            v = (double) ((Long) v).longValue();
        }

        else if (v instanceof Double) {
            // Passed through unchanged
        }

        else if (v instanceof String) {
            // Passed through unchanged
        }

        else if (v instanceof Boolean) {
            // Passed through unchanged
        }

        else {
            AppLog.error(LOG_TAG,  "JSON-LUA conversion failure: value = " + v.getClass().getName());
            v = null;
        }

        return v;
    }

    /**
     * Only sets the flag; a request already executing is not interrupted and is checked at run()'s
     * next cancellation point.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Each report method stores a fixed error code on the request and then calls finish():
     * encoding 8, protocol 7, I/O 5, unknown content type 9, timeout 6.
     */
    private void reportEncodingError() {
        request.setError(8);
        request.finish();
    }


    private void reportProtocolError() {
        request.setError(7);
        request.finish();
    }

    private void reportIoError() {
        request.setError(5);
        request.finish();
    }

    private void reportUnknownContentType() {
        request.setError(9);
        request.finish();
    }

    private void reportTimeoutError() {
        request.setError(6);
        request.finish();
    }

    /**
     * The per-host header stored after an M2Auth challenge; state 0 is the only value written and
     * the only value the lookup in run() applies.
     */
    private static class AuthCacheEntry {
        String authHeader;
        int state = 0;
    }
    /**
     * Keyed by host name and shared by all tasks; access synchronizes on the table itself.
     */
    private static Hashtable authCache = new Hashtable();


    /**
     * Joins package name, client name, configured version, a fixed build "0.0", OS version and
     * device model with slashes. For example, "pkg/name/3/0.0/os/model" for version 3.
     */
    public String getClientUserAgent() {

        String packageName = M2ActiveClient.appContext.getPackageName();
        String clientName = ClientInfo.getClientName();
        String clientVersion = "" + AppConfig.getInstance().getVersion();
        String clientBuild = "0.0";


        return packageName + "/" + clientName + "/" + clientVersion + "/" + clientBuild + "/" + ClientInfo.getOsVersion() + "/" + ClientInfo.getDeviceModel();
    }

    /**
     * Streams the upload through HttpUtils.copy so progress reaches the request. The length passed
     * is 0 because a stream has no known size.
     */
    private static class StreamUploadBody extends InputStreamBody {
        InputStream stream;
        ResponseCallback progressListener;

        public StreamUploadBody(InputStream stream, String mimeType, String fileName, ResponseCallback listener) {
            super(stream, mimeType, fileName);
            this.stream = stream;

            this.progressListener = listener;

        }

        @Override
        public void writeTo(OutputStream out) {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }
            HttpUtils.copy(this.stream, out, 0L, progressListener);

        }
    }

    /**
     * The file length is captured at construction and passed to HttpUtils.copy along with the
     * listener for progress reporting.
     */
    private static class FileUploadBody extends FileBody {
        long length;
        ResponseCallback progressListener;

        public FileUploadBody(File in, String mimeType, ResponseCallback listener) {
            super(in, mimeType);
            this.length = in.length();
            this.progressListener = listener;

        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            if (out == null) {
                throw new IllegalArgumentException("Output stream may not be null");
            }

            InputStream ifs;
            // getInputStream opens the file given to the FileBody constructor.
            ifs = getInputStream();
            HttpUtils.copy(ifs, out, this.length, progressListener);
        }
    }
}
