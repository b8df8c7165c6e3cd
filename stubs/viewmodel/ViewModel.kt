// Stand-ins for the view-model creation extras and initializers
package viewmodel

interface ModelExtras
interface ModelInitializer { val modelClass: Class<*>; val initializer: (ModelExtras) -> androidx.lifecycle.ViewModel }
