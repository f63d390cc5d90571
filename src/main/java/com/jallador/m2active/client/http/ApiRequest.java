/*
 * Holds one HTTP request's settings and, after it runs, its response. send hands the request to an
 * HttpRequestTask on a shared cached thread pool; finish either resends while retries remain after
 * an error or posts callback.httpFinished to the main looper. The setters after the callback field
 * carry the response back into the request, and prepare clears the result fields before a new run.
 */
package com.jallador.m2active.client.http;

import android.os.Handler;
import android.os.Looper;

import com.jallador.m2active.client.core.BinaryResult;
import com.jallador.m2active.client.download.DownloadTarget;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import script.lua.runtime.vm.LuaTable;

/**
 * One HTTP request: send() runs it in an HttpRequestTask off the main thread, and the callback
 * hears on the main thread when it has finished, with the response and its result kept here.
 */
public class ApiRequest implements ResponseCallback {

	/**
	 * Static, so it applies to every request in the process at once.
	 */
	public static boolean acceptSelfSignedSSLCertificates = false;
	/**
	 * Shared by all requests; idle threads are reused and new ones made as needed, so requests do
	 * not queue behind each other.
	 */
	private static final ExecutorService executor = Executors.newCachedThreadPool();

	public String realm;
	private final String url;
	protected String method = "GET";
	private final ArrayList<Parameter> queryParameters = new ArrayList<Parameter>();
	private final Hashtable<String, String> headers = new Hashtable<String, String>();
	/**
	 * Username at index 0 and password at 1, as RequestCredentialsProvider reads them.
	 */
	private String[] credentials;
	private boolean needsBasicAuth = false;
	private boolean useWebViewUserAgent = false;
	private boolean parseResponse = true;
	/**
	 * Long.MAX_VALUE leaves the request without a practical time limit until setTimeout is called.
	 */
	private long timeout = Long.MAX_VALUE;
	private DownloadTarget downloadTarget;
	/**
	 * Number of extra sends after a failed one, counted down by finish.
	 */
	private int retries = 0;
	private HttpCallback callback;

	private int statusCode;
	private int error;
	private int contentLength;
	private Hashtable responseHeaders;
	private long serverTime;
	private float progress;
	private String responseBody;
	private Object result;
	private LuaTable luaResult;
	private BinaryResult binaryResult;

	/** A file to send, with its media type. */
	public static class FilePart {
		private final File file;
		private final String mimeType;

		public FilePart(File file, String mimeType) {
			this.file = file;
			this.mimeType = mimeType;
		}

