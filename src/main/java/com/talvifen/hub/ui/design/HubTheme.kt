/*
 * Builds the app's Compose theme from HubTokens: a light and a dark HubColors palette, a Material3
 * typography set and a set of corner shapes. HubTheme chooses a palette from its darkTheme flag
 * and provides it, together with HubDimens, through composition locals. It also maps the same
 * palette onto a Material3 ColorScheme, so stock Material components and hub-specific code draw
 * from one set of colors. Typography and shapes are top-level values built once. The color
 * factories build a new HubColors object on every call.
 */
package com.talvifen.hub.ui.design

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 디자인 시스템의 Compose 진입점.
 *
 * 토큰은 [LocalHubColors]/[LocalHubDimens]로 노출하고, Material3 [MaterialTheme]에도
 * 동일 색을 매핑해 Material3 기본 컴포넌트(Button/Switch 등)와 자연스럽게 어우러지게 한다.
 */

val LocalHubColors = staticCompositionLocalOf { lightHubColors() }
/**
 * Both locals are static, so content rendered outside HubTheme still reads a usable default: the
 * light palette and HubDimens. Providing a different value replaces it for the whole subtree,
 * rather than for tracked readers only.
 */
val LocalHubDimens = staticCompositionLocalOf { HubDimens }

/**
 * Each line height is the font size multiplied by lineHeightRatio, then converted to sp. For
 * example, a bodySize of 14 with a ratio of 1.5 gives 21.sp. These shared values keep the styles
 * that use the same size on identical leading.
 */
private val bodyLine = (HubTokens.Font.bodySize * HubTokens.Font.lineHeightRatio).sp
/**
 * bodySmall and labelMedium both use captionLine. labelSmall repeats the same product inline, so
 * all three caption-sized styles get equal line heights.
 */
private val captionLine = (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp
/**
 * Only titleLarge uses titleLine. The section-title and display styles compute their line heights
 * inline with the same ratio.
 */
private val titleLine = (HubTokens.Font.pageTitleSize * HubTokens.Font.lineHeightRatio).sp

/**
 * Every style uses HubFonts.display. bodyLarge and labelLarge index sizeScale at 3 and 2, so
 * sizeScale needs at least four entries or building this value throws.
 */
val hubTypography = Typography(
    displayLarge = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.SemiBold,
        fontSize = HubTokens.Font.displaySize.sp,
        lineHeight = (HubTokens.Font.displaySize * HubTokens.Font.lineHeightRatio).sp,
    ),
    headlineLarge = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.SemiBold,
        fontSize = HubTokens.Font.sectionTitleSize.sp,
        lineHeight = (HubTokens.Font.sectionTitleSize * HubTokens.Font.lineHeightRatio).sp,
    ),
    titleLarge = TextStyle( // 페이지 타이틀
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.SemiBold,
        fontSize = HubTokens.Font.pageTitleSize.sp,
        lineHeight = titleLine,
    ),
    titleMedium = TextStyle( // 섹션 타이틀
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.SemiBold,
        fontSize = HubTokens.Font.sectionTitleSize.sp,
        lineHeight = (HubTokens.Font.sectionTitleSize * HubTokens.Font.lineHeightRatio).sp,
    ),
    titleSmall = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.SemiBold,
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = bodyLine,
    ),
    bodyLarge = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Normal,
        fontSize = HubTokens.Font.sizeScale[3].sp,
        lineHeight = (HubTokens.Font.sizeScale[3] * HubTokens.Font.lineHeightRatio).sp,
    ),
    bodyMedium = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Normal,
        fontSize = HubTokens.Font.bodySize.sp,
        lineHeight = bodyLine,
    ),
    bodySmall = TextStyle( // 캡션
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Normal,
        fontSize = HubTokens.Font.captionSize.sp,
        lineHeight = captionLine,
    ),
    labelLarge = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Medium,
        fontSize = HubTokens.Font.sizeScale[2].sp,
        lineHeight = (HubTokens.Font.sizeScale[2] * HubTokens.Font.lineHeightRatio).sp,
    ),
    labelMedium = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Medium,
        fontSize = HubTokens.Font.captionSize.sp,
        lineHeight = captionLine,
    ),
    labelSmall = TextStyle(
        fontFamily = HubFonts.display,
        fontWeight = FontWeight.Normal,
        fontSize = HubTokens.Font.captionSize.sp,
        lineHeight = (HubTokens.Font.captionSize * HubTokens.Font.lineHeightRatio).sp,
    ),
)

/**
 * The shapes mix two sources. small and medium take their radii from HubTokens.Radius, while
 * extraSmall, large and extraLarge use the literal 4, 12 and 16 dp values. The suppression covers
 * those literals under the rule name NoHardcodedDp.
 */
@Suppress("NoHardcodedDp")
val hubShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(HubTokens.Radius.control.dp),
    medium = RoundedCornerShape(HubTokens.Radius.card.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp),
)

