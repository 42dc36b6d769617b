package iraq.max.pro.ui.theme

// The same palette under the camel-case names that other files use.
val bgDark = BgDark
val surfaceCard = SurfaceCard
val surfaceCardAlt = SurfaceCardHover
val glassCard = GlassCard
val glassBackground = GlassCard
val glassBorder = GlassBorder
val glassBorderAccent = AccentGoldGlow
val borderSubtle = BorderSubtle
val primaryRed = PrimaryRed
val primaryRedDark = PrimaryRedDark
val primaryRedGlow = PrimaryRedGlow
val accentGold = AccentGold
val accentGoldGlow = AccentGoldGlow
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textMuted = TextMuted
