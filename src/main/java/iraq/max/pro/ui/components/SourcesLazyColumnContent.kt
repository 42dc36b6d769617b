/*
 * Fills a lazy list with one clickable card per channel source, packaged as a function that is
 * applied to a LazyListScope. For each source the item works out a health status, turns it into a
 * colour and a label, and draws a Surface whose inner row comes from sourceRowContent. Item keys
 * come from sourcesDialogKey. A click goes through sourceSelectAction, which calls the selection
 * callback and then the dismiss callback.
 */
package iraq.max.pro.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import iraq.max.pro.ui.theme.TextPrimary
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import iraq.max.pro.data.model.ChannelSource
import iraq.max.pro.data.model.SourceHealthStatus
import iraq.max.pro.ui.theme.AccentGold
import iraq.max.pro.ui.theme.ErrorRed
import iraq.max.pro.ui.theme.GlassBorder
import iraq.max.pro.ui.theme.GlassCard
import iraq.max.pro.ui.theme.PrimaryRed
import iraq.max.pro.ui.theme.PrimaryRedGlow
import iraq.max.pro.ui.theme.SuccessGreen
import iraq.max.pro.ui.theme.TextMuted
import iraq.max.pro.ui.theme.TextSecondary

/**
 * Implements (LazyListScope) -> Unit, so an instance can be passed wherever a lazy list content
 * lambda is expected. It only reads the values it holds.
 */
internal class SourcesLazyColumnContent(
    private val sources: List<ChannelSource>,
    private val currentSource: ChannelSource?,
    private val healthMap: Map<String, SourceHealthStatus>,
    private val onSelectSource: (ChannelSource) -> Unit,
    private val onDismiss: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Adds one item per entry in sources, in list order. An empty list adds no items.
        lazyListScope.itemsIndexed(
            items = sources, 
            key = { index, source -> 
                sourcesDialogKey(index, source) 
            }
        ) { index, source ->
            val isCurrent = currentSource?.id == source.id
            // The source that is currently playing is always shown as working
            val health = if (isCurrent) {
                SourceHealthStatus.WORKING
            } else {
                // A healthMap entry overrides the status stored on the source. For example, if the
                // map says UNAVAILABLE and the source says WORKING, the row shows UNAVAILABLE.
                // With no map entry, the source's own status is used.
                healthMap[source.id] ?: source.healthStatus
            }
            // Both this when and the label when below have no else branch, so a new
            // SourceHealthStatus value needs a branch in each before this compiles.
            val hColor = when (health) {
                SourceHealthStatus.WORKING -> SuccessGreen
                SourceHealthStatus.CHECKING -> AccentGold
                SourceHealthStatus.UNAVAILABLE -> ErrorRed
                SourceHealthStatus.INCOMPATIBLE -> TextMuted
                SourceHealthStatus.UNKNOWN -> TextSecondary
            }
            // Gives each status a fixed Arabic label, which is drawn next to the dot in the same
            // colour.
            val hLabel = when (health) {
                SourceHealthStatus.WORKING -> "يعمل"
                SourceHealthStatus.CHECKING -> "جارٍ الفحص"
                SourceHealthStatus.UNAVAILABLE -> "غير متاح"
                SourceHealthStatus.INCOMPATIBLE -> "غير متوافق"
                SourceHealthStatus.UNKNOWN -> "غير مفحوص"
            }
            // Both elevations are zero, so the current row stands out only through its glow fill
            // and red border.
            Surface(
                onClick = {
                    sourceSelectAction(onSelectSource, source, onDismiss) 
                }, 
                modifier = Modifier.fillMaxWidth(), 
                shape = RoundedCornerShape(12.dp), 
                color = if (isCurrent) PrimaryRedGlow else GlassCard, 
                tonalElevation = 0.dp, 
                shadowElevation = 0.dp, 
                border = BorderStroke(
                    width = 1.dp, 
                    if (isCurrent) PrimaryRed else GlassBorder
                ), 
                content = { sourceRowContent(hColor, source, isCurrent, hLabel) }
            )
        }
    }
}

/** Position plus id, so two sources with one id still get distinct keys. */
internal fun sourcesDialogKey(index: Int, source: ChannelSource): Any = "${source.id}_$index"

/**
 * The selection callback always runs before dismiss, and both run on every click.
 */
internal fun sourceSelectAction(onSelect: (ChannelSource) -> Unit, source: ChannelSource, onDismiss: () -> Unit) {
    onSelect(source)
    onDismiss()
}

/** Name and quality of a source, with its health as a coloured dot and label. */
@Composable
internal fun sourceRowContent(healthColor: Color, source: ChannelSource, isCurrent: Boolean, healthLabel: String) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight(1f) lets the name and quality column take the leftover width, which pushes
        // the dot and label to the row's end.
        Column(Modifier.weight(1f)) {
            Text(source.name, color = if (isCurrent) PrimaryRed else TextPrimary, fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal)
            Text(source.qualityLabel, color = TextMuted, fontSize = 11.sp)
        }
        // Clipping to CircleShape before background turns the 8dp box into a round dot in the
        // health colour.
        Box(Modifier.size(8.dp).clip(CircleShape).background(healthColor))
        Text(healthLabel, color = healthColor, fontSize = 12.sp, modifier = Modifier.padding(start = 6.dp))
    }
}
