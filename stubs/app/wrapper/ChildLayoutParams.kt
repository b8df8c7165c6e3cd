// ChildLayoutParams is CoordinatorLayout's LayoutParams
package app.wrapper

typealias ChildLayoutParams = androidx.coordinatorlayout.widget.CoordinatorLayout.LayoutParams
