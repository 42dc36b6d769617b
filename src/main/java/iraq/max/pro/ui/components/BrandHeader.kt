/*
 * Draws a top header bar with a brand area, a favorites button with a count badge and a search
 * toggle, and, while search is active, a text field followed by a row of tappable suggestion
 * chips. The caller owns all state: it supplies the query and the active flag and receives changes
 * through onSearchQueryChange and onSearchToggle, so this composable only reflects what it is
 * given. isTvMode swaps the brand block for a compact badge and enlarges paddings, buttons and
 * icons. Each button tracks its own focus through an interaction source, which drives a scale
 * animation and a gold highlight so the focused button stands out on a remote. When search turns
 * on, a launched effect moves focus into the text field.
 */
package iraq.max.pro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.ui.theme.accentGold
import iraq.max.pro.ui.theme.borderSubtle
import iraq.max.pro.ui.theme.glassBackground
import iraq.max.pro.ui.theme.glassBorder
import iraq.max.pro.ui.theme.glassBorderAccent
import iraq.max.pro.ui.theme.primaryRed
import iraq.max.pro.ui.theme.surfaceCard
import iraq.max.pro.ui.theme.textMuted
import iraq.max.pro.ui.theme.textPrimary
import iraq.max.pro.util.SearchHelper
import kotlinx.coroutines.delay
import androidx.compose.ui.res.painterResource
import androidx.compose.foundation.interaction.MutableInteractionSource
import iraq.max.pro.R

/**
 * عنوان الصفحة مع زر البحث المرن والأيقونات المفضلة
 */
