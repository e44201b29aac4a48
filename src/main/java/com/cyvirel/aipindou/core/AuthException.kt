/*
 * A plain exception that holds only a message, with no extra fields.
 */
package com.cyvirel.aipindou.core

class AuthException(message: String) : Exception(message)
