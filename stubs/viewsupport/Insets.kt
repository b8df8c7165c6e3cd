// Stand-ins for the window insets listener and state: the state is AndroidX's WindowInsetsCompat,
// read through the two members the wrapper calls
package viewsupport

typealias WindowInsetsState = androidx.core.view.WindowInsetsCompat
fun interface Impl { fun consumed(): Boolean }
val WindowInsetsState.impl: Impl get() = Impl { isConsumed }
fun WindowInsetsState.topInset(): Int = systemWindowInsetTop
interface InsetsListener { fun onApplyWindowInsets(view: android.view.View, insets: WindowInsetsState): WindowInsetsState }
