/*
 * Holds one order as plain strings. Several getters turn the literal text "null" into "" (or "0"
 * for the recommended value) and store that result back in the field, so the first read cleans the
 * value for later reads. Other getters return their field as stored. The two constructors differ
 * only in whether they set created_at. route, fixed_price and created_at are public fields with no
 * accessors.
 */
package kg.onlinetaxi.includes.model;

public class AvailableOrder {
    private String order_id;
    /**
     * Neither constructor sets this, so it stays "0" until setRecommended is called.
     */
    private String recommended = "0";
    private String telephone;
    private String address;
    private String longitude;
    private String latitude;
    private String user_type;
    private String client_id;
    private String tariff_id;
    /**
     * These have no getters and are read directly; created_at stays null when the shorter
     * constructor is used.
     */
    public String route, fixed_price, created_at;

    public AvailableOrder() {
    }

    /**
     * Leaves created_at null and recommended at its default "0".
     */
    public AvailableOrder(String order_id,
                          String telephone,
                          String address,
                          String longitude,
                          String latitude,
                          String user_type,
                          String client_id,
                          String tariff_id,
                          String route, String fixed_price) {
        this.order_id = order_id;
        this.telephone = telephone;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.user_type = user_type;
        this.client_id = client_id;
        this.tariff_id = tariff_id;
        this.route = route;
        this.fixed_price = fixed_price;
    }

    public AvailableOrder(String order_id,
                          String telephone,
                          String address,
                          String longitude,
                          String latitude,
                          String user_type,
                          String client_id,
                          String tariff_id,
                          String created_at,
                          String route, String fixed_price) {
        this.order_id = order_id;
        this.telephone = telephone;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
        this.user_type = user_type;
        this.client_id = client_id;
        this.tariff_id = tariff_id;
        this.created_at = created_at;
        this.route = route;
        this.fixed_price = fixed_price;


    }


    /**
     * Only the literal string "null" is replaced; a real Java null is returned unchanged, because
     * "null".equals(null) is false.
     */
    public String getRecommended() {
        if ("null".equals(recommended))
            recommended = "0";

        return recommended;
    }

    public void setRecommended(String recommended) {
        this.recommended = recommended;
    }

    /**
     * Writes "" back into the field, so a value such as "null" becomes "" here and on every later
     * call; a Java null is returned as is.
     */
    public String getOrder_id() {
        if ("null".equals(this.order_id))
            this.order_id = "";

        return order_id;
    }

    public void setOrder_id(String order_id) {
        this.order_id = order_id;
    }

    /**
     * Telephone, address and coordinates get no "null" check and come back exactly as stored.
     */
    public String getTelephone() {
        return telephone;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    /**
     * The same "null" to "" rule as getOrder_id, and the result is likewise stored back.
     */
    public String getUser_type() {
        if ("null".equals(user_type))
            this.user_type = "";
        return user_type;
    }

    public void setUser_type(String user_type) {
        this.user_type = user_type;
    }

    public String getClient_id() {
        if ("null".equals(client_id))
            this.client_id = "";

        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getTariff_id() {
        if ("null".equals(tariff_id))
            this.tariff_id = "";

        return tariff_id;
    }

    public void setTariff_id(String tariff_id) {
        this.tariff_id = tariff_id;
    }
}
