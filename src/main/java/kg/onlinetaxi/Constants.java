/*
 * App-wide static settings: an encoded key plus a decoded form computed once at class load, one
 * city name with its coordinates, an office position, fare and waiting numbers, a distance limit
 * and two display flags.
 */
package kg.onlinetaxi;

import com.google.android.gms.maps.model.LatLng;

import kg.onlinetaxi.utils.HF;

public class Constants {
    public static final String ENCODED_KEY = "6148523063446f764c7a59344c6a45344d79347a4f4334784d79383d";
    public static final int DEFAULT_2GIS = 0;

    /**
     * Runs once when the class is first loaded, passing ENCODED_KEY through the two HF calls in
     * turn, inner first; the field is not final, so other code may reassign it.
     */
    public static String decodedKey = HF._v1334(HF._v9334(ENCODED_KEY));

    public static final String[] CITIES = {
            "г.Бишкек"
    };

    public static final LatLng[] citiesLocations = {
            new LatLng(42.875398, 74.611545)
    };

    public static final LatLng OFFICE_LAT_LNG = new LatLng(42.881864, 74.557588);

    public static final int FREE_WAITING_MINUTES = 5;
    public static final int INITIAL_PRICE = 35;
    public static final int FOR_KM = 12;
    public static final int WAIT_PRICE = 3;

    public static final int BOARD_INITIAL_PRICE = 35;
    public static final int BOARD_FOR_KM = 12;

    /**
     * Unlike most fields here, this flag and the next are not final, so other code can switch them
     * at runtime.
     */
    public static boolean SHOW_REGISTRATION = true;

    public static boolean SHOW_MAP_INSTEAD_REGISTRATION = false;

    public static final int ON_PLACEABLE_DISTANCE_LIMIT = 350;

    public static final boolean PROVERKA = false;

    public static final String PROVERKA_IP = "";
}
