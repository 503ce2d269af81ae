/*
 * Plain holder for a driver offer, with string fields and getters that return values as stored.
 * Unlike AvailableOrder, there is no "null" cleanup and no default for recommended. The order id
 * accessors use camelCase names, unlike the other accessors.
 */
package kg.onlinetaxi.includes.model;

public class OfferedDriver {
    private String longitude;
    private String latitude;
    private String address;
    private String unit;
    private String order_id;
    private String client_id;
    private String user_type;
    /**
     * No default value, so it stays null until the constructor or setRecommended sets it.
     */
    private String recommended;
    private String tariff_id;

    public OfferedDriver() {
    }

    /**
     * All parameters are Strings, and address comes first while coordinates come after order_id.
     * Swapped arguments still compile, so callers must follow this order exactly.
     */
    public OfferedDriver(String address,
                         String unit,
                         String order_id,
                         String longitude,
                         String latitude,
                         String client_id,
                         String user_type,
                         String recommended,
                         String tariff_id) {
        this.address = address;
        this.unit = unit;
        this.order_id = order_id;
        this.longitude = longitude;
        this.latitude = latitude;
        this.client_id = client_id;
        this.user_type = user_type;
        this.recommended = recommended;
        this.tariff_id = tariff_id;
    }

    /**
     * May return null or a literal "null" string; callers handle both.
     */
    public String getRecommended() {
        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

    public String getUser_type() {
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Named getOrderId/setOrderId, not getOrder_id like the other getters.
     */
    public String getOrderId() {
        return order_id;
    }

    public void setOrderId(String order_id) {
        this.order_id = order_id;
    }

    public String getTariff_id() {
        return tariff_id;
    }

    public void setTariff_id(String tariff_id) {
        this.tariff_id = tariff_id;
    }
}
