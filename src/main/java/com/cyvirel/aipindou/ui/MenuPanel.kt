package com.cyvirel.aipindou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvirel.aipindou.BuildConfig
import com.cyvirel.aipindou.core.Lang
import com.cyvirel.aipindou.core.ServerConfig
import com.cyvirel.aipindou.core.T
import com.cyvirel.aipindou.core.UiState

/** ☰ 菜单：界面语言、颜色精细程度、关于。 */
@Composable
fun MenuPanel(
    state: UiState,
    onLang: (Lang) -> Unit,
    onPrecision: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    val showFull = remember { mutableStateOf(false) }
    val copied = remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    PanelDialog(T("菜单", "Menu"), onDismiss) {
        MenuTitle(T("界面语言", "Language"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Lang.entries.forEach { lang ->
                MenuOption(Modifier.weight(1f), lang.label, state.lang == lang, LangSelectAction(onLang, lang))
            }
        }

        MenuTitle(T("颜色精细程度", "Color precision"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf(T("0 · 省色", "0 · fewer"), T("1 · 标准", "1 · standard"), T("2 · 细腻", "2 · finer")).forEachIndexed { i, label ->
                MenuOption(Modifier.weight(1f), label, state.precision == i, PrecisionSelectAction(onPrecision, i))
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(T("越细腻颜色越多、越接近原图；省色更好备豆。", "Finer keeps more colors; fewer is easier to buy beads for."), color = inkSoft, fontSize = 11.sp)

        MenuTitle(T("关于爱拼豆", "About"))
        val about = T(
            "爱拼豆把照片变成 Q版拼豆图纸：选一张照片，定好尺寸、生成方式和色卡，几秒就排好 MARD 色号图纸，复杂的图可以交给 AI 补画。出图后可以放大查看、点格子微调，保存到相册或分享给朋友；会员的每张图纸都会存进历史。",
            "AiPinDou turns a photo into a cute bead pattern: pick a photo, choose the size, the way to generate and the color card, and a MARD-coded pattern is laid out in seconds, with AI redrawing for complex photos. Zoom in, tweak cells, save to the gallery or share it; VIP patterns are kept in the history.",
        )
        Text(if (showFull.value) about else about.take(34) + "…", color = ink, fontSize = 13.sp, lineHeight = 19.sp)
        if (!showFull.value) {
            TextButton(onClick = AboutTabShowFullAction(showFull)) { Text(T("展开全文", "Show all"), color = pinkDeep, fontSize = 12.sp) }
        }
        Spacer(Modifier.height(6.dp))
        Text(T("版本 ${BuildConfig.VERSION_NAME} · 服务器 ${ServerConfig.displayHost}", "Version ${BuildConfig.VERSION_NAME} · server ${ServerConfig.displayHost}"), color = inkSoft, fontSize = 11.sp)
        if (state.loggedIn && state.refCode.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(T("我的邀请码 ${state.refCode}", "My referral code ${state.refCode}"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.weight(1f))
                TextButton(onClick = AboutTabCopyAction(clipboard, state.refCode, copied)) {
                    Text(if (copied.value) T("已复制 ✔", "Copied ✔") else T("复制", "Copy"), color = pinkDeep, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun MenuTitle(text: String) {
    Spacer(Modifier.height(14.dp))
    Text(text, color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun MenuOption(modifier: Modifier, label: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier.clip(RoundedCornerShape(14.dp))
            .background(if (selected) pinkMain else Color(0xFFFFEFF5))
            .border(1.dp, if (selected) pinkDeep else Color(0x22FF7DA6), RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(if (selected) "✓ $label" else label, color = if (selected) Color.White else ink, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}
