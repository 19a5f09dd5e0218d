/*
 * Fixed service endpoints and SDK version; the hub endpoint appends a play path to the API prefix.
 */
package cn.selvilix.streaming.misc;

public class Constant {

    public static final String URL_PREFIX = "http://api.cloudplay.example";

    public static final String URL_HUB = URL_PREFIX + "/play/v1";

    public static final String URL_STAT_TEMPLATE = "http://stat.cloudplay.example/stat";

    public static final String SDK_VERSION = "3.0";
}
