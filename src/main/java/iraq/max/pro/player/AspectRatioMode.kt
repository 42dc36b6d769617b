/*
 * Lists three aspect ratio modes as plain constants with no behavior attached.
 */
package iraq.max.pro.player

enum class AspectRatioMode {
    FIT,
    FILL,
    ZOOM
}
