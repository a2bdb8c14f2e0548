/*
 * Checks that the FaultSchedule builder turns each rule call into a selector-plus-fault entry, in
 * call order. Reset rules set the termination instead of adding a fault, and a schedule counts as
 * clean only with no faults and no termination. It also checks that bad corrupt and reorder
 * arguments fail when the schedule is built.
 */
package com.elbevel.socket.testkit.fault

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import org.junit.Test

class FaultScheduleTest {
    @Test
    fun builderYieldsRulesInCallOrder() {
        // Eight fault calls give eight entries in the same order. The two resetAfter calls add no
        // entry, and the later one, 5, wins.
        val schedule = FaultSchedule(seed = 7) {
            delay(50.milliseconds, jitter = 5.milliseconds)
            drop(nth = 2)
            dropEvery(3, offset = 1)
            drop(probability = 0.25)
            // duplicate without a delay yields Duplicate with 1 ms.
            duplicate(nth = 3)
            corrupt(nth = 4, offset = 1, flipMask = 0x0F)
            reorder(window = 3)
            // blackholeFrom becomes a Drop selected from unit 10 onward.
            blackholeFrom(nth = 10)
            resetAfter(units = 9)
            resetAfter(units = 5)
        }
        assertEquals(
            listOf(
                ScheduledFault(UnitSelector.All, Fault.Delay(50.milliseconds, 5.milliseconds)),
                ScheduledFault(UnitSelector.Index(2), Fault.Drop),
                ScheduledFault(UnitSelector.Every(3, 1), Fault.Drop),
                ScheduledFault(UnitSelector.Probabilistic(0.25), Fault.Drop),
                ScheduledFault(UnitSelector.Index(3), Fault.Duplicate(1.milliseconds)),
                ScheduledFault(UnitSelector.Index(4), Fault.Corrupt(1, 0x0F)),
                ScheduledFault(UnitSelector.All, Fault.Reorder(3)),
                ScheduledFault(UnitSelector.From(10), Fault.Drop),
            ),
            schedule.faults,
        )
        assertEquals(Termination.ResetAfterUnits(5), schedule.termination)
        assertEquals(7L, schedule.seed)
        assertFalse(schedule.isClean)
    }

    @Test
    fun emptyPlanIsCleanAndBadRulesThrow() {
        // An empty schedule equals CLEAN, but a different seed makes it unequal.
        assertEquals(FaultSchedule.CLEAN, FaultSchedule {})
        assertTrue(FaultSchedule {}.isClean)
        assertNotEquals(FaultSchedule.CLEAN, FaultSchedule(seed = 1) {})
        // A termination alone is enough to make a schedule not clean.
        assertFalse(FaultSchedule { resetAfter(units = 1) }.isClean)
        // A flip mask wider than one byte, a negative offset or a negative reorder window is
        // rejected with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { FaultSchedule { corrupt(nth = 1, flipMask = 0x100) } }
        assertFailsWith<IllegalArgumentException> { FaultSchedule { corrupt(nth = 1, offset = -1) } }
        assertFailsWith<IllegalArgumentException> { FaultSchedule { reorder(window = -1) } }
    }
}
