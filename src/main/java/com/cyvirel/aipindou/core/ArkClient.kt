/*
 * Sends a text prompt and a base64 JPEG reference image to an image-generation HTTP endpoint, and
 * turns the reply into a Bitmap. bitmapToBase64Jpeg prepares the image. generate builds the JSON
 * body and posts it through one shared OkHttp client. The picture comes back either as inline
 * base64 or as a URL that download fetches. Checked failures become ArkException, with HTTP errors
 * worded by friendlyError. Calls block the calling thread.
 */
package com.cyvirel.aipindou.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 方舟图片生成接口客户端。
 */
class ArkClient(private val apiKey: String) {

    /**
     * These members are shared by all instances. ENDPOINT is a getter, so the system property is
     * read again on each request.
     */
    companion object {
        // 生图接口地址：系统属性 aipindou.ark 可以改指到别处（测试和启动命令用），默认是正式地址
        private val ENDPOINT: String
            get() = System.getProperty(
                "aipindou.ark",
                "https://ark.cn-beijing.volces.com/api/v3/images/generations",
            )

        /**
         * The client is built once, on first use, and reused for the image call and for the
         * download call.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(150, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /** 把位图编码为 base64 JPEG（喂给出图接口） */
        fun bitmapToBase64Jpeg(bitmap: Bitmap, quality: Int = 90): String {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            // NO_WRAP keeps the output on one line so it can go straight into the data URI that
            // generate builds.
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        }
    }

    /**
     * 参考图生图：给一张参考图 + 文本说明，返回生成的图片。
     */
    fun generate(prompt: String, imageBase64: String, model: String, size: String): Bitmap {
        val body = JSONObject().apply {
            put("model", model)
            put("prompt", prompt)
            // imageBase64 must be bare JPEG base64 without a prefix, as bitmapToBase64Jpeg
            // returns.
            put("image", "data:image/jpeg;base64,$imageBase64")
            put("size", size)
            put("output_format", "png")
            put("watermark", false)
            put("response_format", "b64_json")
        }
        val request = Request.Builder()
            .url(ENDPOINT)
            .addHeader("Authorization", "Bearer $apiKey")
            .addHeader("Content-Type", "application/json")
            .post(body.toString().toRequestBody("application/json".toMediaType()))
            .build()

        // execute blocks until the reply arrives, and use closes the response on every path,
        // including when an exception is thrown.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // The body is read before the status check so friendlyError can pull a message out of
            // it.
            if (!resp.isSuccessful) throw ArkException(friendlyError(resp.code, text))

            val data = try { JSONObject(text) } catch (e: Exception) { throw ArkException("接口返回格式异常，请稍后重试") }
            // Only the first element of data is used. A missing or empty array reports the
            // server's message, or a fallback if it has none.
            val first = data.optJSONArray("data")?.optJSONObject(0)
                ?: throw ArkException("接口没有返回图片：" + data.optString("message").ifEmpty { "请稍后重试" })

            // When both b64_json and url are present, b64_json wins.
            val bytes = if (first.optString("b64_json").isNotEmpty()) {
                Base64.decode(first.getString("b64_json"), Base64.DEFAULT)
            } else if (first.optString("url").isNotEmpty()) {
                download(first.getString("url"))
            } else {
                throw ArkException("接口没有返回图片数据")
            }
            // decodeByteArray returns null for bytes it cannot decode, and that null becomes an
            // ArkException.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                ?: throw ArkException("生成结果解析失败，请重试")
        }
    }

    private fun download(url: String): ByteArray {
        val resp = client.newCall(Request.Builder().url(url).get().build()).execute()
        resp.use {
            if (!it.isSuccessful) throw ArkException("图纸下载失败（${it.code}）")
            return it.body?.bytes() ?: throw ArkException("图纸下载失败")
        }
    }

    /** 把 HTTP 状态码翻译成用户能看懂的提示 */
    private fun friendlyError(code: Int, body: String): String {
        // Takes error.message, falling back to a top-level message, and gives an empty string when
        // the body is not JSON. For example, {"error":{"message":"bad size"}} gives "bad size".
        val hint = try {
            val err = JSONObject(body)
            err.optJSONObject("error")?.optString("message") ?: err.optString("message")
        } catch (e: Exception) { "" }
        // Only 404 and unlisted codes append the hint. For example, 400 with the hint "bad size"
        // gives the generic failure text followed by "：bad size".
        return when {
            code == 401 -> "AI 出图密钥不可用（401），已切换为本地模式"
            code == 403 -> "AI 出图没有权限（403），已切换为本地模式"
            code == 404 -> "模型 ID 或接口地址不对" + if (hint.isNotEmpty()) "：$hint" else ""
            code == 429 -> "请求太频繁或额度用完了，等一会儿再试"
            code in 500..599 -> "服务开小差了（$code），稍后再试一次"
            else -> "生成失败（$code）" + if (hint.isNotEmpty()) "：$hint" else ""
        }
    }
}
