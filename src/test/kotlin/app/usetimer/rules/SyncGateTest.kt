/*
 * SyncGate allows one sync run at a time, spaces runs after a success and backs off after
 * failures.
 */
package app.usetimer

import org.junit.Assert.*
import org.junit.Test

class SyncGateTest {
    @Test fun oneRunAtATimeAndMinimumGap() {
        val gate = SyncGate()
        assertTrue(gate.tryBegin(0))
        assertFalse(gate.tryBegin(600_000))
        gate.finish(false)
        val fresh = SyncGate()
        assertTrue(fresh.tryBegin(1_000)); fresh.finish(true)
        // After a success started at 1000, the next run needs 20 seconds: refused at 20999,
        // allowed at 21000.
        assertFalse(fresh.tryBegin(20_999))
        assertTrue(fresh.tryBegin(21_000))
    }

    @Test fun backoffDoublesCapsAndResets() {
        val gate = SyncGate()
        assertEquals(180_000L, gate.nextDelayMs())
        val delays = (1..4).map { gate.tryBegin(it * 60_000L); gate.finish(false); gate.nextDelayMs() }
        // The 180 s delay doubles with each failure, stops at 900 s and returns to 180 s after a
        // success.
        assertEquals(listOf(360_000L, 720_000L, 900_000L, 900_000L), delays)
        repeat(60) { gate.finish(false) }
        assertEquals(900_000L, gate.nextDelayMs())
        gate.finish(true)
        assertEquals(180_000L, gate.nextDelayMs())
    }
}