		public File getFile() {
			return file;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/** Media to send: type 1 is a JPEG image read from a stream, any other a video file. */
	public static class StreamPart {
		private final int type;
		private final InputStream inputStream;
		private final FilePart media;

		public StreamPart(int type, InputStream inputStream, FilePart media) {
			this.type = type;
			this.inputStream = inputStream;
			this.media = media;
		}

		public int getType() {
			return type;
		}

		public InputStream getInputStream() {
			return inputStream;
		}

		public FilePart getMedia() {
			return media;
		}
	}

	/** A query parameter or form field: a value, a file or a stream. */
	public static class Parameter {
		public final String name;
		public final String value;
		public final FilePart file;
		public final StreamPart stream;

		public Parameter(String name, String value, FilePart file, StreamPart stream) {
			this.name = name;
			this.value = value;
			this.file = file;
			this.stream = stream;
		}
	}

	public ApiRequest(String url) {
		this.url = url;
	}

	/** Response types by content type: 0 JSON, 2 XML, -1 for the ones the task tells apart. */
	public static int getResponseType(String contentType) {
		// Lower-cases first, so application/vnd.x+JSON gives 0 and application/atom+xml gives 2,
		// while text/xml gives -1 because it ends in /xml, not +xml; contentType must not be null.
		if (contentType.toLowerCase().endsWith("+json")) {
			return 0;
		}
		return contentType.toLowerCase().endsWith("+xml") ? 2 : -1;
	}

	public static String getAcceptSuffix() {
		// Starts with a comma so it can be appended to an existing Accept list.
		return ",application/*+json,application/*+xml";
	}

	/** Clears what an earlier run of this request left. */
	public void prepare() {
		// progress, contentLength, responseHeaders and serverTime are not reset here.
		statusCode = 0;
		error = 0;
		responseBody = null;
		result = null;
		luaResult = null;
		binaryResult = null;
	}

	public void send() {
		// Each call submits a new task, including the resends from finish.
		executor.execute(new HttpRequestTask(this));
	}

	/** Runs again while retries are left after an error, else tells the callback. */
	public void finish() {
		// With setRetries(2) and an error every time, the request is sent three times and the
		// callback then gets that last error.
		if (error != 0 && retries > 0) {
			retries--;
			send();
			return;
		}
		// Whichever thread calls finish, the callback runs on the main thread; with no callback
		// set the result is dropped.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.httpFinished(ApiRequest.this, error);
				}
			}
		});
	}

	public String getBaseUrl() {
		return url;
	}

	/**
	 * Same value as getBaseUrl; query parameters stay in queryParameters and are not added here.
	 */
	public String getUrl() {
		return url;
	}

	public void addQueryParameter(String name, String value) {
		// A value-only parameter, with the file and stream parts null.
		queryParameters.add(new Parameter(name, value, null, null));
	}

	/**
	 * Returns the list itself, so additions through it reach the request.
	 */
	public ArrayList getQueryParameters() {
		return queryParameters;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public String getHeader(String name) {
		return headers.get(name);
	}

	public void setHeader(String name, String value) {
		// Hashtable rejects null names and values with a NullPointerException.
		headers.put(name, value);
	}

	public Hashtable getHeaders() {
		return headers;
	}

	/** The credentials answer a server's challenge, and go once with the next request. */
	public void setCredentials(String username, String password) {
		credentials = new String[] { username, password };
		needsBasicAuth = true;
	}

	public String[] getCredentials() {
		return credentials;
	}

	public boolean needsBasicAuth() {
		return needsBasicAuth;
	}

	public void setNeedsBasicAuth(boolean needsBasicAuth) {
		this.needsBasicAuth = needsBasicAuth;
	}

	public boolean useWebViewUserAgent() {
		return useWebViewUserAgent;
	}

	public void setUseWebViewUserAgent(boolean useWebViewUserAgent) {
		this.useWebViewUserAgent = useWebViewUserAgent;
	}

	public boolean shouldParseResponse() {
		return parseResponse;
	}

	public void setParseResponse(boolean parseResponse) {
		this.parseResponse = parseResponse;
	}

	public DownloadTarget getDownloadTarget() {
		return downloadTarget;
	}

	public void setDownloadTarget(DownloadTarget downloadTarget) {
		this.downloadTarget = downloadTarget;
	}

	public void setRetries(int retries) {
		this.retries = retries;
	}

	public void setCallback(HttpCallback callback) {
		this.callback = callback;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public void setContentLength(int contentLength) {
		this.contentLength = contentLength;
	}

	public void setResponseHeaders(Hashtable responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public float getProgress() {
		return progress;
	}

	@Override
	public void setProgress(float progress) {
		// Implements ResponseCallback, through which a transfer reports how far it has got.
		this.progress = progress;
	}

	/** The response body that the task read, as text. */
	public String getBody() {
		// Null until a run has set it, and again after prepare.
		return responseBody;
	}

	public void setResponseBody(String responseBody) {
		this.responseBody = responseBody;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public LuaTable getLuaResult() {
		return luaResult;
	}

	public void setLuaResult(LuaTable luaResult) {
		this.luaResult = luaResult;
	}

	public BinaryResult getBinaryResult() {
		return binaryResult;
	}

	public void setBinaryResult(BinaryResult binaryResult) {
		this.binaryResult = binaryResult;
	}
}
