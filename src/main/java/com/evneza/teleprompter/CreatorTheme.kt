/*
 * Supplies the app's shared look: three corner shapes, a light Material 3 color scheme built from
 * CreatorPalette, a soft card shadow and a wrapper composable that installs the scheme. The scheme
 * is private, so code gets these colors only through CreatorTheme. Cards that use
 * creatorCardShadow should use creatorCardShape too, so the shadow outline matches their corners.
 */
package com.evneza.teleprompter

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

val creatorCardShape = RoundedCornerShape(20.dp)

val creatorPillShape = RoundedCornerShape(27.dp)

val creatorControlShape = RoundedCornerShape(14.dp)

/**
 * Secondary reuses primaryDeep, and error is a fixed color rather than a palette entry; roles not
 * set here keep the lightColorScheme defaults.
 */
private val CreatorColors = lightColorScheme(
    primary = CreatorPalette.primary,
    onPrimary = Color.White,
    primaryContainer = CreatorPalette.primarySoft,
    onPrimaryContainer = CreatorPalette.primaryDeep,
    secondary = CreatorPalette.primaryDeep,
    tertiary = CreatorPalette.success,
    background = CreatorPalette.canvas,
    onBackground = CreatorPalette.ink,
    surface = CreatorPalette.paper,
    onSurface = CreatorPalette.ink,
    surfaceVariant = CreatorPalette.neutral,
    onSurfaceVariant = CreatorPalette.inkMuted,
    error = Color(0xFFD4483F),
    outline = CreatorPalette.divider,
)

/**
 * The shadow takes creatorCardShape, so it only lines up on cards clipped or drawn with that same
 * shape.
 */
fun Modifier.creatorCardShadow(): Modifier = shadow(
    elevation = 10.dp,
    shape = creatorCardShape,
    ambientColor = Color(0x14203A66),
    spotColor = Color(0x1A203A66),
)

@Composable
fun CreatorTheme(content: @Composable () -> Unit) {
    // Only colorScheme is overridden, so typography and shapes stay at MaterialTheme defaults.
    MaterialTheme(colorScheme = CreatorColors, content = content)
}
