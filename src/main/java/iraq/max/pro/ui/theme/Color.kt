package iraq.max.pro.ui.theme

import androidx.compose.ui.graphics.Color

// Dark background tones; text colours stay light so they read on every one of them.
val BgDark = Color(0xFF0D0D0F)
val SurfaceDark = Color(0xFF141418)
val SurfaceCard = Color(0xFF1E1E24)
val SurfaceCardHover = Color(0xFF2A2A32)
val GlassCard = Color(0xCC1E1E24)
val GlassBorder = Color(0x33FFFFFF)
val BorderSubtle = Color(0x1FFFFFFF)

val PrimaryRed = Color(0xFFE53935)
val PrimaryRedDark = Color(0xFFB71C1C)
val PrimaryRedGlow = Color(0x66E53935)
val AccentGold = Color(0xFFFFC107)
val AccentGoldGlow = Color(0x66FFC107)
val SuccessGreen = Color(0xFF22C55E)
val GreenOk = SuccessGreen
val ErrorRed = Color(0xFFEF4444)

val TextPrimary = Color(0xFFFFFFFF)
val TextSecondary = Color(0xFFC9C9D1)
val TextMuted = Color(0xFF9A9AA5)
