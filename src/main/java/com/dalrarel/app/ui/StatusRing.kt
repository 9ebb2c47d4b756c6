/*
 * Draws a circular status badge: a radial glow, a stroked ring and a centred label, all tinted by
 * one animated colour. The colour eases to each new value, while an endless transition swings an
 * alpha between 1 and 0.45, which dims the glow and ring only while pulsing is true. A non-null
 * countdown adds the seconds and a caption under the label.
 */
package com.dalrarel.app.ui

import androidx.compose.animation.animateColorAsState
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Big circular status indicator. The ring colour reflects the alarm state;
 * it gently pulses while [pulsing] is set.
 */
@Composable
fun StatusRing(
    stateLabel: String,
    color: Color,
    pulsing: Boolean,
    countdown: Long? = null,
    modifier: Modifier = Modifier,
) {
    // A new color is tweened over 500 ms instead of snapping; glow, ring and text all read this
    // one value, so they shift together.
    val animated by animateColorAsState(color, tween(500), label = "ringColor")
    // The transition keeps running even when pulsing is false; its value is just ignored then.
    val transition = rememberInfiniteTransition(label = "pulse")
    // Reverse mode goes 1 → 0.45 → 1, so one full pulse lasts 1800 ms.
    val pulseAlpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0.45f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse),
        label = "pulseAlpha",
    )
    // With pulsing on, the glow's centre alpha swings from 0.22 down to 0.22 × 0.45 ≈ 0.10.
    val alpha = if (pulsing) pulseAlpha else 1f

    // Children stack in order, so each later one draws on top: the 224 dp glow, then the 196 dp
    // ring, then the text.
    Box(modifier = modifier.size(236.dp), contentAlignment = Alignment.Center) {
        // Soft glow
        Box(
            modifier = Modifier
                .size(224.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(animated.copy(alpha = 0.22f * alpha), Color.Transparent),
                    ),
                ),
        )
        // Ring stroke
        Canvas(modifier = Modifier.size(196.dp)) {
            // With no radius given, the circle takes half the smaller canvas side, 98 dp here, and
            // the 5 dp stroke is centred on that edge.
            drawCircle(
                color = animated.copy(alpha = alpha),
                style = Stroke(width = 5.dp.toPx()),
            )
        }
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stateLabel,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.ExtraBold,
                color = animated,
                textAlign = TextAlign.Center,
                letterSpacing = 1.5.sp,
            )
            // Null hides both lines below; zero still shows "0s".
            if (countdown != null) {
                Text(
                    text = "${countdown}s",
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.Bold,
                    color = animated,
                )
                // This caption keeps the theme colour rather than the animated tint.
                Text(
                    text = "EXIT DELAY",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    letterSpacing = 2.sp,
                )
            }
        }
    }
}
