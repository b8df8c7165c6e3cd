// Stand-in for the connection pool: OkHttp's RealConnectionPool with its default sizes
package connection

import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool
import java.util.concurrent.TimeUnit

fun PooledConnections(taskRunner: TaskRunner) = RealConnectionPool(taskRunner, 5, 5, TimeUnit.MINUTES)
