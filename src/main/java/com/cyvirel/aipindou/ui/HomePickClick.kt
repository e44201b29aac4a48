/*
 * Wraps run in a fresh click lambda that simply forwards the call.
 */
package com.cyvirel.aipindou.ui

fun HomePickClick(run: () -> Unit): () -> Unit = { run() }
