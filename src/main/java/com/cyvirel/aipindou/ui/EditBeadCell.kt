/*
 * Renders one tappable bead-colour tile in a lazy list, showing the swatch from
 * pattern.colors[index], its code and the count at that index. Tapping writes 0 to tool and index
 * to selected. The highlight is read back from those same shared states, so the selection look
 * follows outside changes rather than any local state.
 */
package com.cyvirel.aipindou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.cyvirel.aipindou.core.BeadPattern

@Composable
fun LazyItemScope.EditBeadCell(
    pattern: BeadPattern,
    selected: MutableState<Int>,
    tool: MutableState<Int>,
    counts: IntArray,
    index: Int,
) {
    // The index must be valid for pattern.colors; only the counts lookup below is guarded.
    val c = pattern.colors[index]
    // The highlight needs tool 0 as well as a matching index, so switching tool elsewhere
    // un-highlights the tile without clearing selected.
    val isSel = tool.value == 0 && selected.value == index
    val bg = if (isSel) Color(0xFFFFE3EC) else Color(0x11FF7DA6)
    val frame = if (isSel) Color(0xAAFF7DA6) else Color(0x11FF7DA6)
    // Clip comes before background so the fill follows the 14dp rounded corners.
    var modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(bg)
    modifier = modifier.border(1.dp, frame, RoundedCornerShape(14.dp))
    modifier = modifier.clickable { tool.value = 0; selected.value = index }
    // Padding is applied last, so it sits inside the border and the click area.
    modifier = modifier.padding(horizontal = 8.dp, vertical = 6.dp)
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(modifier = Modifier.size(22.dp).clip(RoundedCornerShape(5.dp)).background(Color(c.r, c.g, c.b)).border(1.dp, Color(0x33000000), RoundedCornerShape(5.dp)))
        Spacer(modifier = Modifier.height(3.dp))
        Text(text = c.code, color = ink, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        // getOrNull covers a counts array shorter than the pattern, e.g. index 5 with three counts
        // shows 0 instead of throwing.
        Text(text = (counts.getOrNull(index) ?: 0).toString(), color = inkSoft, fontSize = 9.sp)
    }
}
