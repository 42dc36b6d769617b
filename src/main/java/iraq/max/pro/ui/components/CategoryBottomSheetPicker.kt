/*
 * Builds the category picker: a header whose button shows the current category and a count and
 * asks the caller to open the sheet, with an optional view-mode toggle, and a modal bottom sheet
 * that lists categories for touch or D-pad selection. The sheet filters by a search query. With no
 * query, it groups categories into ZION, DRAMA_LIVE and remaining sections after a fixed "All"
 * row. After any change of selection, list or query, an effect scrolls to the selected row and
 * focuses it. CategoryListItem draws every row and CategorySectionHeader each section title, while
 * the caller owns the selected id and receives selection and dismissal.
 */
package iraq.max.pro.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DensityMedium
import androidx.compose.material.icons.filled.FeaturedPlayList
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import iraq.max.pro.data.model.PlaylistCategory
import iraq.max.pro.ui.theme.*
import kotlinx.coroutines.delay
import androidx.compose.ui.ExperimentalComposeUiApi

/**
 * Header showing the current category, with an optional view-mode toggle.
 */
@Composable
fun CategorySelectorHeader(
    currentCategoryName: String,
    totalChannelsCount: Int,
    viewMode: String,
    onOpenCategorySheet: () -> Unit,
    onToggleViewMode: () -> Unit,
    modifier: Modifier = Modifier,
    showViewModeToggle: Boolean = true
) {
 // One interaction source per button feeds both the focus flag and the Surface, so the button
 // grows to 105% and changes color and border under D-pad focus.
 val catSource = remember { MutableInteractionSource() }
 val catFocused by catSource.collectIsFocusedAsState()
 val catScale by animateFloatAsState(if (catFocused) 1.05f else 1.0f, label = "catScale")

 Row(
 modifier = modifier
 .fillMaxWidth()
 .padding(horizontal = 16.dp, vertical = 6.dp),
 horizontalArrangement = if (showViewModeToggle) Arrangement.SpaceBetween else Arrangement.Start,
 verticalAlignment = Alignment.CenterVertically
 ) {
 // Current active category display button
 Surface(
 onClick = onOpenCategorySheet,
 modifier = Modifier.scale(catScale),
 shape = RoundedCornerShape(16.dp),
 color = if (catFocused) SurfaceCardHover else GlassCard,
 border = BorderStroke(
 width = if (catFocused) 2.dp else 1.dp,
 color = if (catFocused) AccentGold else GlassBorder
 ),
 interactionSource = catSource
 ) {
 Row(
 modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(8.dp)
 ) {
 Icon(
 imageVector = IconsaxIcons.channelList,
 contentDescription = null,
 modifier = Modifier.size(18.dp),
 tint = AccentGold
 )
 Column {
 // A blank name shows the same "All" label as the sheet's first row; the width is capped at 180dp
 // and long names end in an ellipsis.
 Text(
 text = currentCategoryName.ifBlank { "الكل (جميع القنوات)" },
 modifier = Modifier.widthIn(max = 180.dp),
 color = TextPrimary,
 fontSize = 13.sp,
 fontWeight = FontWeight.Bold,
 overflow = TextOverflow.Ellipsis,
 maxLines = 1
 )
 Text(
 text = "$totalChannelsCount متوفر · اضغط للاختيار",
 color = TextMuted,
 fontSize = 10.sp
 )
 }
 Icon(
 imageVector = Icons.Default.KeyboardArrowDown,
 contentDescription = null,
 modifier = Modifier.size(18.dp),
 tint = TextSecondary
 )
 }
 }

 // View mode toggle, shown only when showViewModeToggle is true
 if (showViewModeToggle) {
 // Remembered inside the if, so hiding and showing the toggle discards and recreates its focus
 // source and animation state.
 val modeSource = remember { MutableInteractionSource() }
 val modeFocused by modeSource.collectIsFocusedAsState()
 val modeScale by animateFloatAsState(if (modeFocused) 1.05f else 1.0f, label = "modeScale")

 Surface(
 onClick = onToggleViewMode,
 modifier = Modifier.scale(modeScale),
 shape = RoundedCornerShape(14.dp),
 color = if (modeFocused) SurfaceCardHover else GlassCard,
 border = BorderStroke(
 width = if (modeFocused) 2.dp else 1.dp,
 color = if (modeFocused) AccentGold else GlassBorder
 ),
 interactionSource = modeSource
 ) {
 Row(
 modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(6.dp)
 ) {
 // Only "compact", "wide" and "grid" have their own icon; any other value, empty included, gets
 // the list icon here and the fallback label below, so both mappings must use the same keys.
 val icon = when (viewMode) {
 "compact" -> Icons.Default.DensityMedium
 "wide" -> Icons.Default.FeaturedPlayList
 "grid" -> Icons.Default.GridView
 else -> Icons.Default.ViewList
 }
 Icon(
 imageVector = icon,
 contentDescription = "View Mode",
 modifier = Modifier.size(18.dp),
 tint = PrimaryRed
 )
 Text(
 text = when (viewMode) {
 "compact" -> "مدمج"
 "wide" -> "عريض"
 "grid" -> "شبكي"
 else -> "قائمة"
 },
 color = TextPrimary,
 fontSize = 11.sp,
 fontWeight = FontWeight.Bold
 )
 }
 }
 }
 }
}

