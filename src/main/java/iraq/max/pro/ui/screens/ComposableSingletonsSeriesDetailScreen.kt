/*
 * Holds fixed composable lambdas for the series detail screen: two white back-arrow icons plus two
 * lazy-list item bodies, one showing an Arabic loading message and one an Arabic empty-result
 * message. Each lambda is built once in the object and reused wherever it is passed.
 */
package iraq.max.pro.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import iraq.max.pro.ui.components.EmptyView
import iraq.max.pro.ui.components.LoadingView

internal object ComposableSingletonsSeriesDetailScreen {
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, 
            contentDescription = "Back", 
            tint = Color.White
        )
    }

    /**
     * The LazyItemScope receiver means this is meant to be the content of a single lazy-list item.
     */
    internal val loadingRow: @Composable LazyItemScope.() -> Unit = {
        LoadingView("جاري جلب تفاصيل ومواسم المسلسل...")
    }

    internal val emptyRow: @Composable LazyItemScope.() -> Unit = {
        EmptyView("لم يتم العثور على حلقات لهذا المسلسل من السيرفر")
    }

    /**
     * Draws the same icon as backIcon, but as a separate lambda instance.
     */
    internal val secondBackIcon: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, 
            contentDescription = "Back", 
            tint = Color.White
        )
    }
}
