/*
 * Adapts one object, held in target, to many callback, reader and factory interfaces, with the int
 * type deciding what target is and, in some methods, which branch runs. The constructors set both:
 * the int-only one builds a connection pool, a list, a set or a deque, and others wrap a
 * ByteBuffer, a thread pool or an initializer array. Most methods cast target to the class they
 * expect and forward to it, so a call whose cast does not match the stored target throws a
 * ClassCastException. The byte readers are built on getUInt8, and the header methods share one
 * list of alternating names and values.
 */
package app.wrapper

import android.content.Context
import android.os.IBinder
import android.os.Parcel
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.view.animation.Animation
import android.os.Parcelable
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModel
import androidx.profileinstaller.ProfileInstallReceiver
import androidx.profileinstaller.ProfileInstaller
import api.ApiError
import appbar.ToolbarItemHandler
import appset.AppSetIdStore
import com.bumptech.glide.load.resource.bitmap.`DefaultImageHeaderParser$Reader$EndOfFileException`
import com.bumptech.glide.load.resource.bitmap.ImageHeaderReader
import com.bumptech.glide.request.transition.ViewTransitionAnimationFactory
import com.google.android.gms.internal.ads.xf0
import com.google.android.gms.internal.ads.zd
import com.google.android.material.navigation.NavigationBarView
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.stream.JsonReader
import menu.CascadingPopup
import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.PopupEntry
import menu.PresenterCallback
import menu.SubMenuModel
import profile.InstallResultCallback
import progress.ProgressListener
import okhttp3.Headers
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool
import remote.RemoteCall
import remote.RemoteClient
import remote.RemoteService
import state.StateCallback
import tasks.TaskContinuation
import tasks.TaskImpl
import tasks.TaskSource
import viewmodel.ModelExtras
import viewmodel.ModelFactory
import viewmodel.ModelInitializer
import widget.ActionPresenter
import widget.HoverListener
import widget.MenuViewCallbacks
import widget.SelectionListener
import widget.ToolbarMenuListener
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.ArrayDeque
import java.util.LinkedHashSet
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TypedWrapper : OnApplyWindowInsetsListener, RemoteCall, ProgressListener, ModelFactory, StateCallback, com.bumptech.glide.load.engine.cache.h_2, ImageHeaderReader, ViewTransitionAnimationFactory, TaskContinuation, MenuCallback, HoverListener, InstallResultCallback, PresenterCallback, SelectionListener {

    /**
     * Picks the branch in the methods that switch on it, such as 10 for ByteBuffer reading and 22
     * in the menu callbacks; it cannot change after construction.
     */
    @JvmField
    val type: Int

    /**
     * Methods cast this to the class they need, so it must match the type chosen at construction.
     */
    @JvmField
    var target: Any? = null

    /**
     * Holds the last insets seen by onApplyWindowInsets and is compared with equals, so repeated
     * equal insets skip the child dispatch and the relayout.
     */
    private var lastInsets: WindowInsetsCompat? = null

    /**
     * Wraps an existing object as it is, under any type code.
     */
    constructor(target: Any?, type: Int) {
        this.target = target
        this.type = type
    }

    constructor(type: Int) {
        this.type = type
        // Type 14 gets an OkHttp connection pool that keeps up to 5 idle connections for 5
        // minutes. Type 15 gets a list presized for 20 entries, which the header methods use. Type
        // 21 gets an insertion-ordered set, and every other code gets an empty deque.
        target = when (type) {
            14 -> RealConnectionPool(TaskRunner.INSTANCE, 5, 5, TimeUnit.MINUTES)
            15 -> ArrayList<Any>(20)
            21 -> LinkedHashSet<Any>()
            else -> ArrayDeque<Any>()
        }
    }


    /**
     * Stores the initializer table that create searches, under type 6.
     */
    constructor(factories : Array<ModelInitializer>) {
        this.type = 6
        target = factories
    }

    /**
     * Sets only the type and ignores the flag; target stays null until it is assigned through the
     * public field.
     */
    constructor(type: Int, fallback: Boolean)  {
        this.type = type
    }

    constructor(source: ByteBuffer) {
        type = 10
        target = source
        // Puts the buffer in big-endian order, though the reads here still take one byte at a
        // time.
        source.order(ByteOrder.BIG_ENDIAN)
    }

    constructor(threadFactory : ThreadFactory) {
        type = 19
        // The pool has no core threads and no thread cap, and its SynchronousQueue holds no tasks.
        // A task submitted when no thread is idle therefore starts a new thread, and idle threads
        // end after 60 seconds.
        target = ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
            SynchronousQueue<Runnable>(), threadFactory)
    }

    /**
     * Sends target as the payload of a one-way binder call on the client's service, then completes
     * the task source with null. Target must be a Parcelable or null.
     */
    override fun accept(o: Any?, o1: Any?) {
        val payload = target as Parcelable?
        val client = o as RemoteClient
        val source = o1 as TaskSource
        // The client's service must be a RemoteService, and its binder carries the call.
        val service = client.service as RemoteService
        val parcel = Parcel.obtain()
        // The interface token is written first so the receiving side can check the descriptor
        // before it reads the data.
        parcel.writeInterfaceToken(service.descriptor)
        // presence flag, then the payload itself
        if (payload == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            // Flags of 0 write the payload plainly, not as a return value.
            payload.writeToParcel(parcel, 0)
        }
        try {
            // one-way call with the first transaction code
            service.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // Recycling in finally returns the parcel to the pool even when transact throws. In
            // that case the exception propagates and the task is never completed.
            parcel.recycle()
        }
        // Succeeds with no result because a one-way call has no reply to read.
        source.task.succeed(null)
    }

    /**
     * Schedules the opening step for the hovered item 200 ms ahead. Target must be a
     * CascadingPopup.
     */
    override fun onItemHoverEnter(menu: MenuModel, item: MenuItemModel) {
        val dispatcher = target as CascadingPopup
        val handler = dispatcher.handler
        // A null token clears every pending post, so only the latest hover's open stays queued.
        handler.removeCallbacksAndMessages(null)
        val callbacks = dispatcher.showingMenus
        // Example: with menus A, B and C showing and the hover in B, index is 1 and the next entry
        // is C. Hovering in C gives null, and a menu not in the list returns without posting
        // anything.
        val index = callbacks.indexOfFirst { (it as PopupEntry).menu === menu }
        if (index == -1) return
        val nextCallback =  if (index + 1 < callbacks.size) callbacks[index + 1] as PopupEntry else null
        val delay = 200
        val openTimeMillis = SystemClock.uptimeMillis() + delay
        // the menu is the token, so the hover exit can cancel this post
        handler.postAtTime(zd(this, nextCallback, item, menu, 4, false), menu, openTimeMillis)
    }

    /**
     * Closing a submenu also closes its root menu. After that, the presenter's callback, if there
     * is one, is told.
     */
    override fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (menu is SubMenuModel) {
            menu.parentMenu.rootMenu().close(false)
        }
        val presenter = target as ActionPresenter
        val callback = presenter.callback
        callback?.onMenuClosed(menu, allMenusAreClosing)
    }

    /**
     * Removes only the posts tokened with this menu, which cancels the open that onItemHoverEnter
     * scheduled.
     */
    override fun onItemHoverExit(menu: MenuModel?, item: MenuItem?) {
        val dispatcher = target as CascadingPopup
        dispatcher.handler.removeCallbacksAndMessages(menu)
    }

    /**
     * Type 22 hands the item to a navigation listener. Any other type routes it through the
     * toolbar's menu host and then the window callback.
     */
    override fun onItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        when(type) {
            22 -> {
                // With no listener the result is false; otherwise it is the negation of the
                // listener's answer.
                val listener = target as NavigationBarView.OnItemSelectedListener?
                return listener != null && !listener.onNavigationItemSelected(item)
            }
            else -> {
                // When there is no click listener, the item counts as not handled.
                val clickListener = (target as MenuViewCallbacks).clickListener
                if (clickListener != null) {
                    val toolbarListener = clickListener as ToolbarMenuListener
                    val toolbar = toolbarListener.toolbar
                    val menuHost = toolbar.menuHost
                    val handled = when {
                        // The menu host gets the item first. The window callback sees it only when
                        // the host declines and a menu item click listener is set.
                        menuHost.handleMenuItem(item) -> true
                        // Passes the item to the owner's window callback as an options-panel item,
                        // and that callback's answer becomes the result.
                        toolbar.menuItemClickListener != null -> (toolbar.menuItemClickListener as ToolbarItemHandler).owner.windowCallback.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item)
                        else -> false
                    }
                    return handled
                }
                return false
            }
        }
    }

    /**
     * Type 22 ignores menu changes. Other types forward them to the callbacks' menu callback when
     * one is set.
     */
    override fun onMenuChanged(menu: MenuModel?) {
        when (type) {
            22 -> {}
            else -> {
                (target as MenuViewCallbacks).menuCallback?.onMenuChanged(menu)
            }
        }
    }


    /**
     * Logs the failing profile install results. It then stores the code on the
     * ProfileInstallReceiver held in target, for every result, whether logged or not.
     */
    override fun onInstallResult(resultCode: Int, applyProfile: Any?) {
        // Maps the result constant to its name for the log message; any code not listed gives an
        // empty message.
        val resultDescription = when (resultCode) {
            ProfileInstaller.RESULT_INSTALL_SUCCESS -> "RESULT_INSTALL_SUCCESS"
            ProfileInstaller.RESULT_ALREADY_INSTALLED -> "RESULT_ALREADY_INSTALLED"
            ProfileInstaller.RESULT_UNSUPPORTED_ART_VERSION -> "RESULT_UNSUPPORTED_ART_VERSION"
            ProfileInstaller.RESULT_NOT_WRITABLE -> "RESULT_NOT_WRITABLE"
            ProfileInstaller.RESULT_INSTALL_SKIP_FILE_SUCCESS -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_DELETE_SKIP_FILE_SUCCESS -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            ProfileInstaller.RESULT_IO_EXCEPTION -> "RESULT_IO_EXCEPTION"
            ProfileInstaller.RESULT_PARSE_EXCEPTION -> "RESULT_PARSE_EXCEPTION"
            ProfileInstaller.RESULT_DESIRED_FORMAT_UNSUPPORTED -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            else -> ""
        }

        // only the failure results carry a Throwable
        if (resultCode == ProfileInstaller.RESULT_BASELINE_PROFILE_NOT_FOUND ||
            resultCode == ProfileInstaller.RESULT_IO_EXCEPTION ||
            resultCode == ProfileInstaller.RESULT_PARSE_EXCEPTION
        ) {
            // applyProfile is cast to Throwable, so for these codes it must be a Throwable or
            // null.
            Log.e("ProfileInstaller", resultDescription, applyProfile as Throwable?)
        } 
        (target as ProfileInstallReceiver).resultCode = resultCode
    }


    // Byte reading over a ByteBuffer (type 10) or an InputStream
    @Throws(IOException::class)
    override fun getUInt8(): Short {
        when(type) {
            10 -> {
                val slice = target as ByteBuffer
                // An empty buffer throws the end-of-file exception rather than returning a
                // sentinel.
                if (slice.remaining() < 1) {
                    throw `DefaultImageHeaderParser$Reader$EndOfFileException`()
                }
                // Masking with 0xFF turns the signed byte into an unsigned value, so a stored -1
                // reads as 255.
                return (slice.get().toInt() and 0xFF).toShort()
            }
            else -> {
                val buffer = target as InputStream
                val v  = buffer.read()
                // read returns -1 only at the end of the stream, and its other values are already
                // in the range 0 to 255.
                if (v == -1) {
                    throw `DefaultImageHeaderParser$Reader$EndOfFileException`()
                }
                return v.toShort()
            }
        }

    }
    
    // big-endian 16-bit value from two single-byte reads
    @Throws(IOException::class)
    override fun getUInt16(): Int {
        when(type) {
            10 -> {
                // Kotlin evaluates the left operand first, so the first byte becomes the high
                // half: bytes 0x12 then 0x34 give 0x1234. Reaching the end of input on either byte
                // throws.
                return (getUInt8().toInt() shl 8) or getUInt8().toInt()
            }
            else -> {
                return (getUInt8().toInt() shl 8) or getUInt8().toInt()
            }
        }
    }

    @Throws(IOException::class)
    override fun skip(byteCount : Long) : Long {
        when(type) {
            10 -> {
                val slice = target as ByteBuffer
                // Clamps to what remains: with 3 bytes left and a request for 10, the position
                // moves by 3 and 3 is returned.
                val skipped = minOf(slice.remaining().toLong(), byteCount).toInt()
                (slice as Buffer).position(slice.position() + skipped)
                return skipped.toLong()
            }
            else -> {
                val stream = target as InputStream
                var skipped = 0L
                // A negative count skips nothing and returns 0.
                if (byteCount >= 0) {
                    var bytesRemaining = byteCount
                    while (bytesRemaining > 0) {
                        var skippedNow = stream.skip(bytesRemaining)
                        if (skippedNow <= 0) {
                            // skip made no progress: read one byte to detect the end of the stream
                            if (stream.read() == -1) {
                                break
                            } else {
                                skippedNow = 1
                            }
                        }
                        // Example: asking for 10 when skip returns 4, then 0 (so one byte is read
                        // instead), then 5 reaches 10. If the stream ends first, the loop stops.
                        bytesRemaining -= skippedNow
                    }
                    // The result is the request minus what was left, so a short stream returns the
                    // bytes actually passed.
                    skipped = byteCount - bytesRemaining
                }
                return skipped
            }
        }
    }

    @Throws(IOException::class)
    override fun read(length : Int, byteArray : ByteArray) : Int{
        when(type) {
            10 -> {
                val slice = target as ByteBuffer
                // Copies at most length bytes to the start of byteArray. When there is nothing to
                // copy, including when length is 0, the result is -1 rather than an exception.
                val readBytes = minOf(length, slice.remaining())
                if (readBytes == 0) {
                    return -1
                }
                slice.get(byteArray, 0, readBytes)
                return readBytes
            }
            else -> {
                val buffer =  target as InputStream

                var totalRead = 0
                var read = 0
                // Keeps reading because one stream read may fill less than asked, and each read
                // appends at totalRead.
                while (totalRead < length) {
                    // read from the stream into byteArray
                    read = buffer.read(byteArray, totalRead, length - totalRead)
                    if (read != -1) {
                        totalRead += read
                    } else {
                        break
                    }
                }
                // Only a stream that ends before any byte is read throws. A partial fill returns
                // its count, and a length of 0 returns 0 without reading.
                if (totalRead == 0 && read == -1) {
                    throw `DefaultImageHeaderParser$Reader$EndOfFileException`()
                }
                return totalRead
            }
        }
    }

    /**
     * Target must be a CoordinatorLayout.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val coordinatorLayout = target as CoordinatorLayout
        if (lastInsets != insets) {
            lastInsets = insets
            // The layout skips drawing only when there is no top inset and no background.
            val topInset = insets.systemWindowInsetTop > 0
            coordinatorLayout
                .setWillNotDraw(!topInset && coordinatorLayout.getBackground() == null)
            // Each child that fits system windows hands its behavior the insets left by the one
            // before, until one consumes them.
            var dispatched = insets
            // Insets that are already consumed are returned as they came, with no child dispatch.
            if (!insets.isConsumed) {
                for (i in 0 until coordinatorLayout.getChildCount()) {
                    val child = coordinatorLayout.getChildAt(i)
                    val behavior = (child.layoutParams as CoordinatorLayout.LayoutParams).behavior
                    if (child.fitsSystemWindows && behavior != null) {
                        dispatched = behavior.onApplyWindowInsets(coordinatorLayout, child, dispatched)
                        if (dispatched.isConsumed) break
                    }
                }
            }
            // Layout is requested whenever the insets changed, whether or not any child received
            // them.
            coordinatorLayout.requestLayout()
            return dispatched
        }
        // Equal insets are returned unchanged, with no relayout.
        return insets
    }

    /**
     * Returns false when the menu is the presenter's own menu. Otherwise it records the submenu's
     * item id and lets the callback decide, returning false when there is no callback. A menu that
     * is not a SubMenuModel makes the cast throw.
     */
    override fun onOpenSubMenu(menu: MenuModel?): Boolean {
        val presenter = target as ActionPresenter
        val prevMenu = presenter.menu
        if (menu === prevMenu) {
            return false
        }

        presenter.openSubMenuId = (menu as SubMenuModel).item.id

        val callback = presenter.callback
        return if (callback != null) callback.onOpenSubMenu(menu) else false
    }


    /**
     * Ignores state changes; the selection and progress callbacks below likewise do nothing.
     */
    override fun onStateChanged(newState: Int) {}


    override fun onSelected(index: Int) {}


    override fun onProgress(index: Int, fraction: Float) {}

    /**
     * Appends the name as given and the value trimmed, keeping names and values alternating in the
     * list held in target.
     */
    fun addHeader(name: String, value: String) {
        val headers = target as ArrayList<String>
        headers.add(name)
        headers.add(value.trim())
    }

    fun removeHeader(name: String) {
        val headers = target as ArrayList<String>
        // names and values alternate, so a match removes the pair
        var numHeaders: Int = headers.size
        var i = 0
        while (i < numHeaders) {
            // The match ignores case. Example: removing "a" from [A, 1, B, 2] gives [B, 2].
            // Stepping i back by 2 before the loop adds 2 rechecks the pair that moved into this
            // slot.
            if (name.equals(headers[i], ignoreCase = true)) {
                headers.removeAt(i)
                headers.removeAt(i)
                i -= 2
                numHeaders -= 2
            }
            i += 2
        }
    }

    /**
     * Passes the alternating list straight to OkHttp, which needs an even count of names and
     * values.
     */
    fun toHeaders(): Headers {
        val namesAndValues = (target as ArrayList<String>).toTypedArray()
        return Headers.headersOf(*namesAndValues)
    }

    @Throws(JsonParseException::class)
    fun parse(s: String): Any? {
        // Target must be the Class to decode into, and the string is read through a Gson
        // JsonReader.
        return Gson().fromJson(JsonReader(StringReader(s)), target as Class<*>)
    }

    /**
     * Ignores the context and returns the Animation stored in target, so every call gives the same
     * instance.
     */
    override fun build(context: Context): Animation {
        return target as Animation
    }

    private fun onMenuDismissed(menu: MenuModel?) {}

    /**
     * Leaves succeeded and canceled tasks as they are. A failure is replaced only when it is an
     * ApiError with one of the status codes checked here, and every other failure is returned
     * unchanged.
     */
    override fun mapAppSetIdError(task : TaskImpl) : Any? {
        val owner = target as xf0
        if (task.succeeded() || task.canceled) {
            return task
        }
        val exception = task.failure()
        if (exception is ApiError) {
            val apiErrorCode = exception.status.code
            if (apiErrorCode == 43001 || apiErrorCode == 43002 || apiErrorCode == 43003 || apiErrorCode == 17) {
                // Fall back to the second source of the app set ID
                return (owner.o as AppSetIdStore).loadAppSetId()
            } else if (apiErrorCode == 43000) {
                // This code and the one below end in a new failed task that carries a readable
                // message in place of the original error.
                val ex = Exception("Failed to get app set ID due to an internal error. Please try again later.")
                return TaskImpl().apply { fail(ex) }
            } else if (apiErrorCode == 15) {
                val ex = Exception("The operation to get app set ID timed out. Please try again later.")
                return TaskImpl().apply { fail(ex) }
            }
        }
        return task
    }

    // Initializer pattern handlers
    override fun
            /**
             * Target must be the initializer array given to the array constructor.
             */
            create(modelClass: Class<*>, extras: ModelExtras): ViewModel {
        var viewModel: ViewModel? = null

        // Try to find a creator for the requested class
        val creators = target as Array<ModelInitializer>
        for (creator in creators) {
            // A matching entry's initializer makes the model, and a later match replaces an earlier one.
            if (creator.modelClass.equals(modelClass)) {
                viewModel =  creator.initializer(extras)
            }
        }

        // Without a matching creator there is nothing to return
        if (viewModel == null) {
            throw IllegalArgumentException("No initializer set for given class " +
                modelClass.name
            )
        }

        return viewModel
    }
}
