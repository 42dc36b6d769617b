package iraq.max.pro.ui.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import iraq.max.pro.ui.theme.AccentGold
import kotlin.jvm.internal.Lambda

internal object GoldChevronsPainter : Lambda<Unit>(1), (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        val w = canvas.size.width
        val hh = canvas.size.height
        val c = Path()
        // Two right-pointing triangles: width 100 gives 0–44 and 46–92, a 2-unit gap, inset 1 unit
        // top and bottom.
        c.moveTo(0f, 1f)
        c.lineTo(w * 0.44f, hh * 0.5f)
        c.lineTo(0f, hh - 1f)
        c.close()
        val c2 = Path()
        c2.moveTo(w * 0.46f, 1f)
        c2.lineTo(w * 0.92f, hh * 0.5f)
        c2.lineTo(w * 0.46f, hh - 1f)
        c2.close()
        canvas.drawPath(c, AccentGold)
        canvas.drawPath(c2, AccentGold)
    }
}
