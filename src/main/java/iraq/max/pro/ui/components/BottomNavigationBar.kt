/*
 * Renders a bottom tab bar for switching between top-level screens, built either from a remote
 * list of sections or from a fixed default list. BottomNavigationBar works out its tab items once
 * for each distinct sections value and lays them out evenly in a rounded gradient row. Each tab
 * tracks its own focus through an interaction source, and that focus drives a spring-animated
 * scale, tint, border and background. Taps and OK or Enter key presses both report the tab's route
 * through onNavigate, but the caller owns currentRoute and must pass the new route back before the
 * selection highlight moves. getIconForSection turns section ids into icons.
 */
package iraq.max.pro.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.remote.SectionConfig
import iraq.max.pro.ui.navigation.Screen
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.accentGoldGlow
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.primaryRedDark
import iraq.max.pro.ui.theme.textSecondary
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Fallback tabs used when sections is null or empty; their routes come from Screen, so selection
 * compares currentRoute against those route strings.
 */
val NavigationItems = listOf(
    NavItem(Screen.Live.route, "مباشر", IconsaxIcons.liveTv),
    NavItem(Screen.Matches.route, "المباريات", IconsaxIcons.soccer),
    NavItem(Screen.Movies.route, "أفلام", IconsaxIcons.movie),
    NavItem(Screen.Series.route, "مسلسلات", IconsaxIcons.series),
    NavItem(Screen.Settings.route, "الإعدادات", IconsaxIcons.settings)
)

/**
 * Selection is plain string equality between currentRoute and each item's route, so if no route
 * matches exactly, no tab is highlighted. isTvMode only changes sizes and spacing, such as
 * padding, icon, label and indicator, and never changes behaviour.
 */
