/*
 * Binds the Int i and passes it unchanged to onPrecision when invoked.
 */
package com.cyvirel.aipindou.ui

internal class PrecisionSelectAction(private val onPrecision: (Int) -> Unit, private val i: Int) : () -> Unit {
    override operator fun invoke() {
        onPrecision(i)
    }
}
