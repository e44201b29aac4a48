/*
 * Holds the app's screen state and carries out every user action, from login and entitlements to
 * picking photos, generating bead patterns and managing history. One MutableStateFlow of UiState
 * is the single source of truth; each action launches in viewModelScope, moves I/O to
 * Dispatchers.IO and CPU work to Dispatchers.Default, then writes the result back with update.
 * Auth and settings fields are mirrored into one SharedPreferences file, so the constructor can
 * rebuild the last state on restart. applyEntitlement is the shared sink for every server reply,
 * and logout is its reverse. Generation always builds a local pattern first and only then decides
 * whether to try AI.
 */
package com.cyvirel.aipindou.core

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
// SaveHistory.kt's extension, whose own name is taken by the private saveHistory below
import com.cyvirel.aipindou.core.saveHistory as persistHistory

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every persisted value, both auth and display settings, lives in this one private "aipindou"
     * file under the companion KEY_ constants.
     */
    private val prefs: SharedPreferences =
        app.getSharedPreferences("aipindou", Context.MODE_PRIVATE)

    // -----------------------------------------------------------------
    // AI 出图配置
    // -----------------------------------------------------------------
    /** AI 出图服务的 API Key，换成你自己的。 */
    internal val apiKey: String = "YOUR_ARK_API_KEY"

    /**
     * The initial state is rebuilt from prefs. A session counts as logged in if a token is stored
     * or the stored user is ADMIN_USER. The stored days value uses -1 for "none": -1 becomes null,
     * while 0 stays 0. An empty role label falls back to "普通用户".
     */
    internal val _state = MutableStateFlow(
        UiState(
            loggedIn = prefs.getString(KEY_TOKEN, "").orEmpty().isNotEmpty() ||
                prefs.getString(KEY_USER, "").orEmpty() == ADMIN_USER,
            username = prefs.getString(KEY_USER, "").orEmpty(),
            isAdmin = prefs.getBoolean(KEY_IS_ADMIN, false),
            roleLabel = prefs.getString(KEY_ROLE_LABEL, "普通用户").orEmpty().ifEmpty { "普通用户" },
            aiEnabled = prefs.getBoolean(KEY_AI, false),
            expireAt = prefs.getString(KEY_EXPIRE, null),
            daysLeft = prefs.getInt(KEY_DAYS, -1).takeIf { it >= 0 },
            expired = prefs.getBoolean(KEY_EXPIRED, false),
            isVip = prefs.getBoolean(KEY_IS_VIP, false),
            beans = prefs.getInt(KEY_BEANS, 0),
            credits = prefs.getInt(KEY_CREDITS, 0),
            streak = prefs.getInt(KEY_STREAK, 0),
            signedToday = prefs.getBoolean(KEY_SIGNED_TODAY, false),
            sharedToday = prefs.getBoolean(KEY_SHARED_TODAY, false),
            refCode = prefs.getString(KEY_REF_CODE, "").orEmpty(),
            longSide = prefs.getInt(KEY_LONG_SIDE, 64),
            preferMode = runCatching {
                // An unknown stored name makes valueOf throw, and runCatching turns that into
                // AUTO, so bad prefs never crash startup.
                PreferMode.valueOf(prefs.getString(KEY_PREFER_MODE, PreferMode.AUTO.name).orEmpty())
            }.getOrDefault(PreferMode.AUTO),
            paletteMode = prefs.getInt(KEY_PALETTE_MODE, 221),
            lang = Lang.from(prefs.getString(KEY_LANG, Lang.ZH.code)),
            precision = prefs.getInt(KEY_PRECISION, 1),
        )
    )
    /**
     * This is the read-only view for the UI. Writes go through _state, which stays internal so
     * other code in the module can update it.
     */
    val state: StateFlow<UiState> = _state.asStateFlow()

    /**
     * The palette is loaded first because generate reads MardPalette.paletteFor. I18n.lang is set
     * before any I18n.t call. For the local admin token, refreshEntitlement returns at once.
     */
    init {
        // 加载 MARD 色盘、应用界面语言，已登录时静默刷新权益。
        MardPalette.load(app)
        I18n.lang = _state.value.lang
        if (_state.value.loggedIn) refreshEntitlement(silent = true)
    }

    /**
     * The admin always passes. Others need aiEnabled and not expired; for example, aiEnabled =
     * true with expired = true gives false. A snapshot can be passed in so a launched job judges
     * the same state it started from.
     */
    fun aiAllowed(state: UiState = _state.value): Boolean =
        state.isAdmin || (state.aiEnabled && !state.expired)

    // ---------------- 登录 ----------------

    fun login(
        username: String,
        password: String,
        phone: String = "",
        email: String = "",
        register: Boolean = false,
        refCode: String = "",
    ) {
        // Only the username is trimmed; the password is checked as typed. An empty value on either
        // side stops here, before any network call.
        val u = username.trim()
        if (u.isEmpty() || password.isEmpty()) {
            _state.update { it.copy(authError = "账号和密码都要填哦") }
            return
        }
        // 内置管理员旁路：用户名 + 密码都匹配才登录（不依赖邀请码）。
        if (!register && u == ADMIN_USER && password == ADMIN_PASS) {
            // This branch applies only to login, never to register, and runs entirely on the
            // device. It stores LOCAL_ADMIN_TOKEN, which signIn, exchangeBeans, changePassword and
            // refreshEntitlement all check for and never send out. KEY_DAYS is set to -1 so the
            // next start reads daysLeft as null.
            prefs.edit()
                .putString(KEY_TOKEN, LOCAL_ADMIN_TOKEN)
                .putString(KEY_USER, ADMIN_USER)
                .putBoolean(KEY_IS_ADMIN, true)
                .putString(KEY_ROLE_LABEL, "管理员")
                .putBoolean(KEY_AI, true)
                .putBoolean(KEY_EXPIRED, false)
                .remove(KEY_EXPIRE)
                .putInt(KEY_DAYS, -1)
                .apply()
            _state.update {
                it.copy(
                    loggedIn = true,
                    username = ADMIN_USER,
                    isAdmin = true,
                    roleLabel = "管理员",
                    aiEnabled = true,
                    expireAt = null,
                    daysLeft = null,
                    expired = false,
                    authBusy = false,
                    authError = null,
                    toast = "管理员登录成功，全部功能已开启",
                )
            }
            return
        }
        // authBusy is set inside the coroutine, so the flag turns on only once the job starts, and
        // every exit path below clears it again.
        viewModelScope.launch {
            _state.update { it.copy(authBusy = true, authError = null) }
            try {
                // loginWithAuth runs on IO and returns a token together with an Entitlement. Both
                // are handed to applyEntitlement, which persists them and marks the session logged
                // in.
                val (token, entitlement) = withContext(Dispatchers.IO) {
                    loginWithAuth(register, u, password, phone, email, refCode)
                }
                // applyEntitlement already clears authBusy and authError; the update after it only
                // adds the welcome or register toast.
                applyEntitlement(token, entitlement)
                _state.update {
                    it.copy(
                        authBusy = false,
                        toast = if (register) {
                            "注册成功：3 天本地生成 + 1 次 AI ✨"
                        } else {
                            "欢迎回来，${entitlement.username}"
                        },
                    )
                }
            } catch (error: AuthException) {
                // Server-side auth failures keep their own message. Any other exception is treated
                // as a connection problem and gets networkReason plus the server host.
                _state.update { it.copy(authBusy = false, authError = error.message) }
            } catch (error: Exception) {
                _state.update {
                    it.copy(
                        authBusy = false,
                        authError = networkReason(error) +
                            "\n服务器地址：" + ServerConfig.displayHost,
                    )
                }
            }
        }
    }

    /** 把网络异常翻成人话，方便排查是哪一层连不上（域名解析 / 连接 / 超时 / 证书）。 */
    private fun networkReason(error: Exception): String = when (error) {
        is UnknownHostException -> "连不上服务器：域名解析失败（网络可能限制了该域名）"
        is SocketTimeoutException -> "连不上服务器：连接超时，服务器没有响应"
        is ConnectException -> "连不上服务器：连接被拒绝（后台可能没启动）"
        is SSLException -> "连不上服务器：HTTPS 证书校验失败"
        else -> "连不上服务器：${error.javaClass.simpleName} ${error.message.orEmpty()}"
    }

    /**
     * This is a no-op for the local admin and for an empty token: the callback fires at once with
     * false and no coroutine starts. On success the new entitlement is applied before the callback
     * runs, so state is current when the UI reacts.
     */
    fun signIn(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        if (token.isBlank() || token == LOCAL_ADMIN_TOKEN) {
            onResult(false, "管理员账号不需要签到，全部功能已开放")
            return
        }
        viewModelScope.launch {
            try {
                // signInRequest runs on IO and returns an Entitlement together with the message
                // shown as toast.
                val (entitlement, toast) = withContext(Dispatchers.IO) { signInRequest(token) }
                applyEntitlement(token, entitlement)
                _state.update { it.copy(toast = toast) }
                onResult(true, toast)
            } catch (error: Exception) {
                // Any failure ends up both in the toast and in the callback, falling back to a
                // fixed text when the exception has no message.
                val message = error.message ?: "签到失败"
                _state.update { s -> s.copy(toast = message) }
                onResult(false, message)
            }
        }
    }

    /**
     * This follows the same guard, apply, toast and callback pattern as signIn.
     */
    fun exchangeBeans(onResult: (Boolean, String) -> Unit = { _, _ -> }) {
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        if (token.isBlank() || token == LOCAL_ADMIN_TOKEN) {
            onResult(false, "管理员账号不需要兑换")
            return
        }
        viewModelScope.launch {
            try {
                // With a single String argument, this resolves to a separate exchangeBeans
                // function, not to this member, whose only parameter is the callback.
                val (entitlement, toast) = withContext(Dispatchers.IO) { exchangeBeans(token) }
                applyEntitlement(token, entitlement)
                _state.update { it.copy(toast = toast) }
                onResult(true, toast)
            } catch (error: Exception) {
                val message = error.message ?: "兑换失败"
                _state.update { s -> s.copy(toast = message) }
                onResult(false, message)
            }
        }
    }

    /**
     * The local admin check must come before the blank check: LOCAL_ADMIN_TOKEN is not blank and
     * has to get its own message.
     */
    fun changePassword(old: String, new: String, onResult: (Boolean, String) -> Unit) {
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        if (token == LOCAL_ADMIN_TOKEN) {
            onResult(false, "内置管理员密码固定为 <ADMIN_PASSWORD>，不支持在 App 内修改")
            return
        }
        if (token.isBlank()) {
            onResult(false, "请先登录")
            return
        }
        viewModelScope.launch {
            // With four arguments, this resolves to a separate changePassword function that
            // receives the callback and reports the outcome itself.
            changePassword(token, old, new, onResult)
        }
    }

    /**
     * Only auth and entitlement keys are removed. Long side, prefer mode, palette, language and
     * precision stay, so a new login keeps the display settings.
     */
    fun logout() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_USER)
            .remove(KEY_IS_ADMIN)
            .remove(KEY_AI)
            .remove(KEY_EXPIRE)
            .remove(KEY_EXPIRED)
            .remove(KEY_DAYS)
            .remove(KEY_ROLE_LABEL)
            .remove(KEY_IS_VIP)
            .remove(KEY_BEANS)
            .remove(KEY_CREDITS)
            .remove(KEY_STREAK)
            .remove(KEY_SIGNED_TODAY)
            .remove(KEY_SHARED_TODAY)
            .remove(KEY_REF_CODE)
            .apply()
        // The state is sent back to HOME and the current pattern is dropped, so no result page
        // stays open after logout.
        _state.update {
            it.copy(
                screen = Screen.HOME,
                loggedIn = false,
                username = "",
                isAdmin = false,
                roleLabel = "普通用户",
                aiEnabled = false,
                expireAt = null,
                daysLeft = null,
                expired = false,
                isVip = false,
                beans = 0,
                credits = 0,
                streak = 0,
                signedToday = false,
                sharedToday = false,
                authError = null,
                pattern = null,
            )
        }
    }

    /** 重新拉取权益（启动时静默调用）。 */
    fun refreshEntitlement(silent: Boolean = false) {
        // The snapshot is taken before launching; the login check uses the state at call time.
        val snapshot = _state.value
        val token = prefs.getString(KEY_TOKEN, "").orEmpty()
        // Nothing happens when logged out, when there is no token, or for the local admin, whose
        // token must never reach the server.
        if (!snapshot.loggedIn || token.isBlank() || token == LOCAL_ADMIN_TOKEN) return
        viewModelScope.launch {
            // refreshing is cleared on every path below, including both catch branches.
            _state.update { it.copy(refreshing = true) }
            try {
                val entitlement = withContext(Dispatchers.IO) { fetchEntitlement(token) }
                applyEntitlement(token, entitlement)
                _state.update { it.copy(refreshing = false) }
                if (!silent) _state.update { it.copy(toast = "权益已更新") }
            } catch (error: AuthException) {
                _state.update { it.copy(refreshing = false) }
                // 登录失效时退出登录，并提示重新登录
                if (error.message?.contains("失效") == true || error.message?.contains("登录") == true) {
                    // logout resets authError to null, so the message has to be set after it, or
                    // it would be wiped.
                    logout()
                    _state.update { s -> s.copy(authError = "登录状态已失效，请重新登录") }
                }
            } catch (error: Exception) {
                _state.update { it.copy(refreshing = false) }
                // In silent mode, network failures are swallowed and the cached entitlement from
                // prefs stays in effect.
                if (!silent) _state.update { it.copy(toast = networkReason(error)) }
            }
        }
    }

    /**
     * One edit writes every entitlement field and the token, then the same values go into state.
     * Prefs and UI therefore agree, and the next cold start shows what the server last said.
     * daysLeft null is stored as -1, matching how the constructor reads it.
     */
    private suspend fun applyEntitlement(token: String, entitlement: Entitlement) {
        prefs.edit()
            .putString(KEY_TOKEN, token)
            .putString(KEY_USER, entitlement.username)
            .putBoolean(KEY_IS_ADMIN, entitlement.isAdmin)
            .putString(KEY_ROLE_LABEL, entitlement.roleLabel)
            .putBoolean(KEY_AI, entitlement.aiEnabled)
            .putBoolean(KEY_EXPIRED, entitlement.expired)
            .putBoolean(KEY_IS_VIP, entitlement.isVip)
            .putInt(KEY_BEANS, entitlement.beans)
            .putInt(KEY_CREDITS, entitlement.credits)
            .putInt(KEY_STREAK, entitlement.streak)
            .putBoolean(KEY_SIGNED_TODAY, entitlement.signedToday)
            .putBoolean(KEY_SHARED_TODAY, entitlement.sharedToday)
            .putString(KEY_REF_CODE, entitlement.refCode)
            .putInt(KEY_DAYS, entitlement.daysLeft ?: -1)
            .apply {
                // This is Kotlin's scope function on the Editor, used to choose between remove and
                // putString; the SharedPreferences commit is the .apply() call on the next line.
                if (entitlement.expireAt == null) remove(KEY_EXPIRE)
                else putString(KEY_EXPIRE, entitlement.expireAt)
            }
            .apply()
        // loggedIn is forced to true, so any successful server reply, even from signIn or
        // exchange, confirms the session.
        _state.update {
            it.copy(
                loggedIn = true,
                username = entitlement.username,
                isAdmin = entitlement.isAdmin,
                roleLabel = entitlement.roleLabel,
                aiEnabled = entitlement.aiEnabled,
                expireAt = entitlement.expireAt,
                daysLeft = entitlement.daysLeft,
                expired = entitlement.expired,
                isVip = entitlement.isVip,
                beans = entitlement.beans,
                credits = entitlement.credits,
                streak = entitlement.streak,
                signedToday = entitlement.signedToday,
                sharedToday = entitlement.sharedToday,
                refCode = entitlement.refCode,
                authBusy = false,
                authError = null,
            )
        }
    }

    // ---------------- 首页操作 ----------------

    fun onPickImage(uri: Uri) {
        // Bounds are read without decoding pixels. A long side above MAX_INPUT_SIDE is rejected
        // before any full decode.
        viewModelScope.launch {
            // 先读尺寸，超 5200 直接拦下，别让超大图把内存吃穿
            val (w, h) = withContext(Dispatchers.IO) { readBounds(uri) }
            // An image that failed to open gives 0 to 0 from readBounds, so its long side here is
            // 0.
            val longSide = maxOf(w, h)
            if (longSide > BeadEngine.MAX_INPUT_SIDE) {
                _state.update {
                    it.copy(
                        error = "图片过大（长边 ${longSide} 像素，上限 5200），无法生成，请先压缩或裁剪后再试",
                    )
                }
                return@launch
            }
            // previewPickedImage receives this view model and decodes on IO. A null result means
            // the image could not be decoded, and no URI is stored in that case.
            val bitmap = withContext(Dispatchers.IO) { previewPickedImage(this@AppViewModel, uri) }
            if (bitmap == null) {
                _state.update { it.copy(error = "这张图片读不出来，换一张试试") }
                return@launch
            }
            // URI and preview are stored together, and generate later reads imageUri from this
            // state.
            _state.update { it.copy(screen = Screen.HOME, imageUri = uri, preview = bitmap) }
        }
    }

    /**
     * The choice is persisted, I18n is switched and the state is updated, so both later I18n.t
     * calls and recomposition see the new language.
     */
    fun setLang(lang: Lang) {
        prefs.edit().putString(KEY_LANG, lang.code).apply()
        I18n.lang = lang
        _state.update { it.copy(lang = lang) }
    }

    fun setPrecision(level: Int) {
        // Out-of-range input is clamped rather than rejected. For example, 5 becomes 2 and -1
        // becomes 0.
        val v = level.coerceIn(0, 2)
        prefs.edit().putInt(KEY_PRECISION, v).apply()
        _state.update { it.copy(precision = v) }
    }

    /**
     * 本地出图：优先通过反射调用 LocalEngine（存在时），失败则退回 BeadEngine.build，
     * 两种结果都会裁掉均匀背景。
     */
    internal fun localBuild(
        bitmap: Bitmap,
        gridSide: Int,
        palette: List<BeadColor>,
        colorScale: Float,
    ): BeadPattern = runCatching {
        // LocalEngine is looked up by name at runtime. If the class or its INSTANCE field is
        // absent, runCatching falls through to BeadEngine.
        val engineClass = Class.forName("com.cyvirel.aipindou.core.LocalEngine")
        // Reading the static INSTANCE field with a null receiver returns the Kotlin object's
        // singleton.
        val engine = engineClass.getField("INSTANCE").get(null)
        // The parameter types must match the build signature exactly, with the primitive int,
        // boolean and float classes; any mismatch throws and triggers the fallback. The arguments
        // passed mirror the BeadEngine.build call below.
        val pattern = engineClass.getMethod(
            "build",
            Bitmap::class.java,
            Int::class.javaPrimitiveType,
            Int::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
            List::class.java,
            Int::class.javaPrimitiveType,
            Float::class.javaPrimitiveType,
            Boolean::class.javaPrimitiveType,
        ).invoke(engine, bitmap, gridSide, 0, true, true, palette, 0, colorScale, false) as BeadPattern
        // The trim runs inside runCatching too, so an exception here also reruns the whole build
        // through BeadEngine.
        BeadEngine.trimUniformBackground(bitmap, pattern, palette = palette)
    }.getOrElse {
        // This fallback runs for any failure above, whether reflection, invoke, the cast or the
        // trim.
        BeadEngine.trimUniformBackground(
            bitmap,
            BeadEngine.build(bitmap, gridSide, 0, true, true, palette, 0, colorScale, false),
            palette = palette,
        )
    }

    /** 取色精度 → 颜色缩放系数。 */
    internal fun colorScale(): Float = when (_state.value.precision) {
        // Precision 0 maps to 0.72, 2 maps to 1.32, and 1, or any other stored value, maps to 1.0.
        0 -> 0.72f
        2 -> 1.32f
        else -> 1.0f
    }

    // ---------------- 历史图纸 ----------------

    fun refreshHistory() {
        // The list is read on IO and replaces the whole history field, so the UI always shows a
        // fresh snapshot.
        viewModelScope.launch {
            val list = withContext(Dispatchers.IO) { listHistory() }
            _state.update { it.copy(history = list) }
        }
    }

    /** 会员/管理员每次生成自动归档一张图纸。 */
    private fun saveHistory(pattern: BeadPattern, mode: GenMode) {
        // Only VIP or admin users get history; for everyone else the call returns at once and
        // nothing is written.
        val st = _state.value
        if (!(st.isVip || st.isAdmin)) return
        viewModelScope.launch {
            // This calls SaveHistory.kt's extension through the import alias. History is refreshed
            // only after the write finishes, so the new entry shows up.
            withContext(Dispatchers.IO) { persistHistory(pattern, mode) }
            refreshHistory()
        }
    }

    /** 打开历史图纸：后台加载后进结果页。 */
    fun openHistory(id: Long) {
        // A null result means the record no longer loads. Loading is cleared with a toast and the
        // current screen stays as it is.
        viewModelScope.launch {
            _state.update { it.copy(loading = true, loadingStep = I18n.t("正在打开历史图纸…", "Opening…")) }
            val pattern = withContext(Dispatchers.IO) { loadHistory(id) }
            if (pattern == null) {
                _state.update { it.copy(loading = false, toast = I18n.t("这条历史已经找不到了", "This record is gone")) }
                return@launch
            }
            // The mode is set to LOCAL for every opened record, whatever mode it was generated
            // with.
            _state.update {
                it.copy(screen = Screen.RESULT, loading = false, pattern = pattern, mode = GenMode.LOCAL)
            }
        }
    }

    /**
     * With two arguments, this resolves to a separate deleteHistory that receives this view model;
     * the list is refreshed once it returns.
     */
    fun deleteHistory(id: Long) {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { deleteHistory(this@AppViewModel, id) }
            refreshHistory()
        }
    }

    fun clearHistory() {
        viewModelScope.launch {
            // This resolves to the clearHistory that takes the view model, not to this member; the
            // refresh afterward then shows an empty list.
            withContext(Dispatchers.IO) { clearHistory(this@AppViewModel) }
            refreshHistory()
        }
    }

    /**
     * The enum name is stored, which is the form the constructor's valueOf reads back.
     */
    fun setPreferMode(mode: PreferMode) {
        prefs.edit().putString(KEY_PREFER_MODE, mode.name).apply()
        _state.update { it.copy(preferMode = mode) }
    }

    fun setLongSide(side: Int) {
        // Only the upper bound is checked here; a value above MAX_BEADS leaves both prefs and
        // state unchanged and shows an error.
        if (side > BeadEngine.MAX_BEADS) {
            _state.update { it.copy(error = "单张图纸最多 104 钉哦") }
            return
        }
        prefs.edit().putInt(KEY_LONG_SIDE, side).apply()
        _state.update { it.copy(longSide = side) }
    }

    /**
     * The int is stored as given and later passed to MardPalette.paletteFor when generating.
     */
    fun setPaletteMode(mode: Int) {
        prefs.edit().putInt(KEY_PALETTE_MODE, mode).apply()
        _state.update { it.copy(paletteMode = mode) }
    }

    // ---------------- 生成 ----------------

    fun generate() {
        // Every later decision reads this one snapshot, so settings changed during a run do not
        // affect it.
        val snapshot = _state.value
        // A second tap while loading is ignored, so only one generation runs at a time.
        if (snapshot.loading) return
        // Expiry blocks non-admins even from local generation; the admin passes regardless.
        if (snapshot.expired && !snapshot.isAdmin) {
            _state.update { it.copy(error = "账号权益已过期，请联系管理员续期后再用") }
            return
        }
        // With no picked image, the user gets a toast hint, which is softer than the error dialog.
        val imageUri = snapshot.imageUri
        if (imageUri == null) {
            _state.update { it.copy(toast = "先选一张照片吧 🐻") }
            return
        }
        viewModelScope.launch {
            _state.update {
                it.copy(
                    loading = true,
                    error = null,
                    loadingStep = I18n.t("正在本地快速试算…", "Trying a quick local pass…"),
                )
            }
            // All failures end in one of the three catch branches below, each of which clears
            // loading.
            try {
                // 1) 读原图
                val bitmap = withContext(Dispatchers.IO) { generateSource(this@AppViewModel, imageUri) }
                    ?: throw ArkException("图片读取失败，换一张试试")
                // The palette is chosen from the snapshot's paletteMode, and the same palette is
                // used for both the local and the AI pattern.
                val palette = MardPalette.paletteFor(snapshot.paletteMode)

                // 2) 先本地算一版
                val local = withContext(Dispatchers.Default) {
                    // The local pattern is always built first, so every AI failure branch below
                    // has a result to fall back to.
                    generateLocalPattern(this@AppViewModel, bitmap, snapshot, palette)
                }

                // This passes the snapshot explicitly, so entitlement changes made later in this
                // run do not alter the decision.
                val aiAllowed = aiAllowed(snapshot)
                // The local result is kept when AI is not allowed, when the user prefers LOCAL, or
                // when the user prefers AUTO and the local result is localFriendly. For example,
                // AUTO with localFriendly false and AI allowed goes on to the AI path.
                val useLocalFirst = !aiAllowed ||
                    snapshot.preferMode == PreferMode.LOCAL ||
                    (snapshot.preferMode == PreferMode.AUTO && local.localFriendly)

                // On this path the mode becomes LOCAL when localFriendly, else LOCAL_FALLBACK, and
                // the hint explains why AI was not used.
                if (useLocalFirst) {
                    _state.update { it.copy(loadingStep = I18n.t("正在排好图纸…", "Laying out the pattern…")) }
                    // The 250 ms pause keeps the layout step text on screen before the result page
                    // replaces it.
                    delay(250)
                    // The first matching case wins: no AI access gives the activation hint, a
                    // friendly result gives no toast, and anything else gives a tip to use AUTO or
                    // AI.
                    val hintMsg = when {
                        !aiAllowed -> "AI 补画还没开通，先用本地生成（管理员开通后重启即可用）"
                        local.localFriendly -> null
                        else -> "这张图比较复杂，本地直出会比较碎，切到「自动」或「AI 补画」效果更好"
                    }
                    val nextMode = if (local.localFriendly) GenMode.LOCAL else GenMode.LOCAL_FALLBACK
                    _state.update {
                        it.copy(
                            screen = Screen.RESULT,
                            loading = false,
                            pattern = local,
                            mode = nextMode,
                            toast = hintMsg,
                        )
                    }
                    // The pattern and mode are read back from state just written, so the saved
                    // entry matches what is shown.
                    _state.value.pattern?.let { saveHistory(it, _state.value.mode) }
                    return@launch
                }

                // 3) AI 补画：需要出图服务已配置；普通用户先同步一次权益
                if (apiKey.isBlank()) {
                    // With no API key configured, the local result is shown as LOCAL_FALLBACK and
                    // nothing is saved to history.
                    _state.update {
                        it.copy(
                            screen = Screen.RESULT,
                            loading = false,
                            pattern = local,
                            mode = GenMode.LOCAL_FALLBACK,
                            toast = "选了 AI 补画，但出图服务未配置，先用本地结果",
                        )
                    }
                    return@launch
                }
                // Admins and VIPs skip the consume call. Other users consume an AI use only when a
                // token is stored; a blank token goes on to the AI call without consuming.
                if (!snapshot.isAdmin && !snapshot.isVip) {
                    val token = prefs.getString(KEY_TOKEN, "").orEmpty()
                    if (token.isNotBlank()) {
                        try {
                            // consumeAiEntitlement runs before the AI call, and its returned
                            // entitlement is applied, so counts in state update before drawing
                            // starts.
                            val ent = withContext(Dispatchers.IO) { consumeAiEntitlement(token) }
                            applyEntitlement(token, ent)
                        } catch (error: Exception) {
                            // Any failure to consume, such as no uses left, shows the local result
                            // with the server's message; this branch does not save history.
                            _state.update {
                                it.copy(
                                    screen = Screen.RESULT,
                                    loading = false,
                                    pattern = local,
                                    mode = GenMode.LOCAL_FALLBACK,
                                    toast = error.message ?: "AI 次数用完了，先用本地结果",
                                )
                            }
                            return@launch
                        }
                    }
                }

                // 4) 真调 AI，失败就退回本地结果
                _state.update { it.copy(loadingStep = I18n.t("AI 正在画 Q版图纸…", "AI is drawing your pattern…")) }
                // Every exception while encoding, calling AI or matching colors becomes null here,
                // so the outer catch blocks never see AI failures.
                val remote = try {
                    val base64 = withContext(Dispatchers.IO) { generateBase64(bitmap) }
                    val aiBitmap = withContext(Dispatchers.IO) { generateAiResult(this@AppViewModel, base64) }
                    _state.update { it.copy(loadingStep = I18n.t("正在匹配 MARD 色号…", "Matching MARD colors…")) }
                    // generatePattern turns the AI bitmap into a pattern on Default, using the
                    // snapshot settings and the same palette as the local pass.
                    withContext(Dispatchers.Default) { generatePattern(aiBitmap, snapshot, palette, this@AppViewModel) }
                } catch (error: Exception) {
                    null
                }

                // This step text is replaced immediately by the layout text below, so it shows
                // only briefly.
                if (remote == null) {
                    _state.update {
                        it.copy(loadingStep = I18n.t("AI 暂时用不了，改用本地结果…", "AI unavailable, using local result…"))
                    }
                }
                _state.update { it.copy(loadingStep = I18n.t("正在排好图纸…", "Laying out the pattern…")) }
                delay(250)
                // remote wins when present. Otherwise the local pattern is shown with mode
                // LOCAL_FALLBACK.
                val pattern = remote ?: local
                val nextMode = if (remote != null) GenMode.AI else GenMode.LOCAL_FALLBACK
                _state.update {
                    it.copy(
                        screen = Screen.RESULT,
                        loading = false,
                        pattern = pattern,
                        mode = nextMode,
                        toast = if (remote != null) null
                        else I18n.t("AI 暂时用不了，先用本地结果凑一张", "AI is unavailable, showing the local result"),
                    )
                }
                // Reading mode back from state gives AI or LOCAL_FALLBACK, exactly what was just
                // set.
                saveHistory(pattern, _state.value.mode)
            } catch (error: BeadTooLargeException) {
                // Errors about oversized patterns, and read failures raised as ArkException, show
                // their own message. Other exceptions get the "生成失败：" prefix.
                _state.update { it.copy(loading = false, error = error.message) }
            } catch (error: ArkException) {
                _state.update { it.copy(loading = false, error = error.message) }
            } catch (error: Exception) {
                // An exception without a message falls back to a generic network or service text.
                val reason = error.message ?: "网络或服务异常，请稍后再试"
                _state.update {
                    it.copy(loading = false, error = "生成失败：$reason")
                }
            }
        }
    }

    fun saveEdited(cells: IntArray, done: (Boolean) -> Unit) {
        // With no pattern, the callback gets false synchronously and nothing is launched.
        val pattern = _state.value.pattern ?: run { done(false); return }
        // This resolves to a three-argument saveEdited that is given the edited cells, the current
        // pattern and the callback.
        viewModelScope.launch { saveEdited(cells, pattern, done) }
    }

    /**
     * This behaves like saveEdited, but calls the three-argument shareEdited.
     */
    fun shareEdited(cells: IntArray, done: (Boolean) -> Unit) {
        val pattern = _state.value.pattern ?: run { done(false); return }
        viewModelScope.launch { shareEdited(cells, pattern, done) }
    }

    // ---------------- 结果页操作 ----------------

    fun backHome() = _state.update { it.copy(screen = Screen.HOME) }

    /**
     * Clearing imageUri makes the next generate ask for a photo again; backHome keeps it.
     */
    fun newPhoto() {
        _state.update { it.copy(screen = Screen.HOME, imageUri = null, preview = null, pattern = null) }
    }

    fun saveImage() {
        // Without a pattern the call does nothing, and no callback or message is sent.
        val pattern = _state.value.pattern ?: return
        viewModelScope.launch {
            // This resolves to the saveImage that takes a pattern, not to this no-argument member.
            saveImage(pattern)
        }
    }

    fun shareImage() {
        val pattern = _state.value.pattern ?: return
        viewModelScope.launch {
            shareImage(pattern)
        }
    }

    /**
     * Errors and toasts are cleared separately, so a dismissed dialog does not drop a pending
     * toast.
     */
    fun dismissError() = _state.update { it.copy(error = null) }
    fun clearToast() = _state.update { it.copy(toast = null) }

    // -----------------------------------------------------------------
    // 内部工具
    // -----------------------------------------------------------------

    internal fun readBounds(uri: Uri): Pair<Int, Int> {
        // inJustDecodeBounds fills only outWidth and outHeight; no pixel memory is allocated.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        return try {
            getApplication<Application>().contentResolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, options)
            }
            // The size comes from the options, because a bounds-only decode returns no bitmap.
            options.outWidth to options.outHeight
        } catch (_: Exception) {
            // Any exception while opening or decoding gives 0 to 0 instead of propagating.
            0 to 0
        }
    }

    /** 解码并按指定长边上限缩放图片，同时按 EXIF 旋转回正。 */
    internal fun decodeImage(uri: Uri, maxSide: Int): Bitmap? {
        // The URI is opened three times: once for bounds, once for pixels and once for EXIF. Each
        // stream is closed by use.
        val resolver = getApplication<Application>().contentResolver
        // 第一次只读边界，算一个粗略 inSampleSize 省内存。
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        try {
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        } catch (_: Exception) {
            return null
        }
        // Non-positive bounds mean the decode failed, so null is returned before any pixel decode.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        var sample = 1
        // Sample doubles while half the long side still reaches maxSide. For example, 4000x3000
        // with maxSide 1024: 4000/2 = 2000 ≥ 1024 gives sample 2, and 4000/4 = 1000 < 1024 stops,
        // so the image decodes at about 2000x1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2

        val options = BitmapFactory.Options().apply {
            // A power-of-two sample from the loop above is used with ARGB_8888, so each pixel
            // keeps full color for later matching.
            inSampleSize = sample
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        var bitmap = try {
            // A null stream or a failed decode makes the function return null.
            resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } catch (_: Exception) {
            null
        } ?: return null

        // 采样后再精确缩到上限。
        val side = maxOf(bitmap.width, bitmap.height)
        // Continuing the example, side 2000 > 1024 gives scale 0.512, so the bitmap becomes
        // 1024x768; coerceAtLeast(1) keeps very thin images from reaching width or height 0.
        if (side > maxSide) {
            val scale = maxSide / side.toFloat()
            bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (bitmap.width * scale).toInt().coerceAtLeast(1),
                (bitmap.height * scale).toInt().coerceAtLeast(1),
                true,
            )
        }

        // 按 EXIF 把朝向转正（手机竖拍常带旋转）。
        var rotation = 0f
        try {
            // Only the 90, 180 and 270 tags rotate the bitmap; flip and transpose tags fall to 0
            // like a normal orientation.
            resolver.openInputStream(uri)?.use { input ->
                rotation = when (ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL,
                )) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        } catch (_: Exception) {
            // EXIF 读不出来就当正朝向，不影响生成。
        }
        if (rotation != 0f) {
            val matrix = Matrix().apply { postRotate(rotation) }
            // Rotation happens after scaling, so the long side stays within maxSide. A 90° turn
            // swaps 1024x768 to 768x1024.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        return bitmap
    }

    /**
     * The KEY_ strings are the on-disk names in prefs; renaming one loses the value saved under
     * the old name.
     */
    companion object {
        private const val KEY_TOKEN = "auth_token"
        private const val KEY_USER = "auth_user"
        private const val KEY_IS_ADMIN = "auth_admin"
        private const val KEY_AI = "auth_ai"
        private const val KEY_EXPIRE = "auth_expire"
        private const val KEY_EXPIRED = "auth_expired"
        private const val KEY_DAYS = "auth_days"
        private const val KEY_ROLE_LABEL = "auth_role_label"
        private const val KEY_IS_VIP = "auth_is_vip"
        private const val KEY_BEANS = "auth_beans"
        private const val KEY_CREDITS = "auth_credits"
        private const val KEY_STREAK = "auth_streak"
        private const val KEY_SIGNED_TODAY = "auth_signed_today"
        private const val KEY_SHARED_TODAY = "auth_shared_today"
        private const val KEY_REF_CODE = "auth_ref_code"
        private const val KEY_LONG_SIDE = "long_side"
        private const val KEY_PREFER_MODE = "prefer_mode"
        private const val KEY_PALETTE_MODE = "palette_mode"
        private const val KEY_LANG = "ui_lang"
        private const val KEY_PRECISION = "precision"
        /**
         * This constant is public because the constructor's loggedIn check and the login bypass
         * both compare against it.
         */
        const val ADMIN_USER = "demo_admin"
        private const val ADMIN_PASS = "<ADMIN_PASSWORD>"
        /** 内置管理员的本地 token，只在本地识别，不发往服务器。 */
        private const val LOCAL_ADMIN_TOKEN = "local-admin"
    }
}
