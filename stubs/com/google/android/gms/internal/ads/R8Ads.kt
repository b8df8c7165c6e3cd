// Stand-ins for R8-named Play services classes: the app set ID owner and the delayed menu open
package com.google.android.gms.internal.ads

interface xf0 { val o: Any? }
class zd(owner: Any?, next: Any?, item: Any?, menu: Any?, kind: Int, flag: Boolean) : Runnable {
    override fun run() {}
}
