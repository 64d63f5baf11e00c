package app.usetimer

import androidx.compose.runtime.MutableState
import java.time.Instant
import kotlinx.coroutines.delay

// Refreshes the current time once per second.
internal suspend fun timerTicker(now: MutableState<Instant>) {
    // Never returns; it stops only when its coroutine is cancelled during delay.
    while (true) {
        now.value = Instant.now()
        delay(1_000)
    }
}
