/*
 * Groups nullable username, light setting, settlement, success flag and tariff list together.
 */
package kg.onlinetaxi.retrofit.objects

data class SetSettlementResponse(
    var driver_username: String?,
    var light_setting: LightSetting?,
    var settlement: Settlement?,
    var success: Boolean?,
    var tariffs: List<Tariff>?
)
