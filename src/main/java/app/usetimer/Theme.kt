/*
 * Builds the app's Material 3 theme from two role-name colour maps, one light and one dark. Each
 * map goes through clientScheme to become a Material ColorScheme, and through clientColors to
 * become a ClientColors set that is exposed via LocalClientColors. UseTimerTheme uses one dark
 * flag to pick both, and adds the shared typography and shapes. clientTextFieldColors reads the
 * composition local, so it only gets dark colours when called inside UseTimerTheme(dark = true).
 * The file also builds the navigation destination list.
 */
package app.usetimer

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Shapes
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Roles are looked up by string with getValue, so every key that clientScheme or clientColors
 * reads must exist here. A missing or misspelled key throws NoSuchElementException when the
 * top-level values are first initialized.
 */
val ClientLightRoles = mapOf(
    "canvas" to Color(0xFFE6E8EC),
    "surface" to Color(0xFFF8F9FC),
    "surfaceSoft" to Color(0xFFD6DAE3),
    "sidebar" to Color(0xFFF1F3F7),
    "sidebarText" to Color(0xFF111216),
    "sidebarMuted" to Color(0xFF3C3F47),
    "sidebarSelected" to Color(0xFFD3DAED),
    "sidebarFocus" to Color(0xFF111216),
    "text" to Color(0xFF111216),
    "title" to Color(0xFF111216),
    "muted" to Color(0xFF3C3F47),
    "line" to Color(0xFFBCC1CD),
    "controlBorder" to Color(0xFF6C717D),
    "primary" to Color(0xFF0D0E10),
    "onPrimary" to Color.White,
    "primarySoft" to Color(0xFFD3DAED),
    "link" to Color(0xFF3D5CAE),
    "focus" to Color(0xFF111216),
    "success" to Color(0xFF276442),
    "warning" to Color(0xFF835300),
    "danger" to Color(0xFFAD3934),
    "onDanger" to Color.White,
    "secondary" to Color(0xFFD6DAE3),
    "onSecondary" to Color(0xFF111216),
)

/**
 * Both builder functions read this map as well, so it must carry the same key set as
 * ClientLightRoles.
 */
val ClientDarkRoles = mapOf(
    "canvas" to Color(0xFF101216),
    "surface" to Color(0xFF1D2029),
    "surfaceSoft" to Color(0xFF272C39),
    "sidebar" to Color(0xFF1B1E25),
    "sidebarText" to Color(0xFFF2F3F6),
    "sidebarMuted" to Color(0xFFC5C9D2),
    "sidebarSelected" to Color(0xFF333F5C),
    "sidebarFocus" to Color(0xFFF2F3F6),
    "text" to Color(0xFFF2F3F6),
    "title" to Color(0xFFF2F3F6),
    "muted" to Color(0xFFC5C9D2),
    "line" to Color(0xFF424956),
    "controlBorder" to Color(0xFF979CA8),
    "primary" to Color(0xFFF2F3F6),
    "onPrimary" to Color(0xFF0D0E10),
    "primarySoft" to Color(0xFF333F5C),
    "link" to Color(0xFFB3C5F6),
    "focus" to Color(0xFFF2F3F6),
    "success" to Color(0xFF93D4A9),
    "warning" to Color(0xFFEDC77A),
    "danger" to Color(0xFFF4A6A2),
    "onDanger" to Color(0xFF101216),
    "secondary" to Color(0xFF272C39),
    "onSecondary" to Color(0xFFF2F3F6),
)

/**
 * Starts from Material's default light or dark scheme and overrides slots by role name. Any slot
 * not listed keeps the Material default for that mode. Several slots share one role, so the
 * container tiers do not rise step by step. For example, surfaceContainerLow and
 * surfaceContainerHighest are both surfaceSoft, while surfaceContainer is canvas.
 */