/**
 * Bottom sheet listing the categories, with a search field that filters them by name.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalComposeUiApi::class)
@Composable
fun CategoryModalBottomSheet(
 categories: List<PlaylistCategory>,
 selectedCategoryId: String,
 onCategorySelect: (String) -> Unit,
 onDismiss: () -> Unit
) {
 var searchQuery by remember { mutableStateOf("") }
 // Carried by the "All" row through CategoryListItem; the search field's down key targets it, and
 // it is the fallback when the selected row cannot take focus.
 val firstListItemFocusRequester = remember { FocusRequester() }
 // Carried only by rows matching selectedCategoryId, or by "All" when the id is blank or "all";
 // when that row is not composed, for example scrolled away, requesting focus on it fails.
 val gridSelectedCategoryFocusRequester = remember { FocusRequester() }
 val listState = rememberLazyListState()
 // Focus of the search field, so typing in it is not interrupted by the focus moves below.
 val searchFieldSource = remember { MutableInteractionSource() }
 val searchFieldFocused by searchFieldSource.collectIsFocusedAsState()

 // Recomputed only when the list or query changes; matching is a case-insensitive substring test
 // on the name, the query is not trimmed, and a whitespace-only query keeps the full list.
 val filteredCategories = remember(categories, searchQuery) {
 if (searchQuery.isBlank()) categories
 else categories.filter { it.categoryName.contains(searchQuery, ignoreCase = true) }
 }

 // A new key value cancels the running effect, so the 120ms pause also skips intermediate
 // keystrokes and gives the rows time to compose before scrolling.
 LaunchedEffect(selectedCategoryId, filteredCategories, searchQuery) {
 delay(120)

 if (searchQuery.isBlank()) {
 // These filters must match the sections built in the LazyColumn, because the index math assumes
 // its exact order: All, ZION header, items, spacer, DRAMA_LIVE header, items, other header,
 // items.
 val zionCategories = filteredCategories.filter { it.sourceCode == "ZION" }
 val dramaCategories = filteredCategories.filter { it.sourceCode == "DRAMA_LIVE" }
 val otherCategories = filteredCategories.filter {
 it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION"
 }

 // Stays 0 for "All", a blank id, or an id found in no section, which leads to the scroll-to-top
 // branch.
 var computedSelectedIndex = 0

 if (selectedCategoryId.isNotBlank() && selectedCategoryId != "all") {
 // Starts at 1 to skip the "All" row at index 0.
 var computedOffset = 1

 val zionIndex = zionCategories.indexOfFirst { it.categoryId == selectedCategoryId }
 if (zionIndex >= 0) {
 // Example: the third ZION item (zionIndex 2) gives 1 + 1 + 2 = 4, because index 1 is the header
 // and indices 2 to 4 are the items.
 computedSelectedIndex = computedOffset + 1 + zionIndex // header + items
 } else {
 // Sections that are not shown add no header, so an empty list adds nothing to the offset. The
 // ZION section adds its header and the spacer that follows it.
 computedOffset += if (zionCategories.isNotEmpty()) zionCategories.size + 2 else 0

 val dramaIndex = dramaCategories.indexOfFirst { it.categoryId == selectedCategoryId }
 if (dramaIndex >= 0) {
 // Example: 3 ZION items make the offset 1 + 3 + 2 = 6, the DRAMA_LIVE header's index, so
 // dramaIndex 0 gives 7.
 computedSelectedIndex = computedOffset + 1 + dramaIndex
 } else {
 // DRAMA_LIVE has no trailing spacer, so it adds only its header and items.
 computedOffset += if (dramaCategories.isNotEmpty()) dramaCategories.size + 1 else 0

 val otherIndex = otherCategories.indexOfFirst { it.categoryId == selectedCategoryId }
 if (otherIndex >= 0) {
 computedSelectedIndex = computedOffset + 1 + otherIndex
 }
 }
 }
 }

 if (computedSelectedIndex > 0) {
 try {
 // Targets the row above the selection so one row of context stays visible; a failed scroll is
 // ignored, so focus is still attempted.
 listState.scrollToItem(maxOf(0, computedSelectedIndex - 1))
 } catch (e: Exception) {}

 delay(80)
 try {
 // Compose throws when a FocusRequester is attached to no composed node; the nested catch then
 // moves focus to the "All" row instead.
 gridSelectedCategoryFocusRequester.requestFocus()
 } catch (e: Exception) {
 try { firstListItemFocusRequester.requestFocus() } catch (e2: Exception) {}
 }
 } else {
 try {
 // For "All" or an unknown id, the list returns to the top, where "All" sits.
 listState.scrollToItem(0)
 } catch (e: Exception) {}

 delay(80)
 try {
 firstListItemFocusRequester.requestFocus()
 } catch (e: Exception) {}
 }

 } else {
 // In search mode the list has no headers, only "All" at index 0 before the matches. Scrolling to
 // the match's index in filteredCategories therefore leaves one row above it in view. Nothing
 // moves when the selection is not among the matches, and focus stays in the search field while
 // it holds it.
 val index = filteredCategories.indexOfFirst { it.categoryId == selectedCategoryId }
 if (index >= 0) {
 try {
 listState.scrollToItem(index)
 } catch (e: Exception) {}

 // A shorter pause than in grouped mode before moving focus to the matched row.
 delay(60)
 try {
 if (!searchFieldFocused) gridSelectedCategoryFocusRequester.requestFocus()
 } catch (e: Exception) {}
 }
 }
 }

 // Dismissing by swipe or outside tap goes straight to onDismiss without any selection.
 ModalBottomSheet(
 onDismissRequest = onDismiss,
 shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
 containerColor = SurfaceDark,
 dragHandle = { BottomSheetDefaults.DragHandle() }
 ) {
 val closeSource = remember { MutableInteractionSource() }
 val closeFocused by closeSource.collectIsFocusedAsState()

 Column(
 modifier = Modifier
 .fillMaxWidth()
 .fillMaxHeight(0.88f) // 88% of the available height
 .padding(horizontal = 16.dp, vertical = 6.dp)
 ) {
 Row(
 modifier = Modifier.fillMaxWidth(),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.CenterVertically
 ) {
 Row(
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(8.dp)
 ) {
 Icon(
 imageVector = IconsaxIcons.channelList,
 contentDescription = null,
 modifier = Modifier.size(20.dp),
 tint = AccentGold
 )
 // Counts the full category list, not the matches, so the title does not change while searching.
 Text(
 text = "جميع الأقسام (${categories.size} قسم)",
 color = TextPrimary,
 fontSize = 16.sp,
 fontWeight = FontWeight.Bold
 )
 }

 // The border is 0dp wide when unfocused, so the gold ring appears only under focus.
 IconButton(
 onClick = onDismiss,
 modifier = Modifier
 .size(36.dp)
 .clip(CircleShape)
 .background(if (closeFocused) SurfaceCardHover else Color.Transparent)
 .border(
 width = if (closeFocused) 1.dp else 0.dp,
 color = AccentGold,
 shape = CircleShape
 ),
 interactionSource = closeSource
 ) {
 Icon(
 imageVector = Icons.Default.Close,
 contentDescription = "إغلاق",
 tint = if (closeFocused) AccentGold else Color.White
 )
 }
 }

 Spacer(modifier = Modifier.height(10.dp))

 // Search input
 OutlinedTextField(
 value = searchQuery,
 onValueChange = { searchQuery = it },
 modifier = Modifier
 .fillMaxWidth()
 .height(48.dp)
 .onKeyEvent { keyEvent ->
 if (keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.DirectionDown || keyEvent.key == Key.DirectionCenter)) {
 // On KeyDown of down or center, focus jumps to the "All" row and the event is consumed; if that
 // requester is not attached, the catch lets the event fall through unhandled.
 try {
 firstListItemFocusRequester.requestFocus()
 return@onKeyEvent true
 } catch (e: Exception) {}
 }
 false
 },
 placeholder = { Text("ابحث عن قسم أو تصنيف...", color = Color.LightGray, fontSize = 12.sp) },
 leadingIcon = {
 Icon(imageVector = IconsaxIcons.search, contentDescription = "بحث", tint = AccentGold)
 },
 trailingIcon = {
 if (searchQuery.isNotBlank()) {
 // Clearing the query brings back the grouped sections and relaunches the effect with a blank
 // query.
 IconButton(onClick = { searchQuery = "" }) {
 Icon(Icons.Default.Close, contentDescription = "حذف", tint = TextPrimary)
 }
 }
 },
 singleLine = true,
 interactionSource = searchFieldSource,
 shape = RoundedCornerShape(14.dp),
 colors = OutlinedTextFieldDefaults.colors(
 focusedTextColor = TextPrimary,
 unfocusedTextColor = TextPrimary,
 focusedContainerColor = GlassCard,
 unfocusedContainerColor = GlassCard,
 focusedBorderColor = AccentGold,
 unfocusedBorderColor = GlassBorder
 )
 )

 Spacer(modifier = Modifier.height(10.dp))

 // Category list
 LazyColumn(
 modifier = Modifier.fillMaxSize(),
 state = listState,
 contentPadding = PaddingValues(bottom = 28.dp),
 verticalArrangement = Arrangement.spacedBy(6.dp)
 ) {
 // Helper to inject categories to avoid duplicate listing code
 val injectCategories = { list: List<PlaylistCategory> ->
 items(list) { category ->
 val isCurrentlyFocused = category.categoryId == selectedCategoryId
 // Only the selected row gets the shared requester and a horizontal lock. The focus properties
 // cancel left and right moves, and the key handler consumes both KeyDown and KeyUp of those keys,
 // so the D-pad cannot leave the row sideways.
 val itemModifier = if (isCurrentlyFocused) {
 Modifier
 .height(56.dp)
 .focusRequester(gridSelectedCategoryFocusRequester)
 .focusProperties {
 right = FocusRequester.Cancel
 left = FocusRequester.Cancel
 }
 .onKeyEvent { keyEvent ->
 if (keyEvent.type == KeyEventType.KeyDown || keyEvent.type == KeyEventType.KeyUp) {
 if (keyEvent.key == Key.DirectionRight || keyEvent.key == Key.DirectionLeft) {
 return@onKeyEvent true
 }
 }
 false
 }
 } else {
 Modifier.height(56.dp)
 }

 // A click reports the id first, then asks for dismissal.
 CategoryListItem(
 name = category.categoryName,
 isSelected = isCurrentlyFocused,
 badgeText = category.sourceCode,
 modifier = itemModifier,
 onClick = {
 onCategorySelect(category.categoryId)
 onDismiss()
 }
 )
 }
 }

 // 1. "الكل" (All) category statically injected at index 0
 item {
 // Blank or "all" counts as the "All" selection, the same rule the effect uses for its
 // scroll-to-top branch.
 val isAllSelected = selectedCategoryId.isBlank() || selectedCategoryId == "all"
 val allModifier = if (isAllSelected) {
 Modifier
 .height(56.dp)
 .focusRequester(gridSelectedCategoryFocusRequester)
 .focusProperties {
 right = FocusRequester.Cancel
 left = FocusRequester.Cancel
 }
 .onKeyEvent { keyEvent ->
 if (keyEvent.type == KeyEventType.KeyDown || keyEvent.type == KeyEventType.KeyUp) {
 if (keyEvent.key == Key.DirectionRight || keyEvent.key == Key.DirectionLeft) {
 return@onKeyEvent true
 }
 }
 false
 }
 } else {
 Modifier.height(56.dp)
 }

 // This row may carry two requesters, the selection one from allModifier and
 // firstListItemFocusRequester, so both focus paths can land on it.
 CategoryListItem(
 name = "الكل (جميع القنوات)",
 isSelected = isAllSelected,
 badgeText = "ALL",
 modifier = allModifier,
 focusRequester = firstListItemFocusRequester,
 onClick = {
 onCategorySelect("all")
 onDismiss()
 }
 )
 }

 // Sections appear only for a blank query; a non-blank query lists matches flat after "All", which
 // is the layout the effect's search branch assumes.
 if (searchQuery.isBlank()) {
 // Categorize items by source code
 val zionCategories = filteredCategories.filter { it.sourceCode == "ZION" }
 val dramaItems = filteredCategories.filter { it.sourceCode == "DRAMA_LIVE" }
 val lazyTvItems = filteredCategories.filter {
 it.sourceCode != "DRAMA_LIVE" && it.sourceCode != "ZION"
 }

 // ZION Section
 if (zionCategories.isNotEmpty()) {
 item {
 CategorySectionHeader(
 title = "خليفة تيفي (ZION)",
 subtitle = "المصدر الرئيسي"
 )
 }
 injectCategories(zionCategories)

 // This spacer is counted in the effect's ZION offset (size + 2); removing it or adding items
 // elsewhere shifts every computed scroll index after it.
 item {
 Spacer(modifier = Modifier.height(4.dp))
 }
 }

 // DRAMA_LIVE Section
 if (dramaItems.isNotEmpty()) {
 item {
 CategorySectionHeader(
 title = "قائمة DRAMA LIVE",
 subtitle = "محتوى إضافي"
 )
 }
 injectCategories(dramaItems)
 }

 // lazytv Section
 if (lazyTvItems.isNotEmpty()) {
 // Only this header shows a count badge, equal to the number of categories in this section.
 item {
 CategorySectionHeader(
 title = "أرشيف LAZYTV",
 subtitle = "إرشيف شامل",
 badgeCount = lazyTvItems.size
 )
 }
 injectCategories(lazyTvItems)
 }

 } else {
 // Search mode fallback list
 injectCategories(filteredCategories)
 }
 }
 }
 }
}

/**
 * Draws a section title, an optional subtitle hidden when null or blank, and a count badge shown
 * only when badgeCount is above zero.
 */
