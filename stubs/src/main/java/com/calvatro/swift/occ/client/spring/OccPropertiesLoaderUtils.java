package com.calvatro.swift.occ.client.spring;

/**
 * Stand-in for the maker's config-centre loader: the namespace is the system property
 * {@code occ.namespace}.
 */
public class OccPropertiesLoaderUtils {

	/** The namespace, or null when unset. */
	public static String getNamespace() {
		return System.getProperty("occ.namespace");
	}
}
