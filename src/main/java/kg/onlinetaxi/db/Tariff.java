/*
 * ObjectBox entity holding one tariff: a primitive long id, a unique indexed siteId, a title, and
 * pricing values that are mostly doubles with default values. TariffCursor reads and writes these
 * public fields directly.
 */
package kg.onlinetaxi.db;

import io.objectbox.annotation.Entity;
import io.objectbox.annotation.Id;
import io.objectbox.annotation.Index;
import io.objectbox.annotation.Unique;

@Entity
public class Tariff {

    /**
     * Used by ObjectBox, whose model flags Tariff with USE_NO_ARG_CONSTRUCTOR; fields keep the
     * defaults below until they are set.
     */
    public Tariff(){}
    /**
     * Same as the next constructor but leaves all_driver at false.
     */
    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km, double minimal_price){
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;
        this.minimal_price = minimal_price;
    }

    public Tariff(int siteId, String title, double initial_price, double per_km_price, double wait_min_price, double per_min_price, double allowance, double free_km, boolean all_driver, double minimal_price){
        this.siteId = siteId;
        this.title = title;
        this.initial_price = initial_price;
        this.per_km_price = per_km_price;
        this.wait_min_price = wait_min_price;
        this.per_min_price = per_min_price;
        this.allowance = allowance;
        this.free_km = free_km;
        this.all_driver = all_driver;
        this.minimal_price = minimal_price;
    }

    /**
     * Stays 0 until the Tariff is stored; TariffCursor.put then writes the assigned id here.
     */
    @Id
    public long id;
    @Unique
    @Index
    public int siteId;

    public String title;
    /**
     * A Tariff made with the no-arg constructor starts with these values until they are set.
     */
    public double initial_price = 35;
    public double per_km_price = 12;
    public double wait_min_price = 3;
    public double per_min_price = 0;
    public double allowance = 0;
    public double free_km = 0;
    public boolean all_driver = false;
    public double minimal_price = 0;
}
