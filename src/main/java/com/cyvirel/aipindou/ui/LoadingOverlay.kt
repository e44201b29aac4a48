/*
 * Shows a full-screen loading overlay. A translucent backdrop covers the content beneath, and a
 * centred white rounded card stacks four items: an animated row of bouncing beads, a fixed title,
 * the caller's step text and a progress bar. The caller changes the message by recomposing with a
 * new step string. The bead animation runs on its own clock and does not depend on the step.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.sin

@Composable
fun LoadingOverlay(step: String) {
    // Fills all the space it is given and centres the card within it.
    Box(
        Modifier.fillMaxSize().background(Color(0xE6FFF7EA)),
        contentAlignment = Alignment.Center
    ) {
        // The shadow comes before the clip and uses the same 30dp shape, so it follows the rounded
        // corners instead of being cut away; the outer 32dp padding leaves room for it.
        Column(
            Modifier.padding(32.dp)
                .shadow(14.dp, RoundedCornerShape(30.dp))
                .clip(RoundedCornerShape(30.dp))
                .background(Color.White)
                .padding(horizontal = 30.dp, vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            BouncingBeads()
            Spacer(Modifier.height(14.dp))
            Text("小豆正在拼图…", color = ink, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.height(6.dp))
            Text(step, color = inkSoft, fontSize = 13.sp)
            Spacer(Modifier.height(16.dp))
            // No progress value is passed, so the bar runs in indeterminate mode and does not
            // reflect real completion.
            LinearProgressIndicator(
                modifier = Modifier
                    .width(190.dp)
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = pinkMain,
                trackColor = Color(0xFFFFE5EE)
            )
        }
    }
}

@Composable
private fun BouncingBeads() {
    // t runs linearly from 0 to 1 every 1000 ms and then restarts at 0; one clock drives all five
    // beads.
    val transition = rememberInfiniteTransition("beads")
    val t by transition.animateFloat(
        0f, 1f,
        animationSpec = infiniteRepeatable(tween(1000, easing = LinearEasing), RepeatMode.Restart),
        label = "t"
    )
    val beadColors = listOf(
        Color(0xFFFF8FB1), Color(0xFFFFC93C), Color(0xFF9BE0A9),
        Color(0xFF9ECBFF), Color(0xFFE0A8F2)
    )
    Canvas(modifier = Modifier.size(170.dp, 64.dp)) {
        val w = size.width / beadColors.size
        // r is a fifth of the height and the largest lift is 0.42 of it, so a bead's centre moves
        // between 0.8h and 0.38h and its top stays at or below 0.18h, inside the canvas.
        val r = size.height / 5f
        beadColors.forEachIndexed { i, c ->
            // Each bead lags the previous one so the row bounces as a wave
            val phase = t + i * 0.15f
            // phase % 1 wraps into [0,1), so a half sine wave lifts each bead and lands it again.
            // For example, t = 0.9 and i = 2 give a phase of 1.2, which wraps to 0.2, and
            // sin(0.2π) ≈ 0.59 of the largest lift. Both ends of the wave give 0, so the restart
            // does not jump.
            val bounce = sin((phase % 1f) * Math.PI.toFloat()) * (size.height * 0.42f)
            val cx = w * (i + 0.5f)
            val cy = size.height - r - bounce
            drawCircle(c, radius = r, center = Offset(cx, cy))
            // A small translucent white dot, offset up and left of the centre, draws a highlight
            // on each bead.
            drawCircle(Color(0x30FFFFFF), radius = r * 0.3f, center = Offset(cx - r * 0.32f, cy - r * 0.32f))
        }
    }
}
