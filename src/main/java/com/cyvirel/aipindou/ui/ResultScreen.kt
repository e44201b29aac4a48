/*
 * Shows a finished bead pattern: a zoomable preview of pattern.chart, three summary figures, a
 * two-column list of color codes with their counts, and buttons that pass save, share, regenerate,
 * new-photo, edit and back actions to the caller through callbacks. The screen keeps only two
 * pieces of its own state, the preview zoom factor and a permission launcher; everything else is
 * read from the BeadPattern it receives. Saving goes through requestSave, which below API 29 first
 * asks for storage permission and calls onSave only once it is granted. ModeBadge and StatPill are
 * small styling helpers for the header badge and the figure pills.
 */
package com.cyvirel.aipindou.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.cyvirel.aipindou.core.BeadPattern
import com.cyvirel.aipindou.core.GenMode
import com.cyvirel.aipindou.core.I18n
import com.cyvirel.aipindou.core.T
import java.util.Locale

/**
 * onEdit defaults to a no-op, so the edit chip still reacts to taps but does nothing unless the
 * caller passes a handler; paletteLabel is only inserted into the bead-list title.
 */
@Composable
fun ResultScreen(
    pattern: BeadPattern,
    mode: GenMode,
    onBack: () -> Unit,
    onRegenerate: () -> Unit,
    onSave: () -> Unit,
    onShare: () -> Unit,
    onNewPhoto: () -> Unit,
    onEdit: () -> Unit = {},
    paletteLabel: String = "MARD 221 色号",
) {
    // The context is captured by both the launcher callback and requestSave. A denied request
    // shows a short toast and never calls onSave, so the user has to tap save again to retry.
    val context = LocalContext.current
    // Runtime request for the WRITE_EXTERNAL_STORAGE permission (only needed below API 29).
    val saveLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) onSave() else Toast.makeText(
            context, I18n.t("需要存储权限才能保存到相册", "Storage permission is required to save"), Toast.LENGTH_SHORT
        ).show()
    }

    // This is a local function so the save button can reference it as ::requestSave. On API 29 and
    // above, or when the permission is already held, it calls onSave at once; otherwise the
    // outcome arrives later in the saveLauncher callback.
    fun requestSave() {
        if (Build.VERSION.SDK_INT < 29 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) saveLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE) else onSave()
    }

    // Pinch-zoom factor of the preview
    val scale = remember { mutableStateOf(1f) }

    // The gradient sits on the outer Box so it fills the whole window, including behind the system
    // bars, while the Column inside applies systemBarsPadding to keep content clear of them.
    Box(
        Modifier.fillMaxSize().background(
            Brush.linearGradient(listOf(Color(0xFFFFE3EC), Color(0xFFFFF6DC), Color(0xFFFFF0C4)))
        )
    ) {
        // systemBarsPadding comes before verticalScroll so the scroll viewport itself is inset;
        // the horizontal padding comes after it, so it applies to the scrolling content.
        Column(
            Modifier.fillMaxSize().systemBarsPadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clickable is placed before padding, so the tap target and ripple cover the whole
                // padded chip rather than just the text.
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp)).background(Color(0xE6FFFFFF))
                        .clickable(onClick = onBack).padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(T("‹ 返回", "‹ Back"), color = ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(10.dp))
                Text(T("图纸出来啦 🎉", "Your pattern is ready 🎉"), color = ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.width(8.dp))
                ModeBadge(mode)
            }

            Spacer(Modifier.height(14.dp))

            // Preview card
            Box(
                Modifier.fillMaxWidth().height(360.dp)
                    .shadow(10.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp)).background(Color.White),
                Alignment.Center
            ) {
                // The zoom lives in graphicsLayer, so the layout size stays at the card's 360dp,
                // and the card's clip crops the enlarged image while the Edit chip stays unscaled.
                // Only the zoom factor from each gesture is used; pan and rotation are ignored, so
                // the image always scales around its center. Example: at scale 3, a pinch with
                // zoom 1.5 gives 4.5, which is clamped to 3.5; at scale 2, zoom 0.2 gives 0.4,
                // which is clamped to 1. pointerInput is keyed on pattern and restarts on a new
                // pattern, but scale has no key, so the zoom carries over.
                Image(
                    bitmap = pattern.chart.asImageBitmap(), contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize()
                        .graphicsLayer(scaleX = scale.value, scaleY = scale.value)
                        .pointerInput(pattern) { detectTransformGestures { _, _, zoom, _ ->
                            scale.value = (scale.value * zoom).coerceIn(1f, 3.5f)
                        } }
                )
                // Edit chip
                Box(
                    Modifier.align(Alignment.TopEnd).padding(8.dp)
                        .clip(RoundedCornerShape(10.dp)).background(Color(0xF2FFE3EC))
                        .border(0.5.dp, Color(0x55FF7DA6), RoundedCornerShape(10.dp))
                        .clickable(onClick = onEdit)
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    // The chip is declared after the Image inside the same Box, so it is drawn
                    // above the preview in the top-end corner.
                    Text(T("✏️ 编辑", "✏️ Edit"), color = pinkDeep, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(8.dp))
            Text(
                T("双指可以放大看每一颗豆子和格子里的色号", "Pinch to zoom in on every bead and its color code"),
                color = inkSoft, fontSize = 11.sp, modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(14.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Columns come first, so a pattern 29 wide and 40 tall shows 29×40.
                StatPill(Modifier.weight(1f), "${pattern.cols}×${pattern.rows}", T("钉数", "pegs"))
                StatPill(Modifier.weight(1f), "${pattern.totalBeads}", T("总颗数", "beads"))
                StatPill(Modifier.weight(1f), "${pattern.colorCount}", T("色号", "colors"))
            }

            Spacer(Modifier.height(16.dp))

            // Bead list
            Column(
                Modifier.fillMaxWidth()
                    .shadow(8.dp, RoundedCornerShape(24.dp))
                    .clip(RoundedCornerShape(24.dp)).background(Color(0xF2FFFFFF)).padding(16.dp)
            ) {
                Text(T("$paletteLabel 清单", "Bead list · $paletteLabel"), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(T("按用量从多到少排序，备豆子更方便", "Sorted by usage, easiest to prepare beans"), color = inkSoft, fontSize = 11.sp)
                // Colors are paired into rows in the order of pattern.colors, with no sorting done
                // here. For example, 5 colors chunked by 2 give rows of 2, 2 and 1.
                Spacer(Modifier.height(12.dp))

                // Two-column grid
                pattern.colors.chunked(2).forEach { rowPair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // counts is read by position, in parallel with colors: idx is the index of
                        // the first entry with the same code, which is the color's own position
                        // when codes are unique.
                        rowPair.forEach { color ->
                            val idx = pattern.colors.indexOfFirst { it.code == color.code }
                            Row(
                                Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                    .background(Color(0xFFFFF4F8))
                                    .padding(horizontal = 8.dp, vertical = 7.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The swatch is built from the color's r, g and b channels. The
                                // faint dark border keeps white or very light swatches visible
                                // against the pale cell background.
                                Box(
                                    Modifier.size(16.dp).clip(RoundedCornerShape(3.dp))
                                        .background(Color(color.r, color.g, color.b))
                                        .border(1.dp, Color(0x33000000), RoundedCornerShape(3.dp))
                                )
                                Spacer(Modifier.width(7.dp))
                                Column {
                                    Text(color.code, color = ink, fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                                    // Locale.US keeps the %d digits in ASCII whatever the device
                                    // locale is.
                                    Text(String.format(Locale.US, T("%d 颗", "%d pcs"), pattern.counts[idx]), color = inkSoft, fontSize = 9.sp)
                                }
                            }
                        }
                        // On an odd final row, this spacer takes the empty half, so the lone cell
                        // keeps the same width as the cells above it.
                        if (rowPair.size == 1) Spacer(Modifier.weight(1f))
                    }
                    Spacer(Modifier.height(8.dp))
                }
            }

            Spacer(Modifier.height(18.dp))

            // Action buttons — Save to gallery / Share
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // A corner radius of 27dp is half the 54dp height, which gives fully rounded ends.
                // shadow comes before clip so the shadow is drawn outside the clipped shape
                // instead of being cut off.
                Box(
                    Modifier.weight(1f).height(54.dp)
                        .shadow(8.dp, RoundedCornerShape(27.dp))
                        .clip(RoundedCornerShape(27.dp))
                        .background(Brush.horizontalGradient(listOf(Color(0xFFFF8FB1), Color(0xFFFFB86B))))
                        .clickable(onClick = ::requestSave),
                    Alignment.Center
                ) { Text(T("保存到相册", "Save to gallery"), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }

                // Share forwards straight to onShare; unlike save, this path does no permission
                // check.
                Box(
                    Modifier.weight(1f).height(54.dp).clip(RoundedCornerShape(27.dp))
                        .background(Color(0xE6FFFFFF)).border(1.dp, Color(0x55FF7DA6), RoundedCornerShape(27.dp))
                        .clickable(onClick = onShare),
                    Alignment.Center
                ) { Text(T("分享图纸", "Share"), color = pinkDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold) }
            }

            Spacer(Modifier.height(10.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Regenerate and New photo share one style, and each splits half the row through
                // weight.
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color(0x33FFFFFF))
                        .clickable(onClick = onRegenerate).padding(vertical = 11.dp),
                    Alignment.Center
                ) { Text(T("调尺寸重做", "Regenerate"), color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(Color(0x33FFFFFF))
                        .clickable(onClick = onNewPhoto).padding(vertical = 11.dp),
                    Alignment.Center
                ) { Text(T("换一张照片", "New photo"), color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }

            Spacer(Modifier.height(14.dp))
            // The footnote sits outside the card, centered across the full width below the action
            // rows.
            Text(
                T("每格里的字母+数字就是色号，按色号备豆；实际豆子会有轻微色差", "Letters + digits in each cell are the color code; real beads vary slightly"),
                color = inkSoft, fontSize = 10.sp, modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(26.dp))
        }
    }
}

@Composable
private fun ModeBadge(mode: GenMode) {
    // Because when is used as an expression, it must cover every GenMode value, so a new mode
    // needs a branch here before the code compiles. Each Triple is destructured into label,
    // background and text color. The 0x33 alpha makes each background about 20% opaque.
    val (text, bg, fg) = when (mode) {
        GenMode.LOCAL -> Triple(T("⚡ 本地直出", "⚡ Local"), Color(0x3343A047), Color(0xFF33762F))
        GenMode.AI -> Triple(T("✨ AI Q版", "✨ AI"), Color(0x33FF8FB1), pinkDeep)
        GenMode.LOCAL_FALLBACK -> Triple(T("🌱 本地兜底", "🌱 Local fallback"), Color(0x33FFB86B), Color(0xFF9A5A12))
    }
    Box(
        Modifier.clip(RoundedCornerShape(14.dp)).background(bg)
            .padding(horizontal = 9.dp, vertical = 5.dp)
    ) { Text(text, color = fg, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun StatPill(modifier: Modifier, value: String, label: String) {
    // The caller's modifier is applied first, which is where the weight comes from, so the three
    // pills split the row evenly before each is clipped and padded.
    Column(
        modifier.clip(RoundedCornerShape(18.dp)).background(Color(0xE6FFFFFF)).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = pinkDeep, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold)
        Text(label, color = inkSoft, fontSize = 10.sp)
    }
}
