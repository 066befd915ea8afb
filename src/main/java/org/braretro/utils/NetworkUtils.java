/*
 * Finds this host's IP address as text. getIpAddress resolves the local host name and then every
 * address bound to that name. It wraps each UnknownHostException in a NetworkUtilsException built
 * through NUExceptionAccessor. gimmeThisHostIP wraps that failure again, picks the first
 * site-local address that is not a loopback address, logs it at trace level and rejects any result
 * that is null, blank or shorter than seven characters.
 */
package org.braretro.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.braretro.exceptions.NetworkUtilsException;

public class NetworkUtils {

	private static Logger logger = Logger.getLogger(NetworkUtils.class);

	private static String className=NetworkUtils.class.getSimpleName();
	private static String logHeader=new StringBuilder(" MESSAGING MANAGEMENT LIBRARY: ").append(className).append("#").toString();

	private InetAddress[] getIpAddress() throws NetworkUtilsException 
	{
		String method="getIpAddress";

		String hostName;

		try {
			// The name is resolved first because getAllByName below needs it to list every address
			// for this host.
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) 
		{
			NetworkUtilsException nue= NUExceptionAccessor.getDefault().NetworkUtilsExceptionFacade(
					new StringBuilder("There was an UnknownHostException when we tried to obtain the 'hostname'"
							+ " for this host. The exception message was: ").append(e.getMessage()).toString(), className, method);

			throw nue;
		}


		try {
			// The resolver sets the order of this array, so it decides which address the loop in
			// gimmeThisHostIP picks.
			return InetAddress.getAllByName(hostName);
		} catch (UnknownHostException e) {

			NetworkUtilsException nue=NUExceptionAccessor.getDefault().NetworkUtilsExceptionFacade(new StringBuilder("There was an UnknownHostException when we tried to obtain the addresses array for this 'hostname': ").append(hostName).append(" .The exception message was: ").append(e.getMessage()).toString(), className, method);

			throw nue;
		}

	}

	public String gimmeThisHostIP() throws NetworkUtilsException {
		String method="gimmeThisHostIP";

		String hostIp=null;

		InetAddress[] addrs;
		try {
			addrs = getIpAddress();
		} catch (NetworkUtilsException e) 
		{
			NetworkUtilsException nue=NUExceptionAccessor.getDefault().NetworkUtilsExceptionFacade(new StringBuilder("There was an unknown error when we tried to obtain the local IP addresses array for this host. The exception message was: ").append(e.getMessage()).toString(), className, method);

			throw nue;
		}

		// first non-loopback, site-local address wins
		for (InetAddress addr : addrs) {

			if (addr!=null && !addr.isLoopbackAddress())
			{
				// Site-local covers the private ranges such as 10.x, 172.16–31.x and 192.168.x. If
				// no address qualifies, hostIp stays null and the check below throws.
				if (addr.isSiteLocalAddress())
				{
					hostIp=addr.getHostAddress();

					// An empty text form does not stop the loop, so a later site-local address can
					// still replace it.
					if (hostIp!=null && !hostIp.isEmpty())
					{
						break;
					}

				}
			}

		}

		
		// This is logged before validation, so a missing address shows as "null" in the trace.
		logger.trace(new StringBuilder(logHeader).append(method).append(": the IP address retrieved for this host is:").append(hostIp).toString());
		
		// 7 characters: the shortest dotted address, such as "1.2.3.4".
		if (hostIp==null || hostIp.trim().isEmpty() || hostIp.trim().length()<7)
		{
			NetworkUtilsException nue=NUExceptionAccessor.getDefault().NetworkUtilsExceptionFacade(new StringBuilder("There was an unknown error when we tried to obtain the local IP address for this host. The IP obtained was null, or empty, or absurd: ").append(hostIp).toString(), className, method);

			throw nue;
		}
		else return hostIp;
	}

}
