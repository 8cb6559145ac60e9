/*
 * Function object that forwards each call to the view model's cancel method.
 */
package ru.zenlevio.master.ui

private class LoginScreenCancelFunction(private val receiver: CallLoginViewModel) : () -> Unit {
    override fun invoke() {
        receiver.cancel()
    }
}
