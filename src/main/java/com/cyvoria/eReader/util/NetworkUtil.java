package com.cyvoria.eReader.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {
	/** First IPv4 address of an active, non-loopback interface, or null when there is none. */
	public static String getLocalIpAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
					if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) return addr.getHostAddress();
				}
			}
		} catch (Exception e) {
			LogUtil.e("NetworkUtil", "getLocalIpAddress : " + e);
		}
		return null;
	}
}
