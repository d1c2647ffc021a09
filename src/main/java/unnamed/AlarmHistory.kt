package unnamed

/**
 * One alarm of an account's history, as the alarm server lists it.
 */
class AlarmHistory(
        val id: String,
        val time: String,
        val alertCode: String,
        val category: String,
        val operationCode: String,
        val alarmConfigId: String,
        val description: String,
        val missed: Boolean
)
