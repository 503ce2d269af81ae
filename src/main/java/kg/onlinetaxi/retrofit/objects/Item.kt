package kg.onlinetaxi.retrofit.objects

/**
 * Every field is a nullable var, so a key missing from the response stays null; adm_div can be
 * null rather than an empty list.
 */
data class Item
(
    var address_name: String?,      //Адрес
    var adm_div: List<AdmDiv>?,     //Списка административных делений в которых находится объект
    var full_name: String?,         //Полное название;
    var id: String?,                //Идентификатор объекта
    var name: String?,              //Краткое название;
    var purpose_name: String?,      //Название вида деятельности (для организаций);
    var type: String?,              //Тип объекта
)