/**
 * Wraps every HubTokens.Light value in a Compose Color. The nested Timeline and Automation token
 * groups (including Automation.Category) are flattened into prefixed fields such as
 * timelineOnFill, blockSurface and categoryFlow. Both the LocalHubColors default and HubTheme's
 * light branch call this function, so each call yields a separate instance.
 */
fun lightHubColors(): HubColors = HubColors(
    background = Color(HubTokens.Light.background),
    surface = Color(HubTokens.Light.surface),
    surfaceRaised = Color(HubTokens.Light.surfaceRaised),
    surfaceSunken = Color(HubTokens.Light.surfaceSunken),
    border = Color(HubTokens.Light.border),
    borderStrong = Color(HubTokens.Light.borderStrong),
    tableGridline = Color(HubTokens.Light.tableGridline),
    text = Color(HubTokens.Light.text),
    textSecondary = Color(HubTokens.Light.textSecondary),
    textDisabled = Color(HubTokens.Light.textDisabled),
    primary = Color(HubTokens.Light.primary),
    primaryHover = Color(HubTokens.Light.primaryHover),
    primaryPressed = Color(HubTokens.Light.primaryPressed),
    primaryText = Color(HubTokens.Light.primaryText),
    selection = Color(HubTokens.Light.selection),
    success = Color(HubTokens.Light.success),
    warning = Color(HubTokens.Light.warning),
    error = Color(HubTokens.Light.error),
    successText = Color(HubTokens.Light.successText),
    warningText = Color(HubTokens.Light.warningText),
    errorText = Color(HubTokens.Light.errorText),
    info = Color(HubTokens.Light.info),
    accent = Color(HubTokens.Light.accent),
    accentSoft = Color(HubTokens.Light.accentSoft),
    accentHover = Color(HubTokens.Light.accentHover),
    accentPressed = Color(HubTokens.Light.accentPressed),
    trace1 = Color(HubTokens.Light.trace1),
    trace2 = Color(HubTokens.Light.trace2),
    trace3 = Color(HubTokens.Light.trace3),
    trace4 = Color(HubTokens.Light.trace4),
    waveSurface = Color(HubTokens.Light.waveSurface),
    gridMajor = Color(HubTokens.Light.gridMajor),
    gridMinor = Color(HubTokens.Light.gridMinor),
    overlay = Color(HubTokens.Light.overlay),
    timelineOnFill = Color(HubTokens.Light.Timeline.onFill),
    timelineOnBorder = Color(HubTokens.Light.Timeline.onBorder),
    timelineOffFill = Color(HubTokens.Light.Timeline.offFill),
    timelineOffBorder = Color(HubTokens.Light.Timeline.offBorder),
    playhead = Color(HubTokens.Light.Timeline.playhead),
    playheadMarker = Color(HubTokens.Light.Timeline.playheadMarker),
    blockSurface = Color(HubTokens.Light.Automation.blockSurface),
    blockBorder = Color(HubTokens.Light.Automation.blockBorder),
    blockSelected = Color(HubTokens.Light.Automation.blockSelected),
    drawerShadow = Color(HubTokens.Light.Automation.drawerShadow),
    categoryFlow = Color(HubTokens.Light.Automation.Category.flow),
    categoryAction = Color(HubTokens.Light.Automation.Category.action),
    categoryTime = Color(HubTokens.Light.Automation.Category.time),
    categoryAcquire = Color(HubTokens.Light.Automation.Category.acquire),
    categoryLogic = Color(HubTokens.Light.Automation.Category.logic),
    categoryVerdict = Color(HubTokens.Light.Automation.Category.verdict),
)

/**
 * Mirrors lightHubColors field for field, but reads HubTokens.Dark. A new field in HubColors must
 * be filled in both factories, with matching token paths under Light and Dark.
 */
