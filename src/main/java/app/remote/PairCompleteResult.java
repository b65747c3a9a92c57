/*
 * Immutable value holding the outcome of completing a pairing: a success flag, six string fields
 * (token, pairing key, device id and name, error code, message) and a lockout counter in seconds.
 * The constructor's mask can reset chosen fields to empty or zero. Equality, hash code and text
 * form each cover every field in declaration order.
 */
package app.remote;

import app.ui.LayoutFactory;

public final class PairCompleteResult {
    public final boolean ok;
    public final String token;
    public final String pairKeyBase64;
    public final String deviceId;
    public final String deviceName;
    public final String errorCode;
    public final String message;
    public final long lockSecondsRemaining;

    // Each set bit of defaultsMask replaces the matching argument with "" or 0.
    public PairCompleteResult(boolean ok, String token, String pairKeyBase64, String deviceId, String deviceName, String errorCode, String message, long lockSecondsRemaining, int defaultsMask) {
        this.ok = ok;
        // Bit 1 of the mask is never tested, so ok always comes from its argument. Each higher bit
        // maps to one field in declaration order; for example, mask 0x22 empties token and
        // errorCode and keeps the rest.
        this.token = (defaultsMask & 2) != 0 ? "" : token;
        this.pairKeyBase64 = (defaultsMask & 4) != 0 ? "" : pairKeyBase64;
        this.deviceId = (defaultsMask & 8) != 0 ? "" : deviceId;
        this.deviceName = (defaultsMask & 0x10) != 0 ? "" : deviceName;
        this.errorCode = (defaultsMask & 0x20) != 0 ? "" : errorCode;
        this.message = (defaultsMask & 0x40) != 0 ? "" : message;
        this.lockSecondsRemaining = (defaultsMask & 0x80) != 0 ? 0L : lockSecondsRemaining;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PairCompleteResult)) {
            return false;
        }
        PairCompleteResult other = (PairCompleteResult) o;
        // String fields are compared with equals, so a null field on this object throws
        // NullPointerException, while a null field on the other object only yields false.
        return ok == other.ok && token.equals(other.token) && pairKeyBase64.equals(other.pairKeyBase64)
                && deviceId.equals(other.deviceId) && deviceName.equals(other.deviceName)
                && errorCode.equals(other.errorCode) && message.equals(other.message)
                && lockSecondsRemaining == other.lockSecondsRemaining;
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false. The flag's value
        // is multiplied by 31 before the first string is mixed in with the same multiplier.
        int result = (ok ? 1231 : 1237) * 31;
        result = LayoutFactory.mixHash(result, 31, token);
        result = LayoutFactory.mixHash(result, 31, pairKeyBase64);
        result = LayoutFactory.mixHash(result, 31, deviceId);
        result = LayoutFactory.mixHash(result, 31, deviceName);
        result = LayoutFactory.mixHash(result, 31, errorCode);
        result = LayoutFactory.mixHash(result, 31, message);
        long remaining = lockSecondsRemaining;
        // The long is reduced to an int by XOR of its high and low 32 bits, the same way
        // Long.hashCode does it; for example, 5 gives 5, and 2^32 gives 1.
        return result + (int) (remaining ^ remaining >>> 32);
    }

    @Override
    public final String toString() {
        // finishToString receives the builder, the final long field and the closing parenthesis
        // separately.
        return LayoutFactory.finishToString(new StringBuilder("PairCompleteResult(ok=").append(ok).append(", token=").append(token)
                .append(", pairKeyBase64=").append(pairKeyBase64).append(", deviceId=").append(deviceId)
                .append(", deviceName=").append(deviceName).append(", errorCode=").append(errorCode)
                .append(", message=").append(message).append(", lockSecondsRemaining="), lockSecondsRemaining, ")");
    }
}