private fun clientScheme(roles: Map<String, Color>, dark: Boolean): ColorScheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(
    primary = roles.getValue("primary"),
    onPrimary = roles.getValue("onPrimary"),
    primaryContainer = roles.getValue("primarySoft"),
    onPrimaryContainer = roles.getValue("text"),
    inversePrimary = roles.getValue("sidebarFocus"),
    secondary = roles.getValue("secondary"),
    onSecondary = roles.getValue("onSecondary"),
    secondaryContainer = roles.getValue("surfaceSoft"),
    onSecondaryContainer = roles.getValue("text"),
    tertiary = roles.getValue("link"),
    onTertiary = roles.getValue("onPrimary"),
    tertiaryContainer = roles.getValue("primarySoft"),
    onTertiaryContainer = roles.getValue("text"),
    background = roles.getValue("canvas"),
    onBackground = roles.getValue("text"),
    surface = roles.getValue("surface"),
    onSurface = roles.getValue("text"),
    surfaceVariant = roles.getValue("surfaceSoft"),
    onSurfaceVariant = roles.getValue("muted"),
    surfaceTint = roles.getValue("surface"),
    inverseSurface = roles.getValue("sidebar"),
    inverseOnSurface = roles.getValue("sidebarText"),
    error = roles.getValue("danger"),
    onError = roles.getValue("onDanger"),
    errorContainer = roles.getValue("surfaceSoft"),
    onErrorContainer = roles.getValue("danger"),
    outline = roles.getValue("controlBorder"),
    outlineVariant = roles.getValue("line"),
    surfaceBright = roles.getValue("surface"),
    surfaceDim = roles.getValue("canvas"),
    surfaceContainerLowest = roles.getValue("surface"),
    surfaceContainerLow = roles.getValue("surfaceSoft"),
    surfaceContainer = roles.getValue("canvas"),
    surfaceContainerHigh = roles.getValue("surface"),
    surfaceContainerHighest = roles.getValue("surfaceSoft"),
)

/**
 * Both schemes are built once, at top-level initialization, so a missing role key fails here
 * rather than during composition.
 */
val ClientLightScheme = clientScheme(ClientLightRoles, dark = false)
val ClientDarkScheme = clientScheme(ClientDarkRoles, dark = true)

/**
 * Gathers the roles that composables read through LocalClientColors instead of through
 * MaterialTheme.colorScheme.
 */
private fun clientColors(roles: Map<String, Color>) = ClientColors(
    sidebar = roles.getValue("sidebar"),
    sidebarText = roles.getValue("sidebarText"),
    sidebarMuted = roles.getValue("sidebarMuted"),
    sidebarSelected = roles.getValue("sidebarSelected"),
    sidebarFocus = roles.getValue("sidebarFocus"),
    title = roles.getValue("title"),
    link = roles.getValue("link"),
    focus = roles.getValue("focus"),
    success = roles.getValue("success"),
    warning = roles.getValue("warning"),
    danger = roles.getValue("danger"),
)

private val lightColors = clientColors(ClientLightRoles)
private val darkColors = clientColors(ClientDarkRoles)
/**
 * The static local defaults to the light set, so code outside UseTimerTheme sees light colours
 * whatever the mode. Because it is static, providing a different value recomposes the whole
 * provided subtree rather than only the readers.
 */
val LocalClientColors: ProvidableCompositionLocal<ClientColors> = staticCompositionLocalOf { lightColors }

/**
 * Each of Normal, Medium and SemiBold is registered twice, once with a Hebrew file and once with a
 * Latin file. The family has no Light weight.
 */
val ClientTextFont = FontFamily(
    Font(R.font.noto_sans_hebrew_regular, FontWeight.Normal),
    Font(R.font.noto_sans_hebrew_medium, FontWeight.Medium),
    Font(R.font.noto_sans_hebrew_semibold, FontWeight.SemiBold),
    Font(R.font.poppins_regular, FontWeight.Normal),
    Font(R.font.poppins_medium, FontWeight.Medium),
    Font(R.font.poppins_semibold, FontWeight.SemiBold),
)

/**
 * This family includes the Light weight that the display styles ask for, which ClientTextFont
 * lacks.
 */
