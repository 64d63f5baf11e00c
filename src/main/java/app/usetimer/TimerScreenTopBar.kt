/*
 * Builds the top app bar: a title and two text buttons colored from ClientColors. The search
 * button only sets the shared palette flag to true, so whatever reads that flag must react to it.
 * The sync button passes the repository's synchronize call to the view model's action. The sync
 * label and its enabled flag are read from AppState on each recomposition, so both follow that
 * state.
 */
package app.usetimer

import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class TimerScreenTopBar(
    private val roles: ClientColors,
    private val model: TimerViewModel,
    private val palette: MutableState<Boolean>,
    private val state: State<AppState>,
) : @Composable () -> Unit {
    @Suppress("ktlint:standard:compose-parameter-naming")
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override operator fun invoke() {
        // Both buttons keep a minimum height of 48dp and get clientFocus(true). Their click
        // lambdas are remembered so they stay the same across recompositions; the sync lambda is
        // rebuilt only when model changes.
        TopAppBar(
            colors = TopAppBarDefaults.topAppBarColors(containerColor = roles.sidebar),
            title = { TimerScreenTitle(roles = roles) },
            actions = {
                val onPalette = remember { { palette.value = true } }

                TextButton(
                    onClick = onPalette,
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .clientFocus(true),
                ) {
                    Text(tr("\u05d7\u05d9\u05e4\u05d5\u05e9", "Search"), color = roles.sidebarText)
                }
                val onSync = remember(model) { { model.action { model.repository.synchronize() } } }

                TextButton(
                    onClick = onSync,
                    enabled = !state.value.busy,
                    modifier =
                        Modifier
                            .heightIn(min = 48.dp)
                            .clientFocus(true),
                    shape = MaterialTheme.shapes.medium,
                ) {
                    // The label shows state.value.pending in both texts, so pending 3 gives "Sync
                    // (3)". While AppState.busy is true the button is disabled, so a second
                    // synchronize cannot be started from it.
                    Text(
                        tr(
                            "\u05e1\u05e0\u05db\u05e8\u05d5\u05df (" + state.value.pending + ")",
                            "Sync (" + state.value.pending + ")",
                        ),
                        color = roles.sidebarText,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            },
        )
    }
}
