package com.jallador.m2active.client.download;

/**
 * The file that a download is written to.
 */
public class DownloadTarget {

	private final String path;

	public DownloadTarget(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
