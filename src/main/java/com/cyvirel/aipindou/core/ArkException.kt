/*
 * ArkClient raises this error, carrying a message meant for the user.
 */
package com.cyvirel.aipindou.core

class ArkException(message: String) : Exception(message)