@Composable
internal fun CategorySectionHeader(title: String, subtitle: String? = null, badgeCount: Int = 0) {
 Row(
 modifier = Modifier
 .fillMaxWidth()
 .padding(start = 4.dp, top = 10.dp, end = 4.dp, bottom = 4.dp),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.CenterVertically
 ) {
 Column {
 Text(
 text = title,
 color = AccentGold,
 fontSize = 13.sp,
 fontWeight = FontWeight.Bold
 )
 if (!subtitle.isNullOrBlank()) {
 Text(
 text = subtitle,
 color = TextSecondary,
 fontSize = 10.sp
 )
 }
 }
 if (badgeCount > 0) {
 Box(
 modifier = Modifier
 .clip(RoundedCornerShape(8.dp))
 .background(PrimaryRed.copy(alpha = 0.2f))
 .border(1.dp, PrimaryRed.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
 .padding(horizontal = 8.dp, vertical = 2.dp)
 ) {
 Text(
 text = "$badgeCount باقة",
 color = Color.White,
 fontSize = 10.sp,
 fontWeight = FontWeight.Bold
 )
 }
 }
 }
}

/**
 * Draws one selectable row whose focusable and clickable share itemSource, so focus drives the
 * 102% scale, background, border and text weight. Focused styling takes priority over selected
 * styling, which takes priority over the default. KeyDown of D-pad center, Enter or NumPad Enter
 * calls onClick and consumes the event, giving key activation alongside taps.
 */
@Composable
internal fun CategoryListItem(
 name: String,
 isSelected: Boolean,
 badgeText: String,
 onClick: () -> Unit,
 modifier: Modifier = Modifier,
 focusRequester: FocusRequester? = null
) {
 val itemSource = remember { MutableInteractionSource() }
 val isFocused by itemSource.collectIsFocusedAsState()
 val scale by animateFloatAsState(if (isFocused) 1.02f else 1.0f, label = "catItemScale")

 // The caller's modifier and the optional requester come before focusable, so any requester they
 // carry attaches to this row's focus target.
 Row(
 modifier = modifier
 .fillMaxWidth()
 .scale(scale)
 .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
 .focusable(interactionSource = itemSource)
 .onKeyEvent { keyEvent ->
 if (keyEvent.type == KeyEventType.KeyDown && (keyEvent.key == Key.DirectionCenter || keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)) {
 onClick()
 return@onKeyEvent true
 }
 false
 }
 .clip(RoundedCornerShape(12.dp))
 .background(
 if (isFocused) SurfaceCardHover
 else if (isSelected) PrimaryRedGlow
 else GlassCard
 )
 .border(
 width = if (isFocused) 2.dp else 1.dp,
 color = if (isFocused) AccentGold
 else if (isSelected) PrimaryRed
 else GlassBorder,
 shape = RoundedCornerShape(12.dp)
 )
 .clickable(
 interactionSource = itemSource,
 indication = null,
 onClick = onClick
 )
 .padding(horizontal = 14.dp, vertical = 11.dp),
 horizontalArrangement = Arrangement.SpaceBetween,
 verticalAlignment = Alignment.CenterVertically
 ) {
 Row(
 modifier = Modifier.weight(1f),
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(10.dp)
 ) {
 // Small circular indicator dot
 Box(
 modifier = Modifier
 .size(8.dp)
 .clip(CircleShape)
 .background(
 if (isFocused) AccentGold
 else if (isSelected) PrimaryRed
 else AccentGold.copy(alpha = 0.7f)
 )
 )
 Text(
 text = name,
 color = if (isFocused || isSelected) Color.White else TextPrimary,
 fontSize = 13.sp,
 fontWeight = if (isFocused || isSelected) FontWeight.Bold else FontWeight.SemiBold,
 overflow = TextOverflow.Ellipsis,
 maxLines = 1
 )
 }

 Row(
 verticalAlignment = Alignment.CenterVertically,
 horizontalArrangement = Arrangement.spacedBy(8.dp)
 ) {
 Box(
 modifier = Modifier
 .clip(RoundedCornerShape(6.dp))
 .background(
 if (isFocused) AccentGold.copy(alpha = 0.2f)
 else Color.White.copy(alpha = 0.08f)
 )
 .padding(horizontal = 6.dp, vertical = 2.dp)
 ) {
 Text(
 text = badgeText,
 color = if (isFocused || isSelected) AccentGold else TextMuted,
 fontSize = 10.sp,
 fontWeight = FontWeight.Medium
 )
 }

 // The check mark follows selection alone; focus changes only its tint to gold.
 if (isSelected) {
 Icon(
 imageVector = Icons.Default.Check,
 contentDescription = null,
 modifier = Modifier.size(18.dp),
 tint = if (isFocused) AccentGold else PrimaryRed
 )
 }
 }
 }
}
