// Stand-ins for the window insets listener and state
package viewsupport

interface WindowInsetsState {
    val impl: Impl
    fun topInset(): Int
    interface Impl { fun consumed(): Boolean }
}
interface InsetsListener { fun onApplyWindowInsets(view: android.view.View, insets: WindowInsetsState): WindowInsetsState }
