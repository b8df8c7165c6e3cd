// Stand-ins for the toolbar and action menu callbacks that TypedWrapper serves
package widget

import android.view.MenuItem
import menu.MenuCallback
import menu.MenuItemModel
import menu.MenuModel
import menu.PresenterCallback

interface HoverListener {
    fun onItemHoverEnter(menu: MenuModel, item: MenuItemModel)
    fun onItemHoverExit(menu: MenuModel?, item: MenuItem?)
}
interface SelectionListener { fun onSelected(index: Int) }
interface ActionPresenter {
    val callback: PresenterCallback?
    val menu: MenuModel?
    var openSubMenuId: Int
}
interface MenuViewCallbacks {
    val clickListener: Any?
    val menuCallback: MenuCallback?
}
interface ToolbarMenuListener {
    val toolbar: Toolbar
    interface Toolbar {
        val menuHost: MenuHost
        val menuItemClickListener: Any?
    }
    interface MenuHost { fun handleMenuItem(item: MenuItem): Boolean }
}
