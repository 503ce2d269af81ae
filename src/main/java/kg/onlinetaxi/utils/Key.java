/*
 * String constants that name preference files and the entries stored in them. For example,
 * CITY_PREFS_KEYS is passed to getSharedPreferences by the emergency map screen, which then reads
 * its "city" entry. Saved data is looked up by these exact strings, so changing a value makes
 * entries already stored under the old string unreachable.
 */
package kg.onlinetaxi.utils;

/**
 * The values are not derived from the constant names: some match their names in upper case, while
 * others use a different spelling or casing altogether.
 */
public class Key {

    public final static String LAST_ACTIVITY_NAME = "last_activity_name";
    public final static String LAST_APP_VERSION = "last_app_version";

    public final static String STATUS_TOGGLE="status_toggle";
    public final static String STATUS_PREFS="status_prefs";
    public final static String AUTH_PREFS="auth_prefs";
    /**
     * The value "city_prefs" differs from the constant's name; the emergency map screen opens the
     * file by this value.
     */
    public final static String CITY_PREFS_KEYS="city_prefs";
    public final static String TARIFF_PREFS = "tariff_prefs";
    /**
     * This value, like DOPLATA_PREFS, carries a package-style prefix, and it must keep that exact
     * spelling for stored data to be found.
     */
    public final static String APP_PREFS = "kg.onlinetaxi.vsetaxinew_app_prefs";
    public final static String STORED_ORDER_PREFS = "order_save_preferences";

    /**
     * The keys below store the fields of one remembered location separately: latitude, longitude,
     * bearing, accuracy, speed, time and provider.
     */
    public final static String LAST_LOCATION_PREFS = "my_last_location_prefs";
    public final static String LAST_LOCATION_LAT = "lastLocation_lat";
    public final static String LAST_LOCATION_LNG = "lastLocation_lng";
    public final static String LAST_LOCATION_BEARING = "lastLocation_bearing";
    public final static String LAST_LOCATION_ACCURACY = "lastLocation_accuracy";
    public final static String LAST_LOCATION_SPEED = "lastLocation_speed";
    public final static String LAST_LOCATION_TIME = "lastLocation_time";
    public final static String LAST_LOCATION_PROVIDER = "last_location_provider";


    /**
     * Here the value is identical to the constant's name in upper case, unlike most keys in this
     * class.
     */
    public final static String LAST_AUTH_DATE = "LAST_AUTH_DATE";
    public final static String AUTH_TOKEN = "auth_token";
    public final static String EVENTS = "events";
    public final static String MESSAGES = "messages";
    public final static String NEW_MESSAGE = "new_message";
    public final static String UNREAD_EVENTS_COUNT = "unread_events_count";
    public final static String ADDITIONAL_ORDER_ACCEPTABLE = "additional_order_acceptable";

    public final static String INTERNET_SOUNDS = "internet_sounds";
    public final static String PROVERKA_SERVER_IP = "PROVERKA_SERVER_IP";
    public final static String GPS_SOUNDS = "gps_sounds";

    public final static String TARIFFS = "tariffs";
    public final static String TARIFFS_STRINGS = "tariffs_strings";
    /**
     * The leading underscore is part of the stored string, so these three values keep it.
     */
    public final static String _ADDITIONAL_SETTINGS = "_tariff_additional_settings";
    public final static String _TARIFF_INITIAL_PRICE = "_tariff_initial_price";
    public final static String _TARIFF_KM_PRICE = "_tariff_km_price";
    public final static String BOARD_INITIAL_PRICE = "board_initial_price";
    public final static String BOARD_FOR_KM = "board_for_km";

    public final static String CURRENT_DOPLATA_REGION_ID = "current_doplata_region_id";
    /**
     * The constant's name says JSON, but its value ends in "strings"; code must use the constant
     * rather than retype the text.
     */
    public static final String DOPLATA_REGIONS_DATA_JSON = "doplata_regions_strings";
    public static final String HIGHEST_DOPLATA_REGION_ID = "HIGHEST_DOPLATA_REGION_ID";
    public final static String DOPLATA_PREFS = "kg.onlinetaxi.vsetaxinew_doplataPrefs";
    public final static String DOPLATA_VERSION = "doplata_version";
    public static final String START_DOPLATA_REGION_ID = "doplata_region_id_at_start";

    public final static String FREE_WAITING_MINUTES = "free_waiting_minutes";
    public final static String BOARD_TARIFF_ID = "board_tariff_id";
    public final static String TP_PHOTO_REQUIRED  = "tp_photo_required";
    public final static String CAR_PHOTO_REQUIRED  = "car_photo_required";
    public final static String ID_PHOTO_REQUIRED = "id_photo_required";

