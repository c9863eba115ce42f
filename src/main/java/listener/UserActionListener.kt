/*
 * Implemented by CallActivity, which passes itself to the users list as the target of these
 * buttons.
 */
package listener

/**
 * What a user row's buttons do with the selected call.
 */
interface UserActionListener {
    fun onDirectTransfer(number: String)
    fun onAttendedTransfer(number: String)
    fun onWait(id: String)
}
