package org.sydaRio.util;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetUtil {

    /**
     * Returns port when it can be bound now, otherwise a free port the system picks.
     */
    public static int getLocalPort(int port) {
        try (ServerSocket socket = new ServerSocket(port)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            try (ServerSocket socket = new ServerSocket(0)) {
                return socket.getLocalPort();
            } catch (IOException ex) {
                return port;
            }
        }
    }

    /**
     * The IPv4 addresses of this machine's interfaces that are up, leaving out loopback and
     * link-local ones. With none of those, the address of the local host name is returned.
     */
    public static List<String> getLocalHostLANAddress() throws UnknownHostException {
        List<String> list = new ArrayList<>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLinkLocalAddress()) {
                        list.add(address.getHostAddress());
                    }
                }
            }
        } catch (SocketException e) {
            throw new UnknownHostException(e.getMessage());
        }
        if (list.isEmpty()) {
            list.add(InetAddress.getLocalHost().getHostAddress());
        }
        return list;
    }
}
