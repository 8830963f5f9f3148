/*
 * Checks that a CancelHandle calls its listener only once however often it is canceled, and that a
 * listener set after the cancel runs at once.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import app.cancel.CancelHandle;

public class CancelHandleTest {

    @Test
    public void cancelNotifiesOnceAndLateListenersAtOnce() {
        CancelHandle handle = new CancelHandle();
        AtomicInteger calls = new AtomicInteger();
        handle.setListener(calls::incrementAndGet);
        handle.cancel();
        // The repeated cancel must not call the listener again, so the count below stays at one.
        handle.cancel();
        assertTrue(handle.isCanceled());
        assertEquals(1, calls.get());

        AtomicInteger late = new AtomicInteger();
        handle.setListener(late::incrementAndGet);
        assertEquals(1, late.get());
    }
}
