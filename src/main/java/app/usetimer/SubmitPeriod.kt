/*
 * Reads both confirmation flags only when called and passes them, lock first, to the repository's
 * submitPeriod.
 */
package app.usetimer

import androidx.compose.runtime.MutableState

internal suspend fun submitPeriod(
    model: TimerViewModel,
    confirmLock: MutableState<Boolean>,
    confirmSplits: MutableState<Boolean>,
) {
    model.repository.submitPeriod(
        confirmLock.value,
        confirmSplits.value,
    )
}
