/*
 * Holds one navigation destination: its route string, its display title and its icon.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val route: String, val title: String, val icon: ImageVector)
