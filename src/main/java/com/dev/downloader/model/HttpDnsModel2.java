/*
 * Keeps one static map, shared across threads, from host to its address array. update replaces a
 * host's whole entry, and lookup returns it, or null for an unknown host.
 */
package com.dev.downloader.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The downloader's table of pinned addresses by host.
 */
public class HttpDnsModel2 {
    private static final Map<String, String[]> ipsByHost = new ConcurrentHashMap<>();

    public static void update(String host, String[] ips) {
        ipsByHost.put(host, ips);
    }

    public static String[] lookup(String host) {
        return ipsByHost.get(host);
    }
}
