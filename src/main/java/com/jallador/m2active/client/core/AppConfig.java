/*
 * Lazily loads settings.properties from the classpath beside this class into one shared Properties
 * object; each getter returns a key's value, or null when the key is absent.
 */
package com.jallador.m2active.client.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The client's settings, read once from settings.properties beside this class.
 */
public class AppConfig {

	private static AppConfig instance;
	private final Properties settings = new Properties();

	private AppConfig() {
		try (InputStream in = AppConfig.class.getResourceAsStream("settings.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new RuntimeException("Cannot read settings.properties", e);
		}
	}

	/**
	 * Synchronized so threads racing on the first call build one instance.
	 */
	public static synchronized AppConfig getInstance() {
		if (instance == null) {
			instance = new AppConfig();
		}
		return instance;
	}

	public String getServiceName() {
		return settings.getProperty("service_name");
	}

	/**
	 * The test harness reads this to pick the backend port.
	 */
	public String getBackendUrl() {
		return settings.getProperty("backend_url");
	}

	public String getRealm() {
		return settings.getProperty("realm");
	}

	public String getVersion() {
		return settings.getProperty("version");
	}
}
