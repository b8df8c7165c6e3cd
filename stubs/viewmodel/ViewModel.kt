// Stand-ins for the view-model factory, its creation extras and initializers
package viewmodel

interface ModelExtras
interface ModelInitializer { val modelClass: Class<*>; val initializer: (ModelExtras) -> androidx.lifecycle.ViewModel }
interface ModelFactory { fun create(modelClass: Class<*>, extras: ModelExtras): androidx.lifecycle.ViewModel }
