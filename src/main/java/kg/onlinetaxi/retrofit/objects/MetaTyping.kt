package kg.onlinetaxi.retrofit.objects

/**
 * Same three fields as Meta; a missing code is null, not 0.
 */
data class MetaTyping
(
    var api_version: String?       ,    //Версия API
    var code: Int?                 ,    //Числовой код ошибки
    var issue_date: String?             //Дата и время, когда сервис сформировал ответ
)
