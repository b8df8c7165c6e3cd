// Stand-ins for R8-named lifecycle classes: the view model, one concrete model and the factory
package androidx.lifecycle

typealias r0_2 = ViewModel
class o0_2 : ViewModel()
interface u0_2 { fun m(modelClass: Class<*>, extras: viewmodel.ModelExtras): r0_2 }
