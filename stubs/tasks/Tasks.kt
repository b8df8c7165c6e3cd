// Stand-ins for the task, its source and its continuation
package tasks

class TaskImpl {
    var canceled = false
    private var done = false
    private var error: Exception? = null
    fun succeeded() = done && error == null
    fun failure() = error
    fun succeed(result: Any?) { done = true }
    fun fail(e: Exception) { done = true; error = e }
}
interface TaskSource { val task: TaskImpl }
interface TaskContinuation { fun mapAppSetIdError(task: TaskImpl): Any? }
