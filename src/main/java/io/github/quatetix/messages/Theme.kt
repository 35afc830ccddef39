/*
 * Wraps composable content in MaterialTheme, with a color scheme chosen from the system dark-mode
 * setting. Each branch maps the same small set of AuroraTokens onto Material 3 roles. The accent
 * fills primary, primaryContainer and secondary, and the elevated token fills secondaryContainer,
 * surfaceVariant and the two highest container roles. The background token fills
 * surfaceContainerLowest and surfaceDim. Error is the only role given a literal color instead of a
 * token, with a separate value for each mode.
 */
package io.github.quatetix.messages

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The scheme is picked during composition from isSystemInDarkTheme, so a change in system dark
 * mode produces the other scheme when this recomposes.
 */
@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    // The two branches differ in one mapping: dark surfaceBright uses the elevated token, while
    // light uses the surface token. Roles not named here keep the defaults of darkColorScheme or
    // lightColorScheme.
    val colors = if (isSystemInDarkTheme()) darkColorScheme(
        primary = AuroraTokens.darkAccent,
        onPrimary = AuroraTokens.darkOnAccent,
        primaryContainer = AuroraTokens.darkAccent,
        onPrimaryContainer = AuroraTokens.darkOnAccent,
        secondary = AuroraTokens.darkAccent,
        onSecondary = AuroraTokens.darkOnAccent,
        secondaryContainer = AuroraTokens.darkElevated,
        onSecondaryContainer = AuroraTokens.darkText,
        background = AuroraTokens.darkBackground,
        onBackground = AuroraTokens.darkText,
        surface = AuroraTokens.darkSurface,
        onSurface = AuroraTokens.darkText,
        surfaceVariant = AuroraTokens.darkElevated,
        onSurfaceVariant = AuroraTokens.darkSecondary,
        error = Color(0xFFF07178),
        outline = AuroraTokens.darkBorder,
        surfaceBright = AuroraTokens.darkElevated,
        surfaceContainer = AuroraTokens.darkSurface,
        surfaceContainerHigh = AuroraTokens.darkElevated,
        surfaceContainerHighest = AuroraTokens.darkElevated,
        surfaceContainerLow = AuroraTokens.darkSurface,
        surfaceContainerLowest = AuroraTokens.darkBackground,
        surfaceDim = AuroraTokens.darkBackground,
    ) else lightColorScheme(
        primary = AuroraTokens.lightAccent,
        onPrimary = AuroraTokens.lightOnAccent,
        primaryContainer = AuroraTokens.lightAccent,
        onPrimaryContainer = AuroraTokens.lightOnAccent,
        secondary = AuroraTokens.lightAccent,
        onSecondary = AuroraTokens.lightOnAccent,
        secondaryContainer = AuroraTokens.lightElevated,
        onSecondaryContainer = AuroraTokens.lightText,
        background = AuroraTokens.lightBackground,
        onBackground = AuroraTokens.lightText,
        surface = AuroraTokens.lightSurface,
        onSurface = AuroraTokens.lightText,
        surfaceVariant = AuroraTokens.lightElevated,
        onSurfaceVariant = AuroraTokens.lightSecondary,
        error = Color(0xFFB13242),
        outline = AuroraTokens.lightBorder,
        surfaceBright = AuroraTokens.lightSurface,
        surfaceContainer = AuroraTokens.lightSurface,
        surfaceContainerHigh = AuroraTokens.lightElevated,
        surfaceContainerHighest = AuroraTokens.lightElevated,
        surfaceContainerLow = AuroraTokens.lightSurface,
        surfaceContainerLowest = AuroraTokens.lightBackground,
        surfaceDim = AuroraTokens.lightBackground,
    )
    // The content is passed through unchanged, and descendants read these colors through
    // MaterialTheme.colorScheme.
    MaterialTheme(colorScheme = colors, content = content)
}
