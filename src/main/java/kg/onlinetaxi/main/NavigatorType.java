/*
 * Target kinds for NavigatorActivity, picked from the NAV_TYPE intent extra.
 */
package kg.onlinetaxi.main;

public enum NavigatorType {
    to_client,
    to_point_b
}
