/*
 * Holds a flat set of settings values as one mutable record, with no behaviour of its own.
 */
package kg.onlinetaxi.retrofit.objects

/**
 * Every property is a non-null var in the primary constructor, so the generated equals, hashCode,
 * toString and copy cover all of them, and an instance can't be built without supplying each
 * value.
 */
data class LightSetting(
    var bonus_client_active: Boolean,
    var bonus_client_distance: String,
    var bonus_client_end_date: String,
    var bonus_client_money_amount: String,
    var bonus_client_orders_amount: Int,
    var bonus_client_start_date: String,
    var bonus_client_unique_id: String,
    var id: Int,
    var service_status: String,
    var settlement_id: Int,
    var tax_amount: Int,
    var tax_period: Int,
    var taxi_additional_order_acceptable: Boolean,
    var taxi_android_app_link_txt: String,
    var taxi_driver_subscribed_fcm_topic: String,
    var taxi_ios_app_link_txt: String,
    var taxi_my_drivers_ahead_seconds: Int,
    var taxi_order_spread_radius: Int,
    var taxi_passenger_subscribed_fcm_topic: String,
    var taxi_psg_android_version: Int,
    var taxi_psg_ios_version: Int,
    var taxi_register: Int,
    var taxi_sms_title: String,
    var taxi_title_ru: String,
    var taxi_use_ab_fixed_price: String,
    var taxi_use_osm: Boolean,
    var use_order_to_my_point: Boolean
) {

}
