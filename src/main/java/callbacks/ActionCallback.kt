/*
 * Lets a row's menu hand the chosen action back to its owner.
 */
package callbacks

/** Performs a row action the user picked: [action] for the row at [position]. */
interface ActionCallback {
    fun handleAction(action: Int, position: Int, menuPosition: Int)
}
