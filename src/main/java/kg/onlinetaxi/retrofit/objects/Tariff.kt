/*
 * Holds one tariff's settings. Prices, commission and free_km are Strings while min_price is a
 * Double, and the image metadata fields are typed Any, so callers must convert or cast values
 * before doing arithmetic or display.
 */
package kg.onlinetaxi.retrofit.objects

data class Tariff(
    var allowance: String,
    var commission: String,
    var created_at: String,
    var for_operators: Boolean,
    var for_passenger_app: Boolean,
    var free_km: String,
    var id: Int,
    var img_content_type: Any,
    var img_file_name: Any,
    var img_file_size: Any,
    var img_updated_at: Any,
    var initial_price: String,
    var payment_to_driver: String,
    var per_km_price: String,
    var per_min_price: String,
    var send_to_all_drivers: Boolean,
    var settlement_id: Int,
    var title: String,
    var updated_at: String,
    var use_in_ab: Boolean,
    var wait_min_price: String,
    var min_price: Double
)
