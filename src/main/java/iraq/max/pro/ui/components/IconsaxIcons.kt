/*
 * Builds a fixed set of white 24-unit vector icons, each created only on first access and then
 * reused through the lazy delegate. Each icon opens an ImageVector.Builder with a 24dp size and a
 * 24 by 24 viewport and wraps it with plain. It then adds path groups in order, and each group's
 * moveTo, lineTo, curveTo and close calls go into that group's own PathBuilder. When a group's
 * block finishes, its commands are emitted to the builder as a single white stroke or fill.
 * build() runs last, so later groups draw over earlier ones.
 */
package iraq.max.pro.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/** Lazily built white vector icons for the app UI. */
object IconsaxIcons {
    /**
     * Rounded frame spanning x 3 to 21 and y 4 to 20, with corner curves of 3.5 units, plus a
     * short bar below at y 21.5 and a filled triangle whose tip points right at x 14.2.
     */
    val liveTv: ImageVector by lazy {
        // Viewport and size are both 24, so one path unit maps to one dp.
        ImageVector.Builder("IconsaxLiveTv", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) {
                moveTo(3f, 7.5f); curveTo(3f, 5.5f, 4.5f, 4f, 6.5f, 4f); lineTo(17.5f, 4f)
                curveTo(19.5f, 4f, 21f, 5.5f, 21f, 7.5f); lineTo(21f, 16.5f); curveTo(21f, 18.5f, 19.5f, 20f, 17.5f, 20f)
                lineTo(6.5f, 20f); curveTo(4.5f, 20f, 3f, 18.5f, 3f, 16.5f); close()
            }
            // Single segment, so only the cap matters: a round cap extends each end by half the
            // 1.7 width.
            path(Style.Line, 1.7f, StrokeCap.Round) { moveTo(8.5f, 21.5f); lineTo(15.5f, 21.5f) }
            // Fill groups take no width; emit sends a stroke width of 0 for them.
            path(Style.Fill) { moveTo(11.2f, 10f); lineTo(14.2f, 12f); lineTo(11.2f, 14f); close() }
        }.build()
    }

    val movie: ImageVector by lazy {
        ImageVector.Builder("IconsaxMovie", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) {
                moveTo(3f, 6.5f); curveTo(3f, 5f, 4.5f, 3.5f, 6.5f, 3.5f); lineTo(17.5f, 3.5f)
                curveTo(19.5f, 3.5f, 21f, 5f, 21f, 6.5f); lineTo(21f, 17.5f); curveTo(21f, 19f, 19.5f, 20.5f, 17.5f, 20.5f)
                lineTo(6.5f, 20.5f); curveTo(4.5f, 20.5f, 3f, 19f, 3f, 17.5f); close()
            }
            // This rule runs the full frame width at y 8.5, touching both side edges.
            path(Style.Line, 1.6f, StrokeCap.Round) { moveTo(3f, 8.5f); lineTo(21f, 8.5f) }
            path(Style.Fill) { moveTo(10.5f, 11.5f); lineTo(15f, 14.5f); lineTo(10.5f, 17.5f); close() }
        }.build()
    }

    val series: ImageVector by lazy {
        ImageVector.Builder("IconsaxSeries", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) {
                moveTo(3.5f, 8.5f); curveTo(3.5f, 6.5f, 5f, 5f, 7f, 5f); lineTo(17f, 5f)
                curveTo(19f, 5f, 20.5f, 6.5f, 20.5f, 8.5f); lineTo(20.5f, 17.5f); curveTo(20.5f, 19.5f, 19f, 21f, 17f, 21f)
                lineTo(7f, 21f); curveTo(5f, 21f, 3.5f, 19.5f, 3.5f, 17.5f); close()
            }
            // The bar at y 2.8 sits above the frame top at y 5, leaving a visible gap.
            path(Style.Line, 1.5f, StrokeCap.Round) { moveTo(6.5f, 2.8f); lineTo(17.5f, 2.8f) }
            path(Style.Fill) { moveTo(11f, 10.5f); lineTo(14.5f, 13f); lineTo(11f, 15.5f); close() }
        }.build()
    }

    /**
     * One closed outline: the two lobes meet in a dip at (12, 5), and the point is at (12, 20.5).
     */
    val heart: ImageVector by lazy {
        ImageVector.Builder("IconsaxHeart", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) {
                moveTo(12f, 20.5f); curveTo(7.5f, 16.5f, 3.5f, 13f, 3.5f, 8.8f); curveTo(3.5f, 5.5f, 6f, 3.5f, 9.2f, 3.5f)
                curveTo(10.8f, 3.5f, 12f, 4.3f, 12f, 5f); curveTo(12f, 4.3f, 13.2f, 3.5f, 14.8f, 3.5f)
                curveTo(18f, 3.5f, 20.5f, 5.5f, 20.5f, 8.8f); curveTo(20.5f, 13f, 16.5f, 16.5f, 12f, 20.5f); close()
            }
        }.build()
    }

    val settings: ImageVector by lazy {
        ImageVector.Builder("IconsaxSettings", 24.dp, 24.dp, 24f, 24f).plain {
            // Two horizontal rules with short ticks at x 8.5 and 15.5. The tick groups pass no
            // cap, so they fall back to DefaultStrokeLineCap, which is Butt in Compose.
            path(Style.Line, 1.7f, StrokeCap.Round) { moveTo(3.5f, 7f); lineTo(20.5f, 7f) }
            path(Style.Line, 1.7f) { moveTo(8.5f, 4.5f); lineTo(8.5f, 9.5f) }
            path(Style.Line, 1.7f, StrokeCap.Round) { moveTo(3.5f, 17f); lineTo(20.5f, 17f) }
            path(Style.Line, 1.7f) { moveTo(15.5f, 14.5f); lineTo(15.5f, 19.5f) }
        }.build()
    }

    val channelList: ImageVector by lazy {
        ImageVector.Builder("IconsaxChannelList", 24.dp, 24.dp, 24f, 24f).plain {
            // Each moveTo starts a new subpath, so all three lines, 16, 10 and 14 units long,
            // share one stroke paint.
            path(Style.Line, 1.7f, StrokeCap.Round) { moveTo(4f, 6f); lineTo(20f, 6f); moveTo(4f, 12f); lineTo(14f, 12f); moveTo(4f, 18f); lineTo(18f, 18f) }
            path(Style.Fill) { moveTo(17f, 10f); lineTo(20.5f, 12.5f); lineTo(17f, 15f); close() }
        }.build()
    }

    val aspectRatio: ImageVector by lazy {
        ImageVector.Builder("IconsaxAspectRatio", 24.dp, 24.dp, 24f, 24f).plain {
            // Four corner brackets, one subpath each; the round join softens every right-angle
            // bend.
            path(Style.Line, 1.8f, StrokeCap.Round, StrokeJoin.Round) { moveTo(9f, 4f); lineTo(4f, 4f); lineTo(4f, 9f); moveTo(4f, 15f); lineTo(4f, 20f); lineTo(9f, 20f)
                moveTo(15f, 20f); lineTo(20f, 20f); lineTo(20f, 15f); moveTo(20f, 9f); lineTo(20f, 4f); lineTo(15f, 4f) }
        }.build()
    }

    val nextChannel: ImageVector by lazy {
        ImageVector.Builder("IconsaxNextChannel", 24.dp, 24.dp, 24f, 24f).plain {
            // Mirror image of previousChannel about x = 12: 6 pairs with 18, 14 with 10, and the
            // bar at 17 with the bar at 7.
            path(Style.Fill) { moveTo(6f, 6f); lineTo(14f, 12f); lineTo(6f, 18f); close() }
            path(Style.Line, 2f, StrokeCap.Round) { moveTo(17f, 6.5f); lineTo(17f, 17.5f) }
        }.build()
    }

    val previousChannel: ImageVector by lazy {
        ImageVector.Builder("IconsaxPreviousChannel", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Fill) { moveTo(18f, 6f); lineTo(10f, 12f); lineTo(18f, 18f); close() }
            path(Style.Line, 2f, StrokeCap.Round) { moveTo(7f, 6.5f); lineTo(7f, 17.5f) }
        }.build()
    }

    val refreshServer: ImageVector by lazy {
        ImageVector.Builder("IconsaxRefreshServer", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.8f, StrokeCap.Round) {
                // Two open arcs around (12, 12) with radius 8, each stopping short of the other's
                // start so the filled arrowheads below fit into the gaps.
                moveTo(20f, 12f); curveTo(20f, 16.4f, 16.4f, 20f, 12f, 20f); curveTo(8.5f, 20f, 5.5f, 17.7f, 4.4f, 14.5f)
                moveTo(4f, 12f); curveTo(4f, 7.6f, 7.6f, 4f, 12f, 4f); curveTo(15.5f, 4f, 18.5f, 6.3f, 19.6f, 9.5f)
            }
            path(Style.Fill) {
                moveTo(19.5f, 5f); lineTo(21f, 9.5f); lineTo(16.5f, 9.5f); close()
                moveTo(4.5f, 19f); lineTo(3f, 14.5f); lineTo(7.5f, 14.5f); close()
            }
        }.build()
    }

    val soccer: ImageVector by lazy {
        ImageVector.Builder("IconsaxSoccer", 24.dp, 24.dp, 24f, 24f).plain {
            // Closed cup outline whose bottom point (12, 13) is where the stem in the third group
            // begins.
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) { moveTo(6f, 4f); lineTo(18f, 4f); curveTo(18f, 4f, 18.5f, 11f, 12f, 13f); curveTo(5.5f, 11f, 6f, 4f, 6f, 4f); close() }
            path(Style.Line, 1.5f, StrokeCap.Round) { moveTo(6f, 6f); curveTo(3.5f, 6f, 3.5f, 9.5f, 6f, 10f); moveTo(18f, 6f); curveTo(20.5f, 6f, 20.5f, 9.5f, 18f, 10f) }
            path(Style.Line, 1.8f, StrokeCap.Round) { moveTo(12f, 13f); lineTo(12f, 18f); moveTo(8.5f, 18f); lineTo(15.5f, 18f); moveTo(7f, 21f); lineTo(17f, 21f) }
        }.build()
    }

    val search: ImageVector by lazy {
        ImageVector.Builder("IconsaxSearch", 24.dp, 24.dp, 24f, 24f).plain {
            path(Style.Line, 1.7f, StrokeCap.Round, StrokeJoin.Round) {
                // Four cubic curves approximate a circle centred at (11, 11) with radius 7. The
                // handle starts at (16.2, 16.2), about 7.35 from the centre, just outside the
                // ring.
                moveTo(18f, 11f); curveTo(18f, 14.9f, 14.9f, 18f, 11f, 18f); curveTo(7.1f, 18f, 4f, 14.9f, 4f, 11f)
                curveTo(4f, 7.1f, 7.1f, 4f, 11f, 4f); curveTo(14.9f, 4f, 18f, 7.1f, 18f, 11f); close()
            }
            path(Style.Line, 1.9f, StrokeCap.Round) { moveTo(16.2f, 16.2f); lineTo(20.5f, 20.5f) }
        }.build()
    }

    /**
     * Chooses which branch of emit runs: stroke for Line, fill for Fill.
     */
    private enum class Style { Line, Fill }
    /**
     * Runs block on a wrapper around this builder and returns the wrapper, so .build() can be
     * chained after the path groups.
     */
    private fun ImageVector.Builder.plain(block: ImageVectorStyledBuilder.() -> Unit): ImageVectorStyledBuilder =
        ImageVectorStyledBuilder(this).also(block)

    private class ImageVectorStyledBuilder(private val builder: ImageVector.Builder) {
        // Line paths are stroked in white with the given width, cap and join; Fill paths are filled in white.
        fun path(
            style: Style,
            width: Float = 0f,
            cap: StrokeCap = DefaultStrokeLineCap,
            join: StrokeJoin = DefaultStrokeLineJoin,
            block: PathGroupBuilder.() -> Unit,
        ) = apply {
            // Each call gets a fresh group, so path commands never carry over between groups. emit
            // runs only after block returns, so the group's nodes are complete.
            val group = PathGroupBuilder(style, width, cap, join)
            block(group)
            group.emit(builder)
        }
        // Must come after every path call, because groups added later are not part of the built
        // vector.
        fun build(): ImageVector = builder.build()
    }

    private class PathGroupBuilder(
        private val style: Style,
        private val width: Float,
        private val cap: StrokeCap,
        private val join: StrokeJoin,
    ) {
        /**
         * Collects this group's commands; emit hands the collected node list to addPath.
         */
        private val pathBuilder = PathBuilder()
        /**
         * Each command returns the group itself, which allows chaining, although the icons
         * separate calls with semicolons.
         */
        fun moveTo(x: Float, y: Float) = apply { pathBuilder.moveTo(x, y) }
        fun lineTo(x: Float, y: Float) = apply { pathBuilder.lineTo(x, y) }
        /**
         * a and b are the first control point, c and d the second, and e and f the end point.
         */
        fun curveTo(a: Float, b: Float, c: Float, d: Float, e: Float, f: Float) =
            apply { pathBuilder.curveTo(a, b, c, d, e, f) }
        fun close() = apply { pathBuilder.close() }

        fun emit(builder: ImageVector.Builder) {
            // One white brush serves as the fill or the stroke, depending on style.
            val color = SolidColor(Color.White)
            if (style == Style.Fill) {
                // For Fill, width, cap and join are ignored and no stroke is set, so only the
                // interior is painted.
                builder.addPath(pathData = pathBuilder.nodes, fill = color, strokeLineWidth = 0f)
            } else {
                builder.addPath(
                    pathData = pathBuilder.nodes,
                    stroke = color,
                    strokeLineWidth = width,
                    strokeLineCap = cap,
                    strokeLineJoin = join,
                )
            }
        }
    }
}
