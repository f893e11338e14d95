/*
 * Builds a lock holder id from the JVM runtime name, a local IP and the current thread id, caching
 * the first two in static fields.
 */
package com.calvatro.project.component.lock;

import com.calvatro.util.net.IPUtils;

import java.lang.management.ManagementFactory;

class LockHelper {

	private static String ip;
	private static String pid;

	static String getPid() {
		if (pid == null) {
			try {
				pid = ManagementFactory.getRuntimeMXBean().getName();
			} catch (Exception e) {
				// Fallback when the runtime name is unavailable: the first caller's thread id is
				// cached instead.
				pid = Thread.currentThread().getId() + "";
			}
		}
		return pid;
	}

	static String getIp() {
		if (ip == null) {
			ip = IPUtils.getAnyLocalIP();
		}
		return ip;
	}

	static String getLockId() {
		return getPid() + getIp() + Thread.currentThread().getId();
	}
}
