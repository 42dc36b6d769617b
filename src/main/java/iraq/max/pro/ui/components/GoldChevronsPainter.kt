/*
 * Draws two filled gold chevrons side by side, both pointing right, scaled to the canvas size.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import iraq.max.pro.ui.theme.AccentGold

internal object GoldChevronsPainter : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        val h = canvas.size.height
        val leftChevron = Path()
        // Points sit 1px inside the top and bottom edges; on a 100x20 canvas the left tip is at
        // (44,10) and the right chevron spans x 46 to 92.
        leftChevron.moveTo(0f, 1f)
        leftChevron.lineTo(w * 0.44f, h * 0.5f)
        leftChevron.lineTo(0f, h - 1f)
        leftChevron.close()
        val rightChevron = Path()
        rightChevron.moveTo(w * 0.46f, 1f)
        rightChevron.lineTo(w * 0.92f, h * 0.5f)
        rightChevron.lineTo(w * 0.46f, h - 1f)
        rightChevron.close()
        canvas.drawPath(leftChevron, AccentGold)
        canvas.drawPath(rightChevron, AccentGold)
    }
}
