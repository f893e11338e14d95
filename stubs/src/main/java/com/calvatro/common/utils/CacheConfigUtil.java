package com.calvatro.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.ClassUtils;

/**
 * Stand-in for the maker's cache config locator.
 */
public class CacheConfigUtil {

	/** Opens the classpath resource at path, else the file at path. */
	public static InputStream parsePathToStream(String path) throws IOException {
		String resource = path.startsWith("/") ? path.substring(1) : path;
		InputStream in = ClassUtils.getDefaultClassLoader().getResourceAsStream(resource);
		return in != null ? in : new FileInputStream(path);
	}
}