    public final static String ORDER_STATUS = "order_status";
    public final static String PAYMENT_TYPE = "payment_type";
    public static final String ORDER_DISTANCE_SUM = "ORDER_DISTANCE_SUM";
    public static final String ORDER_DISTANCE_AREA_PRICED_USED_KM = "ORDER_DISTANCE_AREA_PRICED_USED_KM";
    public static final String HOME_LATITUDE = "HOME_LATITUDE";
    public static final String HOME_LONGITUDE = "HOME_LONGITUDE";
    public static final String HOME_TITLE = "HOME_TITLE";
    public static final String WORK_LATITUDE = "WORK_LATITUDE";
    public static final String WORK_LONGITUDE = "WORK_LONGITUDE";
    public static final String WORK_TITLE = "WORK_TITLE";
    /**
     * These two values are camelCase, unlike their snake_case neighbours, and the exact casing
     * matters for lookups.
     */
    public final static String ORDER_TOTAL_SECONDS = "orderTimeInSeconds";
    public final static String ORDER_TOTAL_WAIT_SECONDS = "waitingTimeInSeconds";
    public final static String ORDER_TOTAL_PRICE = "total_price";
    public final static String ORDER_TOTAL_DISTANCE = "total_distance";

    /**
     * ORDER_ID holds the string "customer_id", so whatever is stored or read under this constant
     * uses that text.
     */
    public final static String ORDER_ID = "customer_id";


    /**
     * The value is "for_km", not the constant's name.
     */
    public static final String KM_PRICE = "for_km";
    public static final String TIME_PRICE_FOR_MINUTE = "time_price_for_minute";
    public static final String WAIT_PRICE = "wait_price";
    public static final String INITIAL_PRICE = "initial_price";
    public static final String FIXED_PRICE = "fixed_price";
    public static final String ORDER_TARIFF_ID = "order_tariff_id";

    public final static String DEVICE_NAME = "device_name";


    public final static String USERNAME = "username";
    public final static String USER_TYPE = "user_type";
    public final static String PASSWORD = "password";
    public final static String CODE = "code";
    public final static String ROUTE = "route";

    /**
     * Generic coordinate and motion keys, separate from the LAST_LOCATION group above, whose
     * values carry a "lastLocation_" prefix.
     */
    public final static String LATITUDE = "latitude";
    public final static String LONGITUDE = "longitude";
    public final static String BEARING = "bearing";
    public final static String SPEED = "speed";
    public final static String ONLY_MINE = "only_mine";

    public static final String CASHLESS_PAID_SUM = "cashless_paid_sum";
    public static final String TOTAL_SUM = "total_sum";
    public static final String ACTIVE_ORDER_PAYMENT_TYPE = "active_order_payment_type";
    public static final String ORDER_TOTAL_PRICE_OR_FIX = "total_price_or_fix";
    public static final String FILTER_ORDERS_TO_MY_POINT = "FILTER_ORDERS_TO_MY_POINT";
    public static final String FILTER_ORDERS_TO_MY_POINT_LAT = "FILTER_ORDERS_TO_MY_POINT_LAT";
    public static final String FILTER_ORDERS_TO_MY_POINT_LON = "FILTER_ORDERS_TO_MY_POINT_LON";
    public static final String FILTER_ORDERS_TO_MY_POINT_TITLE = "FILTER_ORDERS_TO_MY_POINT_TITLE";
    public static final String USE_FEATURE_ORDER_TO_MY_POINT = "USE_FEATURE_ORDER_TO_MY_POINT";
    public static final String LAST_SERVER_LOCATION_SENT_DATE = "last_server_location_sent_date";
    public final static String ORDER_SKIP_TIME = "order_skip_time";
    public final static String EVENT_FILTER = "EVENT_FILTER";
    public final static String NAV_TYPE = "NAV_TYPE";
    public final static String ON_PLACEABLE_DISTANCE_LIMIT = "onplaceable_distance_limit";
    public final static String LAST_PROBKA_SENT_DATE = "last_probka_sent_date";
    public final static String ORDER_SPREAD_RADIUS = "order_spread_radius";
    public final static String ORDER_TO_ADDRESS_CANCELLED = "ORDER_TO_ADDRESS_CANCELLED";
    public static final String SECOND_ORDER_PHONE = "SECOND_ORDER_PHONE";
    public static final String ACTION_EXIT = "action_exit";

}
