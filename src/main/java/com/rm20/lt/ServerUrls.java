package com.rm20.lt;

public final class ServerUrls
{
	/**
	 * Base URLs end with a version path and no trailing slash.
	 */
	public static final String[] urls = new String[] { "https://app.backend.example/v1", "https://app-fallback.backend.example/v1" };

	/**
	 * The content host (status message, remote config, tube map images), with a trailing slash.
	 * The JVM setting lt.content points it elsewhere.
	 */
	public static final String content = System.getProperty("lt.content", "https://storage.example/content/");
}
