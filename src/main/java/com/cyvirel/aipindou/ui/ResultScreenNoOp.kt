/*
 * A single shared callback that does nothing when invoked.
 */
package com.cyvirel.aipindou.ui

internal object ResultScreenNoOp : () -> Unit {
    override fun invoke() {}
}
