// Stand-in for a state callback
package state

interface StateCallback { fun onStateChanged(newState: Int) }
