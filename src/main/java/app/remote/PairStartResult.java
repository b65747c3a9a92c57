/*
 * Immutable value holding the outcome of starting a pairing: a success flag, a challenge id with
 * its lifetime in seconds, an error code, a message and a lockout counter. A constructor mask
 * resets chosen fields to empty or zero. Equality, hashing and text form cover all six fields in
 * declaration order.
 */
package app.remote;

import app.ui.LayoutFactory;

public final class PairStartResult {
    public final boolean ok;
    public final String challengeId;
    public final long expiresInSec;
    public final String errorCode;
    public final String message;
    public final long lockSecondsRemaining;

    // Each set bit of defaultsMask replaces the matching argument with "" or 0.
    public PairStartResult(boolean ok, String challengeId, long expiresInSec, String errorCode, String message, long lockSecondsRemaining, int defaultsMask) {
        this.ok = ok;
        // Bit 1 of the mask is never tested, so ok always comes from its argument; for example,
        // mask 0x24 zeroes expiresInSec and lockSecondsRemaining and keeps the rest.
        this.challengeId = (defaultsMask & 2) != 0 ? "" : challengeId;
        this.expiresInSec = (defaultsMask & 4) != 0 ? 0L : expiresInSec;
        this.errorCode = (defaultsMask & 8) != 0 ? "" : errorCode;
        this.message = (defaultsMask & 0x10) != 0 ? "" : message;
        this.lockSecondsRemaining = (defaultsMask & 0x20) != 0 ? 0L : lockSecondsRemaining;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairStartResult)) {
            return false;
        }
        PairStartResult other = (PairStartResult) o;
        // Strings use equals and longs use ==, so a null string field on this object throws
        // NullPointerException.
        return ok == other.ok && challengeId.equals(other.challengeId) && expiresInSec == other.expiresInSec
                && errorCode.equals(other.errorCode) && message.equals(other.message)
                && lockSecondsRemaining == other.lockSecondsRemaining;
    }

    @Override
    public final int hashCode() {
        // The flag seeds the hash as 1231 or 1237 times 31, following Boolean.hashCode, before
        // challengeId is mixed in.
        int result = LayoutFactory.mixHash((ok ? 1231 : 1237) * 31, 31, challengeId);
        long expires = expiresInSec;
        // expiresInSec is folded to an int by XOR of its halves and added between challengeId and
        // errorCode, then multiplied by 31 before the next string, so the hash follows declaration
        // order.
        result = LayoutFactory.mixHash(LayoutFactory.mixHash((result + (int) (expires ^ expires >>> 32)) * 31, 31, errorCode), 31, message);
        long remaining = lockSecondsRemaining;
        return result + (int) (remaining ^ remaining >>> 32);
    }

    @Override
    public final String toString() {
        return LayoutFactory.finishToString(new StringBuilder("PairStartResult(ok=").append(ok).append(", challengeId=").append(challengeId)
                .append(", expiresInSec=").append(expiresInSec).append(", errorCode=").append(errorCode)
                .append(", message=").append(message).append(", lockSecondsRemaining="), lockSecondsRemaining, ")");
    }
}