@Composable
fun BottomNavigationBar(
    currentRoute: String,
    onNavigate: (String) -> Unit,
    modifier: Modifier = Modifier,
    sections: List<SectionConfig>? = null,
    isTvMode: Boolean = false
) {
    // Enabled sections in their configured order, otherwise the default items
    val items = remember(sections) {
        // An empty list falls back to the defaults just as null does, but a non-empty list whose
        // entries are all disabled yields no items, and the bar is drawn with no tabs.
        if (!sections.isNullOrEmpty()) {
            // sortedBy is stable, so sections sharing the same order value keep the order they
            // arrived in; for orders [2, 1, 1] the two 1s stay in their incoming sequence ahead of
            // the 2.
            sections
                .filter { it.enabled }
                .sortedBy { it.order }
                .map { 
                    // The section id serves as the route, both for matching against currentRoute
                    // and as the value handed to onNavigate; an id with no icon mapping still gets
                    // a tab, shown with the live TV icon.
                    NavItem(
                        route = it.id, 
                        title = it.displayTitle, 
                        icon = getIconForSection(it.id)
                    ) 
                }
        } else {
            NavigationItems
        }
    }

    // Wider side margins in TV mode
    val containerPadding = if (isTvMode) PaddingValues(start = 28.dp, top = 4.dp, end = 28.dp, bottom = 10.dp)
        else PaddingValues(start = 10.dp, top = 2.dp, end = 10.dp, bottom = 6.dp)

    // TV sizes are larger so tabs stay readable from a distance, for example a 26dp icon and 13sp
    // label instead of 21dp and 11sp.
    val iconSz = if (isTvMode) 26.dp else 21.dp
    val labelSz = if (isTvMode) 13.sp else 11.sp
    val cornerSz = if (isTvMode) 24.dp else 20.dp

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(containerPadding)
    ) {
        // Large Full-Width Distribute Bar Glassmorphic Background
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(cornerSz))
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0xF5141824), Color(0xFD0B0E16))
                    )
                )
                .border(
                    width = 1.2.dp,
                    brush = Brush.linearGradient(
                        colors = listOf(Color(0x35FFFFFF), Color(0x10FFFFFF))
                    ),
                    shape = RoundedCornerShape(cornerSz)
                )
                .padding(horizontal = if (isTvMode) 10.dp else 4.dp, vertical = if (isTvMode) 6.dp else 4.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The remember and animation calls inside this loop are tracked by their position in
            // composition, so if the item list changes length or order, a tab's focus and
            // animation state can stay with the slot rather than follow its route.
            items.forEach { item ->
                val selected = currentRoute == item.route
                
                // This same source is passed to clickable below, which is what lets
                // collectIsFocusedAsState report this tab's focus.
                val interactionSource = remember { MutableInteractionSource() }
                val isFocused by interactionSource.collectIsFocusedAsState()
                
                // Smooth spring-animated scale-up on focus
                val scale by animateFloatAsState(
                    targetValue = if (isFocused) 1.10f else 1.0f,
                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                    label = "nav_scale"
                )

                // Localized TV-focus chip indicator colors
                val tintColor by animateColorAsState(
                    targetValue = when {
                        // Focus is checked before selection, so a tab that is both focused and
                        // selected shows gold, not white.
                        isFocused -> accentGold
                        selected -> Color.White
                        else -> textSecondary
                    },
                    animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                    label = "tab_tint"
                )

                // weight(1f) gives every tab an equal share of the row. scale is a drawing
                // transform, so a focused tab grows to 1.10 visually, border and fill included,
                // without pushing its neighbours in the layout.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .scale(scale)
                        .clip(RoundedCornerShape(14.dp))
                        .border(
                            width = if (isFocused) 2.dp else if (selected) 1.dp else 0.dp,
                            color = if (isFocused) accentGold else if (selected) primaryRed.copy(alpha = 0.6f) else Color.Transparent,
                            shape = RoundedCornerShape(14.dp)
                        )
                        .background(
                            brush = if (isFocused) {
                                // Both stops are the same colour, so the focused chip is a flat
                                // translucent gold fill; every branch still builds a Brush so the
                                // background call takes one type.
                                Brush.verticalGradient(colors = listOf(accentGold.copy(alpha = 0.25f), accentGold.copy(alpha = 0.25f)))
                            } else if (selected) {
                                // Selected but unfocused tabs get the red gradient, the only
                                // branch with a real top-to-bottom colour change.
                                Brush.verticalGradient(listOf(primaryRed, primaryRedDark))
                            } else {
                                // A fully transparent brush leaves unselected, unfocused tabs
                                // showing the bar's dark gradient behind them.
                                Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
                            }
                        )
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { onNavigate(item.route) }
                        )
                        .onKeyEvent { keyEvent ->
                            // Condition: Force activation right away mapping directly on remote OK/Center keys
                            if (keyEvent.type == KeyEventType.KeyDown && 
                                (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
                                // This fires on KeyDown, so a remote press activates the tab
                                // straight away, and returning true marks the key as handled; any
                                // other key returns false so arrow keys can still move focus
                                // between tabs.
                                onNavigate(item.route)
                                true
                            } else false
                        }
                        .padding(horizontal = 2.dp, vertical = if (isTvMode) 8.dp else 5.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Contained Icon Circle
                        Box(
                            modifier = Modifier
                                .clip(CircleShape)
                                .background(
                                    if (isFocused) accentGoldGlow 
                                    else if (selected) Color.White.copy(alpha = 0.20f) 
                                    else Color.Transparent
                                )
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            // The title doubles as the content description, so screen readers
                            // announce the same text shown under the icon.
                            Icon(
                                imageVector = item.icon,
                                contentDescription = item.title,
                                modifier = Modifier.size(iconSz),
                                tint = tintColor
                            )
                        }

                        // Fixed 2dp gap between the icon circle and its label, the same in TV and
                        // phone mode.
                        Spacer(Modifier.height(2.dp))
                        
                        // Single-line centered label
                        Text(
                            text = item.title,
                            color = tintColor,
                            fontSize = labelSz,
                            fontWeight = if (selected || isFocused) FontWeight.Bold else FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1
                        )

                        // Active tab-index tracking rounded indicator pill with uniform padding footprint
                        if (selected) {
                            // Indicator pill under the selected tab; it turns gold when the tab
                            // also has focus, matching the tint.
                            Box(
                                modifier = Modifier
                                    .padding(top = 2.dp)
                                    .size(width = if (isTvMode) 20.dp else 14.dp, height = if (isTvMode) 3.dp else 2.5.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(if (isFocused) accentGold else Color.White)
                            )
                        } else {
                            // Matches the pill's footprint so every tab column has the same height
                            // and labels stay level: TV is 2dp padding plus 3dp pill, making 5dp,
                            // and phone is 2dp plus 2.5dp, making 4.5dp.
                            Spacer(Modifier.height(if (isTvMode) 5.dp else 4.5.dp))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Matching is exact and case-sensitive, so an id such as "Live" or any id not listed here falls
 * through to the live TV icon.
 */
private fun getIconForSection(id: String): ImageVector {
    return when (id) {
        "live" -> IconsaxIcons.liveTv
        "matches" -> IconsaxIcons.soccer
        "movies" -> IconsaxIcons.movie
        "series" -> IconsaxIcons.series
        "settings" -> IconsaxIcons.settings
        else -> IconsaxIcons.liveTv
    }
}
