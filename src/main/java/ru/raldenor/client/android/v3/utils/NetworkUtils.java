/*
 * Scans the local network that shares the first three octets of this device's IPv4 address.
 * getClientIP picks an interface address whose text starts with 192, 172 or 10., and getSubnet
 * cuts off its last octet. findFreeHost and findHost then vary the last octet over that prefix.
 * findFreeHost looks for one address that does not answer a reachability probe. findHost runs one
 * HostChecker per address on a thread pool, and they all add into one shared synchronized list
 * every host and port pair that accepts a TCP connection. main runs these steps in that order and
 * prints the results.
 */
package ru.raldenor.client.android.v3.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.raldenor.client.android.v3.record.config.HostPortRecord;

public class NetworkUtils {

    /**
     * With no matching client IP, getSubnet yields null, so findFreeHost prints null and findHost
     * prints an empty list.
     */
    public static void main(final String[] args) throws IOException {
        final NetworkUtils util = new NetworkUtils();
        final String hostAddress = util.getClientIP();
        final String free = util.findFreeHost(hostAddress);
        System.out.println("Free host: " + free);
        final List<HostPortRecord> hosts = util.findHost(hostAddress,
                Arrays.asList(new Integer[] { 9100, 6001 }));
        System.out.println(hosts.toString());
    }

    public String getSubnet(final String ip) {
        if (!StringUtils.isEmpty(ip)) {
            return ip.substring(0, ip.lastIndexOf("."));
        } else {
            // Null and whitespace-only input both land here, and both callers treat null as having
            // no subnet to scan.
            return null;
        }
    }

    public String getClientIP() throws IOException {
        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
                .hasMoreElements();) {
            NetworkInterface ni = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr
                    .hasMoreElements();) {

                InetAddress inetAddress = enumIpAddr.nextElement();
                // InetAddress.toString renders hostname/address, starting with a slash when no
                // hostname is attached, so each prefix is tested with and without the slash and
                // the slash is cut off when present.
                String sAddress = inetAddress.toString();
                // The first address, in interface and address enumeration order, that matches any
                // of the prefixes is returned; addresses matching none, such as IPv6 ones, are
                // passed over.
                if (sAddress.startsWith("/192")) {
                    return sAddress.substring(1);
                }
                if (sAddress.startsWith("192")) {
                    return sAddress;
                }
                if (sAddress.startsWith("/172")) {
                    return sAddress.substring(1);
                }
                if (sAddress.startsWith("172")) {
                    return sAddress;
                }
                if (sAddress.startsWith("/10.")) {
                    return sAddress.substring(1);
                }
                if (sAddress.startsWith("10.")) {
                    return sAddress;
                }
            }
        }
        // Null when no interface has a matching address; callers pass this straight into
        // getSubnet.
        return null;
    }

    public String findFreeHost(final String hostAddress) {
        final String subnet = getSubnet(hostAddress);
        if (subnet == null) {
            return null;
        }
        // Only last octets 50 to 254 are offered, tried one at a time, and the first address
        // giving no answer within 10 seconds is returned.
        for (int i = 50; i < 255; i++) {
            final String host = subnet + "." + i;
            try {
                final InetAddress address = InetAddress.getByName(host);
                if (address.isReachable(10000) == false) {
                    return host;
                }
            } catch (final IOException e) {
                // An address that cannot be resolved or probed is skipped rather than reported as
                // free.
                continue;
            }
        }
        // Null when every candidate answered the probe.
        return null;
    }

    public List<HostPortRecord> findHost(final String hostAddress, final List<Integer> ports) {
        final String subnet = getSubnet(hostAddress);
        if (subnet == null) {
            return new ArrayList<>();
        }

        // All HostChecker tasks write into this one list from pool threads, so it is wrapped for
        // synchronized access; entries appear in completion order, not octet order.
        final List<HostPortRecord> hostList = Collections
                .synchronizedList(new ArrayList<HostPortRecord>());
        // 130 threads for 254 tasks, so the remaining addresses queue until a thread frees up.
        final ExecutorService eservice = Executors.newFixedThreadPool(130);
        for (int i = 1; i < 255; i++) {
            final String host = subnet + "." + i;
            eservice.execute(new HostChecker(hostList, host, ports, 10000));
        }

        // shutdown lets queued tasks still run but accepts no new ones; awaitTermination then
        // waits at most 60 seconds for all of them.
        eservice.shutdown();
        try {
            eservice.awaitTermination(60L, TimeUnit.SECONDS);
            System.out.println("COMPLETED");
            // After the wait, shutdownNow interrupts any checker still running, and the list is
            // returned with whatever pairs were found by then.
            eservice.shutdownNow();
        } catch (final InterruptedException e) {
            System.out.println("INTERRUPTED");
            eservice.shutdownNow();
            // Restores the interrupt flag so the caller can see it; the partly filled list is
            // still returned.
            Thread.currentThread().interrupt();
        }
        return hostList;
    }

    /**
     * Checks one address: it gives up when the address does not answer a reachability probe within
     * timeout, otherwise it tries a TCP connect to each port in list order and records every port
     * that accepts. As an inner class it needs an enclosing NetworkUtils instance, which findHost
     * supplies.
     */
    public class HostChecker implements Runnable {
        private List<HostPortRecord> hostList;
        private List<Integer> portList;
        private int timeout;
        private String host;

        public HostChecker(final List<HostPortRecord> hostList, final String host,
                final List<Integer> portList, final int timeout) {
            this.timeout = timeout;
            this.hostList = hostList;
            this.portList = portList;
            this.host = host;
        }

        @Override
        public void run() {
            final InetAddress address;
            try {
                address = InetAddress.getByName(host);
                if (address.isReachable(timeout) == false) {
                    return;
                }
            } catch (final IOException e) {
                return;
            }
            for (final Integer port : portList) {
                Socket socket = null;
                try {
                    socket = new Socket();
                    // Connect and read timeouts are fixed at 10 seconds here; the timeout field
                    // only governs the reachability probe.
                    socket.setSoTimeout(10000);
                    socket.connect(new InetSocketAddress(host, port), 10000);

                    // connect either completes or throws, so refused or timed-out ports end in the
                    // empty catch below and are skipped without a record.
                    if (socket.isConnected()) {
                        hostList.add(new HostPortRecord(host, port));
                        socket.close();
                    } else {
                        continue;
                    }
                } catch (final IOException e) {
                }
            }
        }
    }
}
