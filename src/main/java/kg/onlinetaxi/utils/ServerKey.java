/*
 * Holds one key string, separate from Key.ORDER_TOTAL_SECONDS.
 */
package kg.onlinetaxi.utils;

public class ServerKey {
    public static final String TOTAL_TIME_IN_SECONDS = "total_time_in_seconds";
}
