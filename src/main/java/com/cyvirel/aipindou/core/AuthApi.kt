package com.cyvirel.aipindou.core

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 账号服务器客户端（ServerConfig.BASE_URL）。
 * 每个接口都是 POST JSON，答复 {"ok": true/false, "message": …}；
 * ok 为 false 时抛出带服务器原话的 AuthException，连接失败的异常原样抛出。
 */
object AuthApi {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    fun login(username: String, password: String): Pair<String, Entitlement> {
        val o = post("/api/login", null, "username" to username, "password" to password)
        return o.getString("token") to entitlementOf(o)
    }

    fun register(username: String, password: String, phone: String, email: String, refCode: String): String =
        post(
            "/api/register", null,
            "username" to username, "password" to password,
            "phone" to phone, "email" to email, "refCode" to refCode,
        ).optString("message")

    fun status(token: String): Entitlement = entitlementOf(post("/api/status", token))

    fun signIn(token: String): Pair<Entitlement, String> =
        post("/api/signin", token).let { entitlementOf(it) to it.optString("message", "签到成功") }

    fun exchange(token: String): Pair<Entitlement, String> =
        post("/api/exchange", token).let { entitlementOf(it) to it.optString("message", "兑换成功") }

    fun consumeAi(token: String): Entitlement = entitlementOf(post("/api/ai/consume", token))

    fun changePassword(token: String, old: String, new: String): String =
        post("/api/password/change", token, "oldPassword" to old, "newPassword" to new)
            .optString("message", "密码已修改")

    fun forgotRequest(username: String, email: String): String =
        post("/api/password/forgot", null, "username" to username, "email" to email)
            .optString("message", "验证码已发送")

    fun forgotReset(username: String, code: String, newPassword: String): String =
        post("/api/password/reset", null, "username" to username, "code" to code, "newPassword" to newPassword)
            .optString("message", "密码已重置")

    /** 按手机号找账号：(用户名, 注册日期)。 */
    fun findAccount(phone: String): List<Pair<String, String>> {
        val list = post("/api/account/find", null, "phone" to phone).optJSONArray("accounts")
            ?: return emptyList()
        return List(list.length()) {
            val a = list.getJSONObject(it)
            a.optString("username") to a.optString("createdAt")
        }
    }

    private fun post(path: String, token: String?, vararg fields: Pair<String, String>): JSONObject {
        val body = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }
        val request = Request.Builder()
            .url(ServerConfig.BASE_URL + path)
            .apply { if (token != null) addHeader("Authorization", "Bearer $token") }
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            val o = try { JSONObject(text) } catch (e: Exception) {
                throw AuthException("服务器返回异常（${resp.code}）")
            }
            if (!resp.isSuccessful || !o.optBoolean("ok", false)) {
                throw AuthException(o.optString("message").ifEmpty { "请求失败（${resp.code}）" })
            }
            return o
        }
    }

    private fun entitlementOf(o: JSONObject): Entitlement {
        val u = o.getJSONObject("user")
        return Entitlement(
            username = u.getString("username"),
            isAdmin = u.optBoolean("isAdmin"),
            roleLabel = u.optString("roleLabel", "普通用户"),
            aiEnabled = u.optBoolean("aiEnabled"),
            expireAt = if (u.isNull("expireAt")) null else u.optString("expireAt"),
            daysLeft = if (u.isNull("daysLeft")) null else u.optInt("daysLeft"),
            expired = u.optBoolean("expired"),
            isVip = u.optBoolean("isVip"),
            beans = u.optInt("beans"),
            credits = u.optInt("credits"),
            streak = u.optInt("streak"),
            signedToday = u.optBoolean("signedToday"),
            sharedToday = u.optBoolean("sharedToday"),
            refCode = u.optString("refCode"),
        )
    }
}
