/*
 * Reports whether any network interface is up and not loopback; the first match returns true, and
 * a SocketException yields false.
 */
package com.fentaza.AlfarizkiDev;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable()
    {
        try
        {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration, returned when no interface is found, ends the scan with false.
            while (interfaces != null && interfaces.hasMoreElements())
            {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback())
                    return true;
            }
        }
        catch (SocketException e)
        {
        }
        return false;
    }
}
