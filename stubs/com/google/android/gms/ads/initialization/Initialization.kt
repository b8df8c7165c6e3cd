// Stand-in for the Mobile Ads SDK's initialization types (com.google.android.gms.ads.initialization).
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}