@Composable
fun BrandHeader(
    currentSourceMode: String,
    searchQuery: String,
    isSearchActive: Boolean,
    onSearchToggle: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onFavoritesClick: () -> Unit = {},
    favoritesCount: Int = 0,
    modifier: Modifier = Modifier,
    isTvMode: Boolean = false
) {
    // Outer padding depends on the mode: 24 dp horizontal and 10 dp vertical on TV, 14 dp and 8 dp
    // otherwise.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(glassBackground)
            .padding(
                horizontal = if (isTvMode) 24.dp else 14.dp,
                vertical = if (isTvMode) 10.dp else 8.dp
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // صف العنوان وأزرار الإجراءات
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // العلامة التجارية / الشعار
            if (!isTvMode) {
                // The non-TV branch shows the logo next to a two-line name. The clip and the
                // border use the same 8 dp rounded shape, so the outline follows the clipped
                // corners.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // الشعار الرسمي للمنصة
                    Image(
                        painter = painterResource(id = R.drawable.app_logo),
                        contentDescription = "Iraq Max Pro Logo",
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, glassBorder, RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Fit
                    )

                    // Stacks the bold primary name above a smaller, muted Latin name with wider
                    // letter spacing.
                    Column(
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = "عراق ماكس برو",
                            color = textPrimary,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "IRAQ MAX PRO",
                            color = textMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Medium,
                            letterSpacing = 1.sp
                        )
                    }
                }
            } else {
                // شارة المنصة في وضع التلفزيون
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The TV branch draws a pill-shaped badge with 20 dp corners. Clip comes
                    // before background and border, so the fill and outline are both rounded. The
                    // padding comes last, so it insets the content by 14 dp and 6 dp inside the
                    // border.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFF141724))
                            .border(1.dp, glassBorderAccent, RoundedCornerShape(20.dp))
                            .padding(horizontal = 14.dp, vertical = 6.dp)
                    ) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(7.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A 7 dp circle filled with primaryRed that sits before the label as a
                            // dot marker.
                            Box(
                                modifier = Modifier
                                    .size(7.dp)
                                    .clip(CircleShape)
                                    .background(primaryRed)
                            )
                            Text(
                                text = "منصة عراق ماكس برو • وضع الشاشات الذكية",
                                color = Color(0xFFCAD1DE),
                                fontSize = 11.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }

            // الإجراءات (زر المفضلة مع شارة وعداد عدد القنوات + زر البحث المرن)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // زر المفضلة (قلب) مع عداد دائري بارز
                val favSource = remember { MutableInteractionSource() }
                // The same favSource is passed to the IconButton below, so its focus events become
                // this state, and each focus change recomposes the button's styling.
                val favFocused by favSource.collectIsFocusedAsState()
                // Animates the scale between 1.0 and 1.08 as focus changes instead of jumping. The
                // label only names the animation for tooling.
                val favBtnScale by animateFloatAsState(if (favFocused) 1.08f else 1.0f, label = "favBtnScale")

                // The Box lets the count badge overlay the button's top-end corner. Because the
                // badge is a sibling rather than a child of the IconButton, the button's circular
                // clip does not cut it off.
                Box {
                    // Modifier order matters here: scale is applied before clip and background, so
                    // the whole circle grows. On focus, the fill becomes translucent gold and the
                    // border thickens from 1 dp to 2 dp in gold.
                    IconButton(
                        onClick = onFavoritesClick,
                        modifier = Modifier
                            .size(if (isTvMode) 40.dp else 36.dp)
                            .scale(favBtnScale)
                            .clip(CircleShape)
                            .background(if (favFocused) accentGold.copy(alpha = 0.25f) else surfaceCard)
                            .border(
                                width = if (favFocused) 2.dp else 1.dp,
                                color = if (favFocused) accentGold else glassBorder,
                                shape = CircleShape
                            ),
                        interactionSource = favSource
                    ) {
                        // Tint priority: focus gives gold, otherwise red when at least one
                        // favorite exists, otherwise textPrimary. For example, favoritesCount = 3
                        // shows red when unfocused and gold when focused, and 0 unfocused shows
                        // textPrimary.
                        Icon(
                            imageVector = IconsaxIcons.heart,
                            contentDescription = "المفضلة",
                            modifier = Modifier.size(if (isTvMode) 20.dp else 18.dp),
                            tint = if (favFocused) accentGold else if (favoritesCount > 0) primaryRed else textPrimary
                        )
                    }

                    // شارة عداد القنوات المضافة للمفضلة كشريط دائري أحمر
                    if (favoritesCount > 0) {
                        // The badge is a 16 dp red circle, shifted 2 dp right and 2 dp up from the
                        // top-end corner so it sits slightly outside the button's edge.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 2.dp, y = (-2).dp)
                                .size(16.dp)
                                .clip(CircleShape)
                                .background(primaryRed),
                            contentAlignment = Alignment.Center
                        ) {
                            // Counts above 99 are capped so the text fits the 16 dp circle: 5
                            // shows "5" and 150 shows "99+". Zero and negative counts never reach
                            // this point, because the badge is only composed when the count is
                            // above zero.
                            Text(
                                text = if (favoritesCount > 99) "99+" else favoritesCount.toString(),
                                color = Color.White,
                                fontSize = 8.5.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }

                // زر البحث
                val searchSource = remember { MutableInteractionSource() }
                // Same focus tracking as the favorites button, using its own source so the two
                // buttons highlight independently.
                val searchFocused by searchSource.collectIsFocusedAsState()
                // The search button grows more than the favorites button on focus, to 1.12 instead
                // of 1.08.
                val searchBtnScale by animateFloatAsState(if (searchFocused) 1.12f else 1.0f, label = "searchBtnScale")

                // Background priority: focus gives 35% gold, otherwise red while search is active,
                // otherwise the card color. The border follows the same order and is 2.5 dp on
                // focus. Both branches call onSearchToggle, so the caller decides the new
                // isSearchActive value.
                IconButton(
                    onClick = onSearchToggle,
                    modifier = Modifier
                        .size(if (isTvMode) 44.dp else 36.dp)
                        .scale(searchBtnScale)
                        .clip(CircleShape)
                        .background(if (searchFocused) accentGold.copy(alpha = 0.35f) else if (isSearchActive) primaryRed else surfaceCard)
                        .border(
                            width = if (searchFocused) 2.5.dp else 1.dp,
                            color = if (searchFocused) accentGold else if (isSearchActive) primaryRed else glassBorder,
                            shape = CircleShape
                        ),
                    interactionSource = searchSource
                ) {
                    // Shows Close while search is active, so the same button opens and closes
                    // search. The icon tint depends only on focus, not on the active state.
                    Icon(
                        imageVector = if (isSearchActive) Icons.Default.Close else Icons.Default.Search,
                        contentDescription = "Search",
                        modifier = Modifier.size(if (isTvMode) 22.dp else 18.dp),
                        tint = if (searchFocused) accentGold else textPrimary
                    )
                }
            }
        }

        // شريط البحث القابل للتمديد مع إكمال آلي للاقتراحات
        val focusRequester = remember { FocusRequester() }
        // Keyed on isSearchActive, so the effect restarts, cancelling any pending run, each time
        // the flag changes, and it acts only when the flag becomes true. The text field with the
        // attached focusRequester is composed in that same pass, and the 120 ms wait gives it time
        // to be placed before focus is requested. Any exception from requestFocus is caught,
        // leaving focus where it was.
        LaunchedEffect(isSearchActive) {
            if (isSearchActive) {
                delay(120) // مهلة قصيرة قبل نقل التركيز
                try {
                    focusRequester.requestFocus()
                } catch (e: Exception) {}
            }
        }

        // The spacer, field and suggestions exist only while search is active. Turning search off
        // removes them from composition, but the query value stays with the caller.
        if (isSearchActive) {
            Spacer(modifier = Modifier.height(8.dp))
            // The field is 52 dp tall on TV and 46 dp otherwise, and it is bound to focusRequester
            // so the effect above can focus it.
            OutlinedTextField(
                value = searchQuery,
                onValueChange = onSearchQueryChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isTvMode) 52.dp else 46.dp)
                    .focusRequester(focusRequester)
                    .onKeyEvent { keyEvent ->
                        // Consume D-Pad OK / Enter key-up events
                        if (keyEvent.type == KeyEventType.KeyUp &&
                            (keyEvent.key == Key.Enter || keyEvent.key == Key.DirectionCenter)
                        ) {
                            // Returning true marks the key-up of Enter or the D-pad centre as
                            // handled, so it is not passed on to ancestor key handlers.
                            true
                        } else {
                            // All other events, including the key-down of those same keys, return
                            // false and keep their normal handling.
                            false
                        }
                    },
                placeholder = {
                    Text(
                        text = "ابحث بالاسم العربي أو الإنجليزي (قناة، فيلم، مسلسل)...",
                        color = textMuted,
                        fontSize = if (isTvMode) 13.sp else 12.sp
                    )
                },
                trailingIcon = {
                    if (searchQuery.isNotEmpty()) {
                        // The clear button appears only when the query is non-empty. It sends an
                        // empty string through the same change callback, which the caller must
                        // apply.
                        IconButton(onClick = { onSearchQueryChange("") }) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "مسح البحث",
                                tint = textMuted
                            )
                        }
                    }
                },
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Search
                ),
                keyboardActions = KeyboardActions(
                    onSearch = { }
                ),
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textPrimary,
                    unfocusedTextColor = textPrimary,
                    focusedContainerColor = surfaceCard,
                    unfocusedContainerColor = surfaceCard,
                    focusedBorderColor = if (isTvMode) accentGold else primaryRed,
                    unfocusedBorderColor = borderSubtle
                )
            )
            
            // قائمة الاقتراحات المرنة (Autocomplete suggestions)
            val baseSuggestions = remember {
                // remember has no keys here, so this list is built once each time the search block
                // enters composition and is reused while the query changes.
                listOf("beIN SPORTS", "بين سبورت", "MBC", "SSC", "أكشن", "دراما", "كوميديا", "رعب", "شاهد", "نتفلكس", "وثائقي", "كرتون", "أفلام 2024")
            }

            // Recomputed only when searchQuery changes. A blank query, such as "" or "   ", uses a
            // fixed list of six defaults. Any other query passes the query, the base list and the
            // number 6 to SearchHelper.
            val activeSuggestions = remember(searchQuery) {
                if (searchQuery.isBlank()) {
                    listOf("beIN SPORTS", "بين سبورت", "أكشن", "MBC", "دراما", "SSC")
                } else {
                    SearchHelper.getAutocompleteSuggestions(searchQuery, baseSuggestions, 6)
                }
            }

            // When no suggestions come back, both the row and its spacer are skipped, so the field
            // keeps no empty gap below it.
            if (activeSuggestions.isNotEmpty()) {
                Spacer(modifier = Modifier.height(6.dp))
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // Tapping a chip replaces the whole query with that chip's text. Once the
                    // caller passes the new query back, isMatch becomes true for that chip. The
                    // comparison is exact and case-sensitive, so a typed "mbc" does not highlight
                    // "MBC".
                    items(activeSuggestions) { suggestion ->
                        val isMatch = suggestion == searchQuery
                        // A matching chip gets a red fill and border with white text, and all
                        // other chips use the card fill with a subtle border. Passing enabled =
                        // true keeps the border styling active on every chip.
                        SuggestionChip(
                            onClick = { onSearchQueryChange(suggestion) },
                            label = {
                                Text(
                                    text = suggestion,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = if (isMatch) Color.White else textPrimary
                                )
                            },
                            colors = SuggestionChipDefaults.suggestionChipColors(
                                containerColor = if (isMatch) primaryRed else surfaceCard
                            ),
                            border = SuggestionChipDefaults.suggestionChipBorder(
                                enabled = true,
                                borderColor = if (isMatch) primaryRed else borderSubtle
                            )
                        )
                    }
                }
            }
        }
    }
}
