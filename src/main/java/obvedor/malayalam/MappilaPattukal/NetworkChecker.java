/*
 * Reports whether any non-loopback interface is up, using java.net alone; an interface being up
 * does not show that a remote server can be reached.
 */
package obvedor.malayalam.MappilaPattukal;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over.
 */
public class NetworkChecker {

	/**
	 * @return true when a network interface other than loopback is up
	 */
	public static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// A null enumeration, or a SocketException while reading interfaces, leaves the result
			// false.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
