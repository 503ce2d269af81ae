/*
 * Describes a surcharge region as a polygon of map points plus a pricing rule chosen by type.
 * getDoplataSumByType turns that type into a single amount.
 */
package kg.onlinetaxi.includes.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class DoplataRegion {
    public String title = "", type = "add", region_id = "", comment;
    public int sum = 0;
    public double area_km_price, area_priced_max_km;


    public ArrayList<LatLng> points = new ArrayList<>();

    public DoplataRegion() {
        this.comment = "";
        this.area_km_price = 0;
        this.area_priced_max_km = 0;
    }

    /**
     * The points list is kept by reference, so later changes the caller makes to that list show up
     * in this region.
     */
    public DoplataRegion(String title, String type, String region_id, int sum, ArrayList<LatLng> points, String comment, double area_km_price, double area_priced_max_km) {
        this.title = title;
        this.type = type;
        this.region_id = region_id;
        this.sum = sum;
        this.points = points;
        this.comment = comment;
        this.area_km_price = area_km_price;
        this.area_priced_max_km = area_priced_max_km;
    }

    /**
     * "add" returns sum, so sum 50 gives 50.0. "area_priced" returns area_km_price. "fix" and any
     * unknown type return 0. type must be non-null because equals is called on it.
     */
    public double getDoplataSumByType() {
        double sumPrice = 0;
        if (type.equals("add")) {
            sumPrice = sum;
        } else if (type.equals("fix")) {
            // fixed regions add nothing here
        } else if (type.equals("area_priced")) {
            sumPrice = area_km_price;
        }
        return sumPrice;
    }
}
