package com.calvatro.util.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.StringUtils;

/** Stand-in for the maker's com.calvatro.util library: local and client IP addresses. */
public class IPUtils {

	/** The IPv4 address of the first up, non-loopback interface; "127.0.0.1" when there is none. */
	public static String getAnyLocalIP() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback()) {
					for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
						if (addr instanceof Inet4Address) {
							return addr.getHostAddress();
						}
					}
				}
			}
		} catch (SocketException e) {
			// fall back below
		}
		return "127.0.0.1";
	}

	/** The first X-Forwarded-For entry, else X-Real-IP, else the remote address. */
	public static String getRealIP(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (StringUtils.hasText(ip)) {
			return ip.split(",")[0].trim();
		}
		ip = request.getHeader("X-Real-IP");
		return StringUtils.hasText(ip) ? ip.trim() : request.getRemoteAddr();
	}
}
