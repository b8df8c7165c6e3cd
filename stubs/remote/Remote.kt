// Stand-ins for the remote call, its client and the binder service that the client holds
package remote

interface RemoteCall { fun accept(o: Any?, o1: Any?) }
interface RemoteClient { val service: Any? }
interface RemoteService {
    val descriptor: String
    val remote: android.os.IBinder
}
