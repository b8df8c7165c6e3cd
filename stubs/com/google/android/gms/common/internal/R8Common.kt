// Stand-ins for R8-named Play services classes: the remote call and its parcelable payload
package com.google.android.gms.common.internal

interface e_2 { fun accept(o: Any?, o1: Any?) }
typealias q_2 = android.os.Parcelable
