// Stand-in for the toolbar item handler whose owner holds the window callback
package appbar

interface ToolbarItemHandler {
    val owner: Owner
    interface Owner { val windowCallback: android.view.Window.Callback }
}
