/*
 * Builds a no-argument click handler that calls run with the captured target.
 */
package com.cyvirel.aipindou.ui

fun HomeLongSideClick(target: Int, run: (Int) -> Unit): () -> Unit = { run(target) }
