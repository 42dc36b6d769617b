/*
 * A no-argument callback that forwards to the view model's dismissServerDialog.
 */
package iraq.max.pro.ui.screens

import iraq.max.pro.ui.viewmodel.MatchesViewModel

internal class DismissServerDialogAction(
    private val viewModel: MatchesViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.dismissServerDialog()
}
