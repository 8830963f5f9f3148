/*
 * Records a one-time cancellation, then runs the registered callback and, on API 16 and up,
 * cancels the stored android.os.CancellationSignal. cancel() makes these calls outside the lock,
 * setListener waits until they finish, and a listener set after cancellation is called at once.
 */
package app.cancel;

/**
 * Thread-safe cancellation flag that notifies a listener and a platform cancellation signal.
 */
final public class CancelHandle {
    private boolean canceled;
    private CancelCallback listener;
    private Object signal;
    private boolean inCallback;

    public CancelHandle() {
    }

    public boolean isCanceled() {
        synchronized (this) {
            return canceled;
        }
    }

    public void cancel() {
        final CancelCallback c;
        final Object s;
        synchronized (this) {
            // Only the first call goes on; later calls return without notifying anyone again.
            if (canceled) return;
            canceled = true;
            // Stays true while the listener and signal run, so setListener blocks in
            // waitForCallback until they finish.
            inCallback = true;
            c = listener;
            s = signal;
        }
        try {
            if (c != null) {
                c.onCancel();
            }
            if (s != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                ((android.os.CancellationSignal) s).cancel();
            }
        } finally {
            // Runs even if the callback throws, so a setListener waiting in waitForCallback is
            // always woken.
            synchronized (this) {
                inCallback = false;
                notifyAll();
            }
        }
    }

    public void setListener(CancelCallback cb) {
        synchronized (this) {
            waitForCallback();
            if (listener == cb) {
                return;
            }
            listener = cb;
            // A non-null listener set after cancellation is called once, outside the lock.
            if (!canceled || cb == null) {
                return;
            }
        }
        cb.onCancel();
    }

    /**
     * Blocks until a running cancel() has finished notifying; the caller holds the lock.
     */
    private void waitForCallback() {
        while (inCallback) {
            try {
                // Interrupts are swallowed and the wait resumes, so the loop ends only when
                // inCallback is false.
                wait();
            } catch (InterruptedException ignored) {
            }
        }
    }

    public interface CancelCallback {
        void onCancel();
    }
}
