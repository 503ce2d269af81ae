package kg.onlinetaxi.retrofit.objects

/**
 * code is Int?, so a missing error code is null, not 0.
 */
data class Meta
    (
    var api_version: String?       ,    //Версия API
    var code: Int?                 ,    //Числовой код ошибки
    var issue_date: String?             //Дата и время, когда сервис сформировал ответ
)
