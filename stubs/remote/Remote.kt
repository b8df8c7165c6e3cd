// Stand-ins for the remote client and the binder service it holds
package remote

interface RemoteClient { val service: Any? }
interface RemoteService {
    val descriptor: String
    val remote: android.os.IBinder
}
