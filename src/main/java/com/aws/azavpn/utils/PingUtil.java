/*
 * Times how long a server entry's address takes to answer, so entries can be compared by response
 * time.
 */
package com.aws.azavpn.utils;

import com.aws.azavpn.pojo.api_response_pojo;

import java.net.InetAddress;

public class PingUtil {

    public static final int TIMEOUT_MS = 3000;
    public static final float UNREACHABLE = 10000f;

    // Round trip to the server's address in ms; UNREACHABLE when it can't be resolved or reached.
    public static float ping(api_response_pojo server) {
        // A null entry, a null address or a blank address returns the sentinel before any lookup
        // happens.
        if (server == null || server.getServer_ip() == null || server.getServer_ip().trim().isEmpty()) {
            return UNREACHABLE;
        }
        try {
            InetAddress address = InetAddress.getByName(server.getServer_ip().trim());
            long start = System.nanoTime();
            if (address.isReachable(TIMEOUT_MS)) {
                // The nanoTime difference divided by one million gives milliseconds; for example,
                // 25,000,000 ns gives 25.0.
                return (System.nanoTime() - start) / 1000000f;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return UNREACHABLE;
    }
}
