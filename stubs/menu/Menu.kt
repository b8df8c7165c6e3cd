// Stand-ins for the menu model and callbacks that TypedWrapper serves
package menu

import android.os.Handler
import android.view.MenuItem

interface MenuModel {
    fun rootMenu(): MenuModel
    fun close(allMenusAreClosing: Boolean)
}
interface SubMenuModel : MenuModel {
    val parentMenu: MenuModel
    val item: MenuItemModel
}
interface MenuItemModel { val id: Int }
interface PopupEntry { val menu: MenuModel }
interface CascadingPopup {
    val handler: Handler
    val showingMenus: List<Any>
}
interface MenuCallback {
    fun onItemSelected(menu: MenuModel, item: MenuItem): Boolean
    fun onMenuChanged(menu: MenuModel?)
}
interface PresenterCallback {
    fun onMenuClosed(menu: MenuModel, allMenusAreClosing: Boolean)
    fun onOpenSubMenu(menu: MenuModel?): Boolean
}
