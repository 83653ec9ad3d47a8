package com.rm20.lt;

public final class ServerUrls
{
	/**
	 * Base URLs end with a version path and no trailing slash.
	 */
	public static final String[] urls = new String[] { "https://app.backend.example/v1", "https://app-fallback.backend.example/v1" };
}
