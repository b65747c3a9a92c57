/*
 * Unchecked exception that wraps a throwable together with an int callbackName and returns the
 * wrapped throwable from getCause.
 */
package sqlite;

public final class CallbackException extends RuntimeException {
   public final int callbackName;
   public final Throwable cause;

   @Override
   public final Throwable getCause() {
      return this.cause;
   }

   public CallbackException(Throwable cause, int callbackName) {
      super(cause);
      androidx.media3.common.h_2.u(callbackName, "callbackName");
      this.callbackName = callbackName;
      this.cause = cause;
   }
}
