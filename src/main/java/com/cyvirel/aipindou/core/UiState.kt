package com.cyvirel.aipindou.core

import android.graphics.Bitmap
import android.net.Uri

/** UI state. */
data class UiState(
    val screen: Screen = Screen.HOME,
    // account / server
    val loggedIn: Boolean = false,
    val username: String = "",
    val isAdmin: Boolean = false,
    val roleLabel: String = "普通用户",
    val aiEnabled: Boolean = false,
    val expireAt: String? = null,
    val daysLeft: Int? = null,
    val expired: Boolean = false,
    val isVip: Boolean = false,
    val beans: Int = 0,
    val credits: Int = 0,
    val streak: Int = 0,
    val signedToday: Boolean = false,
    val sharedToday: Boolean = false,
    val refCode: String = "",
    val authBusy: Boolean = false,
    val authError: String? = null,
    val refreshing: Boolean = false,
    // generation inputs
    val imageUri: Uri? = null,
    val preview: Bitmap? = null,
    val longSide: Int = 64,
    val preferMode: PreferMode = PreferMode.AUTO,
    val paletteMode: Int = 221,
    val lang: Lang = Lang.ZH,
    val precision: Int = 1,
    val history: List<HistoryItem> = emptyList(),
    // generation state
    val loading: Boolean = false,
    val loadingStep: String = "正在读你的图片…",
    val pattern: BeadPattern? = null,
    val mode: GenMode = GenMode.LOCAL,
    val error: String? = null,
    val toast: String? = null,
)
