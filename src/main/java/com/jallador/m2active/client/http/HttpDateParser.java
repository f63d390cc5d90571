package com.jallador.m2active.client.http;

import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

import java.util.Date;

/**
 * Reads an HTTP date (RFC 1123, RFC 1036 or asctime); null for any other text.
 */
public class HttpDateParser {

	public static Date parse(String value) {
		try {
			return DateUtils.parseDate(value);
		} catch (DateParseException e) {
			return null;
		}
	}
}
