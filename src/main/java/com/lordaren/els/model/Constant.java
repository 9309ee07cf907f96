/*
 * Shared limits and property keys: reply buffer size, inflated body cap, and message property
 * names.
 */
package com.lordaren.els.model;

public class Constant {

    public static final int MAX_UDP_PAYLOAD_BYTES = 508;
    public static final int MAX_UDP_DECOMPRESSED_PAYLOAD_BYTES = 8192;

    public static final String KEY_SUCCESS_CRITERIA = "s_crit";
    public static final String KEY_TTL = "ttl";
    public static final String KEY_SERVICE_NAME = "service";
}
