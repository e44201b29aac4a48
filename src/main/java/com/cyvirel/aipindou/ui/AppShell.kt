package com.cyvirel.aipindou.ui

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.cyvirel.aipindou.core.AppViewModel
import com.cyvirel.aipindou.core.LocalLang
import com.cyvirel.aipindou.core.MardPalette
import com.cyvirel.aipindou.core.Screen
import com.cyvirel.aipindou.core.T
import com.cyvirel.aipindou.core.UiState

/** App 外壳：按 state.screen 切首页 / 结果页 / 编辑页，叠加载中、错误弹窗和提示。 */
@Composable
fun AppShell(vm: AppViewModel) {
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // 编辑页只在外壳里记着；换了图纸或回到首页就退出编辑
    var editing by remember { mutableStateOf(false) }
    var showAccount by remember { mutableStateOf(false) }
    var showMenu by remember { mutableStateOf(false) }
    LaunchedEffect(state.screen, state.pattern) { editing = false }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.onPickImage(uri)
    }

    CompositionLocalProvider(LocalLang provides state.lang) {
        MaterialTheme {
            val pattern = state.pattern
            when {
                state.screen == Screen.RESULT && pattern != null && editing -> EditScreen(
                    pattern = pattern,
                    canExport = state.isVip || state.isAdmin,
                    onBack = { editing = false },
                    onSave = { cells -> vm.saveEdited(cells) {} },
                    onShare = { cells -> vm.shareEdited(cells) {} },
                )
                state.screen == Screen.RESULT && pattern != null -> ResultScreen(
                    pattern = pattern,
                    mode = state.mode,
                    onBack = vm::backHome,
                    onRegenerate = vm::backHome,
                    onSave = vm::saveImage,
                    onShare = vm::shareImage,
                    onNewPhoto = vm::newPhoto,
                    onEdit = { editing = true },
                    paletteLabel = MardPalette.labelFor(state.paletteMode),
                )
                else -> HomeScreen(
                    preview = state.preview,
                    longSide = state.longSide,
                    preferMode = state.preferMode,
                    aiAllowed = vm.aiAllowed(state),
                    accountLabel = accountLabel(state),
                    accountAlert = state.loggedIn && state.expired,
                    beans = state.beans,
                    credits = state.credits,
                    signedToday = state.signedToday,
                    onAccount = { showAccount = true },
                    onMenu = { showMenu = true },
                    onSignIn = { vm.signIn() },
                    onPick = HomePickClick { picker.launch("image/*") },
                    onLongSide = vm::setLongSide,
                    onPreferMode = vm::setPreferMode,
                    paletteMode = state.paletteMode,
                    onPaletteMode = vm::setPaletteMode,
                    onGenerate = vm::generate,
                )
            }
            if (showAccount) AccountPanel(vm, state) { showAccount = false }
            if (showMenu) MenuPanel(state, vm::setLang, vm::setPrecision) { showMenu = false }
            if (state.loading) LoadingOverlay(state.loadingStep)
            state.error?.let { ErrorDialog(it, vm::dismissError) }
        }
    }

    LaunchedEffect(state.toast) {
        val toast = state.toast ?: return@LaunchedEffect
        Toast.makeText(context, toast, Toast.LENGTH_SHORT).show()
        vm.clearToast()
    }
    // 系统返回键：编辑 → 结果 → 首页
    BackHandler(enabled = editing || state.screen == Screen.RESULT) {
        if (editing) editing = false else vm.backHome()
    }
}

/** 首页账号条：未登录 / 用户名 · 身份 · 剩余天数或已过期。 */
@Composable
private fun accountLabel(state: UiState): String {
    if (!state.loggedIn) return T("👤 未登录 · 点我登录", "👤 Not logged in · tap to log in")
    val days = when {
        state.expired -> T(" · 已过期", " · expired")
        state.daysLeft != null -> T(" · 剩 ${state.daysLeft} 天", " · ${state.daysLeft} days left")
        else -> ""
    }
    return "👤 ${state.username} · ${state.roleLabel}$days"
}