val ClientNumericFont = FontFamily(
    Font(R.font.utnum_light, FontWeight.Light),
    Font(R.font.utnum_regular, FontWeight.Normal),
    Font(R.font.utnum_medium, FontWeight.Medium),
    Font(R.font.utnum_semibold, FontWeight.SemiBold),
)

/**
 * lineHeight is a multiplier of size, not a size in sp. For example, clientText(24, 1.3f) gives
 * 24sp text on a 31.2sp line, and clientText(16) with its defaults gives 16sp on 24sp at Normal
 * weight.
 */
private fun clientText(
    size: Int,
    lineHeight: Float = 1.5f,
    weight: FontWeight = FontWeight.Normal,
) = TextStyle(
    fontFamily = ClientTextFont,
    fontWeight = weight,
    fontSize = size.sp,
    lineHeight = (size * lineHeight).sp,
)

/**
 * The display styles are built with ClientTextFont and then copied onto ClientNumericFont, keeping
 * their Light weight. headlineLarge, headlineMedium, headlineSmall and titleLarge are all
 * identical at 24sp SemiBold.
 */
val ClientTypography = Typography(
    displayLarge = clientText(54, 1.1f, FontWeight.Light).copy(fontFamily = ClientNumericFont),
    displayMedium = clientText(42, 1.1f, FontWeight.Light).copy(fontFamily = ClientNumericFont),
    displaySmall = clientText(36, 1.2f, FontWeight.Light).copy(fontFamily = ClientNumericFont),
    headlineLarge = clientText(24, 1.3f, FontWeight.SemiBold),
    headlineMedium = clientText(24, 1.3f, FontWeight.SemiBold),
    headlineSmall = clientText(24, 1.3f, FontWeight.SemiBold),
    titleLarge = clientText(24, 1.3f, FontWeight.SemiBold),
    titleMedium = clientText(18, 1.4f, FontWeight.SemiBold),
    titleSmall = clientText(16, 1.5f, FontWeight.SemiBold),
    bodyLarge = clientText(16),
    bodyMedium = clientText(16),
    bodySmall = clientText(12),
    labelLarge = clientText(14, 1.5f, FontWeight.SemiBold),
    labelMedium = clientText(12),
    labelSmall = clientText(12),
)

/**
 * Corner radii grow from 8dp to 32dp across the five Material shape sizes.
 */
val ClientShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(14.dp),
    medium = RoundedCornerShape(22.dp),
    large = RoundedCornerShape(26.dp),
    extraLarge = RoundedCornerShape(32.dp),
)

/**
 * One dark flag drives both the provided ClientColors and the ColorScheme, so the two palettes
 * cannot drift into different modes.
 */
@Composable
fun UseTimerTheme(dark: Boolean, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalClientColors provides if (dark) darkColors else lightColors) {
        MaterialTheme(
            colorScheme = if (dark) ClientDarkScheme else ClientLightScheme,
            typography = ClientTypography,
            shapes = ClientShapes,
            content = content,
        )
    }
}

/**
 * Overrides only the focused border, the cursor and the focused label. All other outlined text
 * field colours come from OutlinedTextFieldDefaults, which reads the current MaterialTheme.
 */
@Composable
fun clientTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = LocalClientColors.current.focus,
    cursorColor = LocalClientColors.current.focus,
    focusedLabelColor = LocalClientColors.current.link,
)

/**
 * This is a custom getter, so the list and every tr call are built again on each read instead of
 * once at initialization. The leading integers 0 to 4 follow list order.
 */
val ClientDestinations get() = listOf(
    ClientDestination(0, tr("טיימר", "Timer"), R.drawable.ic_nav_timer),
    ClientDestination(1, tr("דוחות", "Reports"), R.drawable.ic_nav_reports),
    ClientDestination(2, tr("ייבוא", "Import"), R.drawable.ic_nav_import),
    ClientDestination(3, tr("הגדרות", "Settings"), R.drawable.ic_nav_settings),
    ClientDestination(4, tr("בדיקת שעות", "Time review"), R.drawable.ic_nav_review),
)