fun darkHubColors(): HubColors = HubColors(
    background = Color(HubTokens.Dark.background),
    surface = Color(HubTokens.Dark.surface),
    surfaceRaised = Color(HubTokens.Dark.surfaceRaised),
    surfaceSunken = Color(HubTokens.Dark.surfaceSunken),
    border = Color(HubTokens.Dark.border),
    borderStrong = Color(HubTokens.Dark.borderStrong),
    tableGridline = Color(HubTokens.Dark.tableGridline),
    text = Color(HubTokens.Dark.text),
    textSecondary = Color(HubTokens.Dark.textSecondary),
    textDisabled = Color(HubTokens.Dark.textDisabled),
    primary = Color(HubTokens.Dark.primary),
    primaryHover = Color(HubTokens.Dark.primaryHover),
    primaryPressed = Color(HubTokens.Dark.primaryPressed),
    primaryText = Color(HubTokens.Dark.primaryText),
    selection = Color(HubTokens.Dark.selection),
    success = Color(HubTokens.Dark.success),
    warning = Color(HubTokens.Dark.warning),
    error = Color(HubTokens.Dark.error),
    successText = Color(HubTokens.Dark.successText),
    warningText = Color(HubTokens.Dark.warningText),
    errorText = Color(HubTokens.Dark.errorText),
    info = Color(HubTokens.Dark.info),
    accent = Color(HubTokens.Dark.accent),
    accentSoft = Color(HubTokens.Dark.accentSoft),
    accentHover = Color(HubTokens.Dark.accentHover),
    accentPressed = Color(HubTokens.Dark.accentPressed),
    trace1 = Color(HubTokens.Dark.trace1),
    trace2 = Color(HubTokens.Dark.trace2),
    trace3 = Color(HubTokens.Dark.trace3),
    trace4 = Color(HubTokens.Dark.trace4),
    waveSurface = Color(HubTokens.Dark.waveSurface),
    gridMajor = Color(HubTokens.Dark.gridMajor),
    gridMinor = Color(HubTokens.Dark.gridMinor),
    overlay = Color(HubTokens.Dark.overlay),
    timelineOnFill = Color(HubTokens.Dark.Timeline.onFill),
    timelineOnBorder = Color(HubTokens.Dark.Timeline.onBorder),
    timelineOffFill = Color(HubTokens.Dark.Timeline.offFill),
    timelineOffBorder = Color(HubTokens.Dark.Timeline.offBorder),
    playhead = Color(HubTokens.Dark.Timeline.playhead),
    playheadMarker = Color(HubTokens.Dark.Timeline.playheadMarker),
    blockSurface = Color(HubTokens.Dark.Automation.blockSurface),
    blockBorder = Color(HubTokens.Dark.Automation.blockBorder),
    blockSelected = Color(HubTokens.Dark.Automation.blockSelected),
    drawerShadow = Color(HubTokens.Dark.Automation.drawerShadow),
    categoryFlow = Color(HubTokens.Dark.Automation.Category.flow),
    categoryAction = Color(HubTokens.Dark.Automation.Category.action),
    categoryTime = Color(HubTokens.Dark.Automation.Category.time),
    categoryAcquire = Color(HubTokens.Dark.Automation.Category.acquire),
    categoryLogic = Color(HubTokens.Dark.Automation.Category.logic),
    categoryVerdict = Color(HubTokens.Dark.Automation.Category.verdict),
)

/** 토큰을 Material3 ColorScheme로 매핑 — 기본 컴포넌트가 팔레트를 따르게. */
private fun HubColors.toColorScheme(dark: Boolean): ColorScheme {
    // Starting from the Material baseline scheme means every slot not overridden below keeps
    // Material's default for the chosen mode. Examples are tertiaryContainer and inversePrimary.
    // This is why the dark flag must match the palette being mapped.
    val base: ColorScheme = if (dark) darkColorScheme() else lightColorScheme()
    // primaryText acts as the foreground color on primary, secondary, tertiary and error fills, so
    // it must contrast with all four. inverseSurface and inverseOnSurface swap text and
    // background. errorContainer is the error color at 12% alpha, paired with errorText.
    // surfaceTint is set to surface, so Material's tonal-elevation tint blends surface with itself
    // and adds no visible tint to elevated components.
    return base.copy(
        primary = primary,
        onPrimary = primaryText,
        primaryContainer = selection,
        onPrimaryContainer = text,
        secondary = accent,
        onSecondary = primaryText,
        secondaryContainer = accentSoft,
        onSecondaryContainer = text,
        tertiary = info,
        onTertiary = primaryText,
        background = background,
        onBackground = text,
        surface = surface,
        onSurface = text,
        surfaceVariant = surfaceSunken,
        onSurfaceVariant = textSecondary,
        surfaceTint = surface,
        inverseSurface = text,
        inverseOnSurface = background,
        error = error,
        onError = primaryText,
        errorContainer = error.copy(alpha = 0.12f),
        onErrorContainer = errorText,
        outline = border,
        outlineVariant = borderStrong,
        scrim = overlay,
    )
}

/**
 * Wraps content so it can read hub tokens through LocalHubColors and LocalHubDimens, and Material
 * defaults through MaterialTheme. By default, darkTheme follows the system setting. Passing an
 * explicit value forces one palette regardless of the system setting.
 */
@Composable
fun HubTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // The palette is rebuilt each time HubTheme recomposes, because it is not remembered. The same
    // darkTheme value also selects the Material base scheme below, which keeps the two consistent.
    val colors = if (darkTheme) darkHubColors() else lightHubColors()
    // The hub locals wrap MaterialTheme, so content inside MaterialTheme sees both sets of values.
    // HubDimens is provided as is, the same object as the local's default.
    CompositionLocalProvider(
        LocalHubColors provides colors,
        LocalHubDimens provides HubDimens,
    ) {
        // The typography and shapes are the shared top-level values. Only the color scheme depends
        // on darkTheme, and it is derived from the same colors object provided above.
        MaterialTheme(
            colorScheme = colors.toColorScheme(darkTheme),
            typography = hubTypography,
            shapes = hubShapes,
            content = content,
        )
    }
}
