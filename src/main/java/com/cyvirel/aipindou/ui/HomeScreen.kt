/*
 * Renders the app's home screen in Jetpack Compose as one stateless function. Every value shown
 * comes in as a parameter: the preview bitmap, chosen long side, generation mode, palette code,
 * account label, bean and credit counts, and sign-in flag. Every tap goes back out through a
 * callback, so the caller owns all state and must recompose with new values before a selection
 * shows. HomeScreen stacks a gradient, a drawn backdrop and a scrolling column of four numbered
 * CuteCard sections, using SizeChip for sizes and ModeSegmented for modes. ModeSegmented is the
 * only part holding its own state, the measured track width that drives its sliding indicator.
 */
package com.cyvirel.aipindou.ui

import android.graphics.Bitmap
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cyvirel.aipindou.R
import com.cyvirel.aipindou.core.PreferMode
import com.cyvirel.aipindou.core.T

/**
 * Inputs are not validated here. longSide and paletteMode are only compared for equality against
 * the fixed choices below, so a value outside them renders with no option selected. beans and
 * credits are printed as given.
 */
@Composable
fun HomeScreen(
    preview: Bitmap?,
    longSide: Int,
    preferMode: PreferMode,
    aiAllowed: Boolean,
    accountLabel: String,
    accountAlert: Boolean,
    beans: Int,
    credits: Int,
    signedToday: Boolean,
    onAccount: () -> Unit,
    onMenu: () -> Unit,
    onSignIn: () -> Unit,
    onPick: () -> Unit,
    onLongSide: (Int) -> Unit,
    onPreferMode: (PreferMode) -> Unit,
    paletteMode: Int,
    onPaletteMode: (Int) -> Unit,
    onGenerate: () -> Unit,
) {
    // 首页：渐变底 + 卡片层次
    Box(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(
                colors = listOf(Color(0xFFFFD5E3), Color(0xFFFFF0C8), Color(0xFFFFE49B)),
                start = Offset(0f, 0f),
                end = Offset(900f, 1800f),
            ),
        ),
    ) {
        // Declared after the gradient background and before the Column, so whatever
        // homeScreenBackdrop draws sits above the gradient and under all content; it fills the
        // whole Box and does not scroll.
        Canvas(Modifier.fillMaxSize(), homeScreenBackdrop())
        // systemBarsPadding comes before verticalScroll, so the insets stay fixed while content
        // scrolls. The paddings after it apply inside the scrolled content, giving 20 dp sides and
        // a 26 dp bottom (8 + 18) below the footer text.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 8.dp, bottom = 8.dp + 18.dp),
        ) {
            Spacer(Modifier.height(10.dp))

            // ── 头部 ──
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painterResource(R.mipmap.ic_launcher), null,
                    Modifier.size(64.dp).shadow(8.dp, RoundedCornerShape(20.dp)).clip(RoundedCornerShape(20.dp)),
                )
                Spacer(Modifier.width(14.dp))
                // weight(1f) takes all width left after the icon and spacer, which pushes the menu
                // button to the far end of the row.
                Column(Modifier.weight(1f)) {
                    Text(T("爱拼豆", "AiPinDou"), color = ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(2.dp))
                    Text(T("把照片变成 Q版拼豆图纸 🐻", "Turn photos into cute bead patterns 🐻"), color = inkSoft, fontSize = 13.sp)
                }
                // Clipping before background and clickable keeps both the fill and the press
                // ripple inside the 14 dp rounded corners; the tappable boxes below use the same
                // order.
                Box(
                    Modifier.size(40.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xCCFFFFFF))
                        .clickable(onClick = onMenu),
                    contentAlignment = Alignment.Center,
                ) { Text("☰", color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
            }
            Spacer(Modifier.height(10.dp))

            // ── 账号信息 · 积分 / 签到 ──
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // accountAlert switches both the translucent red fill and the dark red text; this
                // chip and the balance chip beside it both call onAccount.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (accountAlert) Color(0x33E57373) else Color(0xCCFFFFFF))
                        .clickable(onClick = onAccount)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(accountLabel, color = if (accountAlert) Color(0xFFB03A3A) else ink, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(Color(0xCCFFFFFF))
                        .clickable(onClick = onAccount)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) { Text(T("🫘 $beans 颗豆 · ✨ $credits 次 AI", "🫘 $beans beans · ✨ $credits AI"), color = ink, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
                // enabled = !signedToday makes the chip inert once signed, so onSignIn cannot fire
                // again while the flag is true; the chip stays visible with muted colours and the
                // done label.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (signedToday) Color(0xFFF0E3EA) else Color(0xFFFFE6F0))
                        .clickable(enabled = !signedToday, onClick = onSignIn)
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        if (signedToday) T("已签到 ✔", "Signed ✔") else T("签到 +1 豆", "Daily check-in +1 bean"),
                        color = if (signedToday) Color(0xFFB6A3AC) else pinkDeep,
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            // ① 选一张照片（人物 / 宠物 / 玩偶）
            CuteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("①", color = pinkMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(T("选一张照片", "Pick a photo"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(T("人物 / 宠物 / 玩偶", "Person / pet / toy"), color = inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                // The whole box is the pick target in both states, and its height grows from 150
                // dp to 230 dp once a preview exists. The Change badge inside has no click handler
                // of its own, so taps on it also reach this clickable and call onPick.
                Box(
                    Modifier.fillMaxWidth()
                        .height(if (preview == null) 150.dp else 230.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(Color(0xFFFFF2F7))
                        .clickable(onClick = onPick),
                    contentAlignment = Alignment.Center,
                ) {
                    if (preview == null) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("🖼️", fontSize = 34.sp)
                            Spacer(Modifier.height(6.dp))
                            Text(T("点我选一张照片", "Tap to choose a photo"), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(4.dp))
                            Text(T("照片越干净，图纸越好看", "A cleaner photo makes a prettier pattern"), color = inkSoft, fontSize = 11.sp)
                        }
                    } else {
                        // ContentScale.Crop scales the bitmap to cover the box and cuts off the
                        // overflow, so the aspect ratio is kept and the photo's edges may be
                        // hidden.
                        Image(preview.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        // Placed after the Image in the same Box, so the badge draws on top of the
                        // photo, aligned to the top-end corner inside 10 dp of padding.
                        Box(
                            Modifier.align(Alignment.TopEnd).padding(10.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color(0xF2FFFFFF))
                                .padding(horizontal = 10.dp, vertical = 5.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text(T("换一张 ↻", "Change ↻"), color = pinkDeep, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))

            // ② 图纸大小
            CuteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("②", color = pinkMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(T("图纸大小", "Pattern size"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(T("最大 104 钉", "Max 104 pegs"), color = inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(9.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Four fixed long sides, each chip given an equal weight of the row. Tapping
                    // sends that value to onLongSide, and a chip is highlighted only when longSide
                    // equals it exactly; for example, longSide 64 lights the second chip.
                    listOf(48, 64, 84, 104).forEach { v ->
                        SizeChip(Modifier.weight(1f), v, v == longSide) { onLongSide(v) }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    T("边长越大越清晰，也越费豆子；超过 104 钉或者原图过大时会生成失败。", "Bigger means sharper but uses more beans; over 104 pegs or a huge photo will fail."),
                    color = inkSoft, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.height(14.dp))

            // ③ 生成方式
            CuteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("③", color = pinkMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(T("生成方式", "How to generate"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(T("可随时切换", "Switch anytime"), color = inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                // 「AI 补画」未开通时显示锁定，点击无效。
                ModeSegmented(preferMode, aiAllowed = aiAllowed, onChange = onPreferMode)
                Spacer(Modifier.height(10.dp))
                // The when is an expression with no else branch, so these three cases must cover
                // every PreferMode value for the file to compile. The hint follows the passed
                // mode, not the locked state.
                Text(
                    when (preferMode) {
                        PreferMode.LOCAL -> T("约 1～3 秒完成", "About 1–3 seconds")
                        PreferMode.AUTO -> T("根据图片复杂程度决定本地直出还是 AI 补画，时间 1～20s 左右", "Picks local or AI by image complexity, roughly 1–20s")
                        PreferMode.AI -> T("每张图都交给 AI 重画成 Q版，约 10～20s，效果更可爱", "Every photo is redrawn by AI, about 10–20s, cuter result")
                    },
                    color = inkSoft, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.height(14.dp))

            // ④ 色卡
            CuteCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("④", color = pinkMain, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(6.dp))
                    Text(T("色卡", "Color card"), color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.weight(1f))
                    Text(T("豆子多选扩展", "Extended card"), color = inkSoft, fontSize = 11.sp)
                }
                Spacer(Modifier.height(12.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each option pairs a palette code with its label. The code is what
                    // onPaletteMode receives and what paletteMode is compared against, so a
                    // paletteMode other than 221 or 291 leaves both options unhighlighted.
                    listOf(221 to T("221 标准", "221 Standard"), 291 to T("291 扩展", "291 Extended")).forEach { (code, label) ->
                        Box(
                            Modifier.weight(1f)
                                .clip(RoundedCornerShape(16.dp))
                                .background(if (paletteMode == code) Color.White else Color(0x33FFFFFF))
                                .border(1.dp, if (paletteMode == code) Color(0x66FF7DA6) else Color(0x22FFFFFF), RoundedCornerShape(16.dp))
                                .clickable { onPaletteMode(code) }
                                .padding(vertical = 10.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(label, color = if (paletteMode == code) pinkDeep else ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    T(
                        "221 是常见基础套装；291 多了 P / R / Y / Q / T / 夜光等色系，颜色过渡更细腻（313 套装常用色已覆盖）。",
                        "221 is the common basic set; 291 adds P / R / Y / Q / T / glow colors for smoother gradients.",
                    ),
                    color = inkSoft, fontSize = 11.sp, lineHeight = 16.sp,
                )
            }
            Spacer(Modifier.height(20.dp))

            // ── 生成按钮 ──
            Box(
                Modifier.fillMaxWidth().height(58.dp)
                    .shadow(10.dp, RoundedCornerShape(29.dp))
                    .clip(RoundedCornerShape(29.dp))
                    .background(Brush.horizontalGradient(listOf(Color(0xFFFF8FB1), Color(0xFFFFB86B))))
                    .clickable(onClick = onGenerate),
                contentAlignment = Alignment.Center,
            ) { Text(T("✨ 生成 Q版拼豆图纸", "✨ Generate pattern"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold) }
            Spacer(Modifier.height(12.dp))
            // fillMaxWidth is needed for TextAlign.Center to centre the footer across the column
            // rather than within the text's own width.
            Text(T("生成时会自动按当前方式处理，请等小豆拼完再退出哦", "Keep the app open until the little beans finish"),
                modifier = Modifier.fillMaxWidth(), color = inkSoft, fontSize = 11.sp, textAlign = TextAlign.Center)
        }
    }
}

/** 首页内容卡：圆角白卡 + 投影，画面统一分组 */
@Composable
private fun CuteCard(content: @Composable ColumnScope.() -> Unit) {
    // shadow runs before clip, so the 8 dp shadow is drawn outside the rounded shape instead of
    // being cut off. padding comes last, so the 16 dp inset sits inside the white fill, and
    // content is laid out in the card's ColumnScope.
    Column(
        Modifier.fillMaxWidth()
            .shadow(8.dp, RoundedCornerShape(26.dp))
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0xF2FFFFFF))
            .padding(16.dp),
        content = content,
    )
}

/** 图纸大小的胶囊选项 */
@Composable
private fun SizeChip(modifier: Modifier, value: Int, selected: Boolean, onClick: () -> Unit) {
    // The caller's modifier comes first, so its weight sizes the chip before the clip, fill and
    // click area apply. selected swaps between the pink fill with white text and a pale fill with
    // ink text.
    Column(
        modifier
            .clip(RoundedCornerShape(16.dp))
            .background(if (selected) pinkMain else Color(0xFFFFEFF5))
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$value", color = if (selected) Color.White else ink, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(T("钉", "pegs"), color = if (selected) Color(0xFFFFF0F5) else inkSoft, fontSize = 10.sp)
    }
}

/** 生成方式的分段选择：本地直出 / 自动 / AI 补画（三段等分，选中段为渐变细描边胶囊，带滑动动效） */
@Composable
private fun ModeSegmented(mode: PreferMode, aiAllowed: Boolean, onChange: (PreferMode) -> Unit) {
    // order, labels and accents are parallel lists matched by index. Adding or reordering a mode
    // means changing all three together, along with the segment width maths that divides by 3.
    val order = listOf(PreferMode.LOCAL, PreferMode.AUTO, PreferMode.AI)
    val labels = listOf(T("⚡ 本地直出", "⚡ Local"), T("🎯 自动", "🎯 Auto"), T("✨ AI 补画", "✨ AI"))
    // 各段选中态的主色：本地=绿 / 自动=橙 / AI=粉，划选胶囊随之着色
    val accents = listOf(Color(0xFF3E9A54), Color(0xFFE08A2B), pinkMain)
    // indexOf returns -1 for a mode not in order; coerceAtLeast(0) turns that into the first
    // segment, so such a mode shows as LOCAL.
    val selectedIndex = order.indexOf(mode).coerceAtLeast(0)
    // 测量轨道宽度，段宽 = (总宽 - 两端内边距 - 段间空隙) / 3，动效按此位移
    var trackW by remember { mutableStateOf(0) }
    val density = LocalDensity.current
    val inset = 4.dp; val gap = 3.dp
    val insetPx = with(density) { inset.roundToPx() }
    val gapPx = with(density) { gap.roundToPx() }
    // Worked through at density 2: inset is 8 px and gap 6 px. A 300 px track gives (300 - 16 -
    // 12) / 3 = 90 px, with integer division dropping the remaining 2 px. coerceAtLeast(1) keeps
    // the width positive on a track too narrow for the insets.
    val segW = if (trackW > 0) ((trackW - insetPx * 2 - gapPx * 2) / 3).coerceAtLeast(1) else 0
    // The offset moves one segW + gapPx per index, so index 2 with the numbers above is 192 px. It
    // is measured inside padding(inset), like the cells, so the inset is not added again.
    // Before the first measurement segW is 0 and the target is 0. Once the width arrives
    // the target jumps, so a non-first selection slides in from the left on first display.
    val indicatorOffset by animateDpAsState(
        with(density) { ((segW + gapPx) * selectedIndex).toDp() },
        animationSpec = tween(durationMillis = 260, easing = FastOutSlowInEasing),
        label = "indicator",
    )
    // onGloballyPositioned sits before padding(inset), so trackW is the full outer width including
    // the inset, which is why segW subtracts insetPx twice. The indicator and the Row are both
    // laid out inside that padding.
    Box(
        Modifier.fillMaxWidth().height(52.dp)
            .clip(RoundedCornerShape(26.dp))
            .background(Color(0xFFF7E3EC))
            .border(1.dp, Color(0xFFEFCFDD), RoundedCornerShape(26.dp))
            .onGloballyPositioned { trackW = it.size.width }
            .padding(inset),
    ) {
        // The indicator is skipped until the track has been measured, so the first frame shows
        // only the labels.
        if (segW > 0) {
            // Drawn before the Row in the same Box, so the capsule lies under the labels. Its
            // width and offset come from segW and gapPx, lining it up with the Row's equal-weight
            // cells separated by the same gap.
            Box(
                Modifier
                    .offset(x = indicatorOffset)
                    .width(with(density) { segW.toDp() })
                    .fillMaxHeight()
                    .shadow(6.dp, RoundedCornerShape(22.dp))
                    .clip(RoundedCornerShape(22.dp))
                    .background(Brush.horizontalGradient(listOf(accents[selectedIndex].copy(alpha = 0.16f), Color.White)))
                    .border(1.5.dp, accents[selectedIndex].copy(alpha = 0.55f), RoundedCornerShape(22.dp)),
            )
        }
        // spacedBy(gap) uses the same 3 dp as gapPx, and weight(1f) gives three equal cells. That
        // is what lets an offset of (segW + gapPx) times the index land on each cell.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(gap), verticalAlignment = Alignment.Top) {
            order.forEachIndexed { i, m ->
                val locked = m == PreferMode.AI && !aiAllowed
                Box(
                    Modifier.weight(1f).fillMaxHeight()
                        .clip(RoundedCornerShape(22.dp))
                        .clickable { if (!locked) onChange(m) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The colour checks run in order, so a locked segment stays grey even when it
                    // is the selected index. For example, mode AI with aiAllowed false puts the
                    // tinted capsule under a grey lock label. maxLines = 1 keeps labels from
                    // wrapping in the narrow cells.
                    Text(
                        if (locked) T("🔒 未开通", "🔒 Locked") else labels[i],
                        color = when { locked -> Color(0xFFB6A3AC); i == selectedIndex -> accents[i]; else -> inkSoft },
                        fontSize = 12.sp,
                        fontWeight = if (i == selectedIndex) FontWeight.ExtraBold else FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
