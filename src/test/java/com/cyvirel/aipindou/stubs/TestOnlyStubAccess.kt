package com.cyvirel.aipindou.stubs

/** Test-only reach into the stand-ins: what a payment, saved beans or a lost session would do, and what they served. */
fun AccountServer.pay(username: String, vip: Boolean, aiEnabled: Boolean, credits: Int) {
    users.getValue(username).apply { this.vip = vip; this.aiEnabled = aiEnabled; this.credits = credits }
}

fun AccountServer.giveBeans(username: String, beans: Int) { users.getValue(username).beans = beans }

fun AccountServer.forgetSessions() = tokens.clear()

/** The code the stand-in "mailed" (it prints it on its console). */
fun AccountServer.mailedCode(username: String): String = resetCodes.getValue(username)

fun ArkServer.renderedCount(): Int = rendered.get()
