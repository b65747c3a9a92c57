/*
 * Debounces orientation readings. Each applyOrientation call passes one DeviceOrientation reading
 * and a time j, and returns true once the mode's target reading has repeated across calls spanning
 * at least 300 with no other reading between them. After a true result, fired blocks further hits
 * until a reset reading arrives. All fields persist between calls, so one instance must be fed a
 * single stream of readings in time order.
 */
package app.ui;

import kotlin.NoWhenBranchMatchedException;

public final class OrientationGate {
    /**
     * Latches after a true result so the same hold does not fire again. Only a mode 0 ordinal 0
     * reading or a mode 1 ordinal 1 reading clears it.
     */
    public boolean fired;
    /**
     * Mode 0 only arms while this is false; a mode 0 ordinal 0 reading sets it false.
     */
    public boolean landscapeHeld;
    public DeviceOrientation pendingOrientation;
    /**
     * Holds the j of the first reading in the current run, or 0 when nothing is pending.
     */
    public long pendingSince;
    /**
     * Mode 1 only arms while this is true; a mode 1 ordinal 1 reading sets it, and this class
     * never clears it.
     */
    public boolean portraitHeld;

    /** Returns true once an orientation has been held for at least 300 ms. */
    public final boolean applyOrientation(DeviceOrientation channelCatalog, long j, AutoRotateMode focusRunnable) {
        int i = 0;
        // The AutoRotateMode ordinal picks the mode: 0 arms the LANDSCAPE check, 1 arms the
        // PORTRAIT check. pendingOrientation and pendingSince are shared by both modes.
        switch (focusRunnable.ordinal()) {
            case 0:
                switch (channelCatalog.ordinal()) {
                    case 0:
                        this.landscapeHeld = false;
                        this.fired = false;
                        this.pendingOrientation = null;
                        this.pendingSince = 0L;
                        return false;
                    case 1:
                        if (!this.landscapeHeld && !this.fired) {
                            if (this.pendingOrientation != DeviceOrientation.LANDSCAPE) {
                                this.pendingOrientation = DeviceOrientation.LANDSCAPE;
                                this.pendingSince = j;
                                return false;
                            }
                            // Example: ordinal 1 readings at j = 1000, 1200 and 1300 return false,
                            // false and true, and a reading at 1500 returns false because fired is
                            // set. A reading under 300 after pendingSince falls through to false
                            // and keeps the run.
                            if (j - this.pendingSince >= 300L) {
                                this.fired = true;
                                this.pendingOrientation = null;
                                this.pendingSince = 0L;
                                return true;
                            }
                        }
                        return false;
                    // An ordinal 2 reading breaks the run but keeps fired, so no new run can fire
                    // until a reset reading.
                    case 2:
                        this.pendingOrientation = null;
                        this.pendingSince = 0L;
                        return false;
                    default:
                        // An unknown ordinal throws NoWhenBranchMatchedException.
                        throw new NoWhenBranchMatchedException();
                }
            case 1:
                switch (channelCatalog.ordinal()) {
                    case 0:
                        // Mirrors mode 0 with PORTRAIT as the target, except that it requires
                        // portraitHeld to be true.
                        if (this.portraitHeld && !this.fired) {
                            if (this.pendingOrientation != DeviceOrientation.PORTRAIT) {
                                this.pendingOrientation = DeviceOrientation.PORTRAIT;
                                this.pendingSince = j;
                                return false;
                            }
                            if (j - this.pendingSince >= 300L) {
                                this.fired = true;
                                this.pendingOrientation = null;
                                this.pendingSince = 0L;
                                return true;
                            }
                        }
                        return false;
                    case 1:
                        this.portraitHeld = true;
                        this.fired = false;
                        this.pendingOrientation = null;
                        this.pendingSince = 0L;
                        return false;
                    case 2:
                        this.pendingOrientation = null;
                        this.pendingSince = 0L;
                        return false;
                    default:
                        throw new NoWhenBranchMatchedException();
                }
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
