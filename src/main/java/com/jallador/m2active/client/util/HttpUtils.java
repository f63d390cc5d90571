package com.jallador.m2active.client.util;

import com.jallador.m2active.client.http.ResponseCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for building HTTP requests and reading their headers.
 */
public class HttpUtils {

	private static final String UNRESERVED = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_.~";

	/**
	 * Percent-encodes the characters of s outside the unreserved set: with keep, all but those in
	 * chars; without, only those in chars.
	 */
	public static String escape(String s, String chars, boolean keep) {
		StringBuilder out = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
			char c = (char) (b & 0xff);
			if (UNRESERVED.indexOf(c) >= 0 || keep == (chars.indexOf(c) >= 0)) {
				out.append(c);
			} else {
				out.append('%').append(toHex(new byte[] { b }));
			}
		}
		return out.toString();
	}

	/** The value of name="value" (or name=value) in a header such as a challenge. */
	public static String getHeaderParameter(String name, String header) {
		Matcher m = Pattern.compile("(?:^|[\\s,])" + Pattern.quote(name) + "=\"?([^\",]*)\"?").matcher(header);
		return m.find() ? m.group(1) : null;
	}

	public static String toHex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			out.append(String.format("%02X", b & 0xff));
		}
		return out.toString();
	}

	/** Copies in to out, telling listener the share of length copied when length is known. */
	public static void copy(InputStream in, OutputStream out, long length, ResponseCallback listener) {
		byte[] buffer = new byte[4096];
		long copied = 0;
		try {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				copied += n;
				if (length > 0 && listener != null) {
					listener.setProgress((float) copied / length);
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
