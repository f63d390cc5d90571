/*
 * Stand-in for the Google Analytics v3 SDK's MapBuilder: builds one hit as measurement protocol
 * fields.
 */
package com.google.analytics.tracking.android;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects hit fields through chained calls, where a null value removes a field, and build returns
 * a copy; each static create method presets the hit type under &t and turns numbers into text.
 */
public class MapBuilder {

	private final Map<String, String> fields = new HashMap<String, String>();

	public MapBuilder set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
		return this;
	}

	public MapBuilder setAll(Map<String, String> values) {
		fields.putAll(values);
		return this;
	}

	/** Takes the utm_ parameters of a referrer's query as campaign fields. */
	public MapBuilder setCampaignParamsFromUrl(String query) {
		Uri uri = Uri.parse("?" + query);
		String[][] names = { { "utm_campaign", "&cn" }, { "utm_source", "&cs" }, { "utm_medium", "&cm" },
				{ "utm_term", "&ck" }, { "utm_content", "&cc" }, { "utm_id", "&ci" } };
		for (String[] name : names) {
			set(name[1], uri.getQueryParameter(name[0]));
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}

	private static String text(Object value) {
		return value == null ? null : value.toString();
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", text(value));
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createTransaction(String transactionId, String affiliation, Double revenue,
			Double shipping, Double tax, String currencyCode) {
		return new MapBuilder().set("&t", "transaction").set("&ti", transactionId).set("&ta", affiliation)
				.set("&tr", text(revenue)).set("&ts", text(shipping)).set("&tt", text(tax)).set("&cu", currencyCode);
	}

	public static MapBuilder createItem(String transactionId, String name, String sku, String category,
			Double price, Long quantity, String currencyCode) {
		return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
				.set("&iv", category).set("&ip", text(price)).set("&iq", text(quantity)).set("&cu", currencyCode);
	}
}
