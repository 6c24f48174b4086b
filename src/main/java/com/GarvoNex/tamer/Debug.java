package com.GarvoNex.tamer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Checks on the device's state.
 */
public final class Debug {

	private Debug() { }

	/**
	 * @return True when a network interface other than loopback is up
	 */
	public static boolean isNetworkAvailable()
	{
		try
		{
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) { return true; }
			}
		}
		catch (SocketException e)
		{
		}
		return false;
	}
}
