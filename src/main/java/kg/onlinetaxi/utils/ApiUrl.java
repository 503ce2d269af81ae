/*
 * Central string constants for server endpoints. The first two are complete URLs of an external
 * map service. Base_Url is computed once, when ApiUrl is first loaded, by passing a constant
 * through HF._v9334 and then HF._v1334, and every other constant is that base with a path
 * appended.
 */
package kg.onlinetaxi.utils;

public class ApiUrl {
    /**
     * A complete URL for route calculation that does not depend on Base_Url.
     */
    public static final String DB_GIS_ROUTE_SERVICE_URL ="http://catalog.api.2gis.ru/2.0/transport/calculate_directions";
    public static final String probka_Url = "https://tjam.mis.2gis.ru/mcjam/";
    /**
     * The endpoints below use this value in their own initialisers, so it has to stay declared
     * before them.
     */
    public static final String Base_Url = HF._v1334(HF._v9334("6148523063446f764c7a59344c6a45344d79347a4f4334784d79383d"));
    /**
     * Each endpoint is simply the base plus a path, so any change to Base_Url moves all of them
     * together.
     */
    public static final String DRIVER_SET_OFFLINE_STATUS_API =Base_Url+"api/mobile/driver/statuses/offline";
    public static final String GET_DRIVER_DATA=Base_Url+"api/mobile/v1/authentication/authentications/driver_data";
    public static final String AUTHENTICATE_API=Base_Url+"api/mobile/v1/authentication/authentications/authenticate";
    public static final String ADD_TOKEN_TO_SERVER=Base_Url+"api/mobile/v1/gcm_token/tokens/add";
    public static final String ORDER_ON_BOARD=Base_Url+"api/mobile/ordering/orders/client_on_board";
    public static final String ORDER_ON_PLACE=Base_Url+"api/mobile/ordering/orders/on_place";
    public static final String ORDER_ACCEPT_API=Base_Url+"api/mobile/ordering/orders/accept";
    public static final String ORDER_ADDITIONAL_ACCEPT_API=Base_Url+"api/mobile/ordering/orders/additional";
    public static final String COMPLETE_ORDER=Base_Url+"api/mobile/ordering/orders/complete_order";
    public static final String STATUS_API=Base_Url+"api/mobile/driver/statuses/change";
    public static final String CHECK_BALANCE_API=Base_Url+"api/mobile/driver/balances/driver_info";
    public static final String HISTORY_BALANCE_API=Base_Url+"api/mobile/report/reports/balance_history";
    public static final String SET_LOCATION_API=Base_Url+"api/mobile/driver/locations/set";
    public static final String GET_BOARD_API=Base_Url+"api/mobile/ordering/orders/on_board";
    public static final String ON_FAKE_CALL_API=Base_Url+"api/mobile/ordering/orders/fake_call";
    public static final String ON_EMERGENCY_CALL_API=Base_Url+"api/mobile/driver/alarms/bg";
    public static final String ON_REGISTRATION_API=Base_Url+"api/mobile/driver/registrations/register";
    public static final String UPDATE_DRIVER_CAR_API=Base_Url+"api/mobile/driver/registrations/update";
    public static final String REQUEST_VERIFICATION_CODE_API=Base_Url+"api/mobile/driver/registrations/verification_code";
    public static final String ON_RECOMMENDATION_API=Base_Url+"api/mobile/driver/recommends/add";
    /**
     * Ends in "start_date=", so callers append the date value directly to this string.
     */
    public static final String HISTORY_API=Base_Url+"api/mobile/report/reports/order?start_date=";
    public static final String DOPLATA_LOAD=Base_Url+"api/mobile/doplata/doplatas/load";
    /**
     * Ends in "order_id=", so callers append the order id directly to form the full request URL.
     */
    public static final String ORDER_STATUS=Base_Url+"api/mobile/ordering/orders/get_order_status?order_id=";
}
