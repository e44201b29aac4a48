/*
 * Turns run plus a fixed mode m into a no-argument click callback.
 */
package com.cyvirel.aipindou.ui

fun HomePaletteModeClick(m: Int, run: (Int) -> Unit): () -> Unit = { run(m) }
