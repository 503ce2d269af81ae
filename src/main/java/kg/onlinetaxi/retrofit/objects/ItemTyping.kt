package kg.onlinetaxi.retrofit.objects

/**
 * Same fields as Item, except this one carries geometry and has no adm_div list.
 */
data class ItemTyping
    (
    var address_name: String?,      //Название адреса
    var full_name: String?,         //Полное название;
    var geometry: Geometry?,         //Координаты
    var id: String?,                //Идентификатор объекта
    var name: String?,              //Краткое название;
    var purpose_name: String?,      //Название вида деятельности (для организаций);
    var type: String?,              //Тип объекта
)
