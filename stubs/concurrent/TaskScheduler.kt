// Stand-in for the shared task scheduler: OkHttp's TaskRunner
package concurrent

object TaskScheduler { val shared = okhttp3.internal.concurrent.TaskRunner.INSTANCE }
