/*
 * Reads typed settings from JVM system properties through one shared instance; strings pass
 * straight through, while numbers are parsed only when their key is present.
 */
package com.welbenex.configer;

/**
 * Settings read from the JVM's system properties, for example -Dmain.thriftserver.port=9090.
 * A key that is not set gives the default; a number setting that is not a number throws
 * NumberFormatException.
 */
public class NConfig {

    private static final NConfig config = new NConfig();

    public static NConfig getConfig() {
        return config;
    }

    public String getString(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        String value = System.getProperty(key);
        // Trimming lets " 8 " parse as 8, but an empty or blank value still throws.
        return value == null ? defaultValue : Integer.parseInt(value.trim());
    }

    public long getLong(String key, long defaultValue) {
        String value = System.getProperty(key);
        return value == null ? defaultValue : Long.parseLong(value.trim());
    }
}
