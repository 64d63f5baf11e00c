/*
 * Action builders of the tab content. Each returns the suspend block that the caller hands to
 * model.action, so the repository call runs in the model's scope and a failure becomes the status
 * line's error. Holders are passed in, not their values, so each block reads what the fields hold
 * when it runs.
 */
package app.usetimer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal fun selectWorkspaceAction(model: TimerViewModel, id: String): suspend () -> Unit = {
    model.repository.selectWorkspace(id)
}

internal fun createWorkspaceAction(model: TimerViewModel, name: String): suspend () -> Unit = {
    model.repository.createFirstWorkspace(name)
}

// Starts a timer from the form when none runs, otherwise stops the running one; both are queued,
// then synchronized.
internal fun timerAction(
    model: TimerViewModel,
    appState: State<AppState>,
    description: MutableState<String>,
    projectId: MutableState<String>,
    billable: MutableState<Boolean>,
    tagIds: MutableState<List<String>>,
): suspend () -> Unit = {
    if (appState.value.timer == null) {
        model.repository.start(description.value, projectId.value.ifBlank { null }, billable.value, tagIds.value)
    } else {
        model.repository.stop()
    }
    model.repository.synchronize()
}

internal fun reportGenerateAction(
    model: TimerViewModel,
    type: MutableState<String>,
    from: MutableState<String>,
    to: MutableState<String>,
    group: MutableState<String>,
    projectId: MutableState<String>,
    billing: MutableState<String>,
    search: MutableState<String>,
): suspend () -> Unit = {
    model.repository.generateReport(type.value, from.value, to.value, group.value, projectId.value, billing.value, search.value)
}

internal fun reportMoreAction(model: TimerViewModel): suspend () -> Unit = { model.repository.loadMoreReport() }

// The tab has one button for the picked file: it previews the file, and once the previewed run
// offers apply, the same button applies it.
internal fun importPreviewAction(model: TimerViewModel): suspend () -> Unit = {
    if ("apply" in model.state.value.importActions) model.repository.applyImport() else model.repository.previewImport()
}

internal fun importHistoryAction(model: TimerViewModel): suspend () -> Unit = { model.repository.loadImportHistory() }

internal fun importItemAction(model: TimerViewModel, item: CatalogItem): suspend () -> Unit = { model.repository.openImport(item) }

internal fun importPauseAction(model: TimerViewModel): suspend () -> Unit = { model.repository.pauseImport() }

internal fun importResumeAction(model: TimerViewModel): suspend () -> Unit = { model.repository.resumeImport() }

internal fun importReconcileAction(model: TimerViewModel): suspend () -> Unit = { model.repository.reconcileImport() }

internal fun cancelImportAction(model: TimerViewModel): suspend () -> Unit = { model.repository.cancelImport() }

// Creates a draft period from the period dialog's dates (YYYY-MM-DD).
internal fun periodAction(model: TimerViewModel, from: MutableState<String>, to: MutableState<String>): suspend () -> Unit = {
    model.repository.createPeriod(from.value, to.value)
}

internal fun accountSyncAction(model: TimerViewModel): suspend () -> Unit = { model.repository.synchronize() }

// The repository archives an active item and restores an archived one (CatalogOps.archiveAction).
internal fun catalogDeleteAction(model: TimerViewModel, item: CatalogRow, resource: MutableState<String>): suspend () -> Unit = {
    model.repository.archiveCatalogItem(resource.value, item.id)
}
