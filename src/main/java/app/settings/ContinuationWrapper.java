/*
 * Holds the result and resume label for a suspended call to PlaylistSetupDialog.loadPlaylist. When
 * resumed, it re-enters that method with itself as the continuation.
 */
package app.settings;

// Continuation state for PlaylistSetupDialog.loadPlaylist.
public final class ContinuationWrapper extends T0.c_2 {
   public Object result;
   public int label;
   public final PlaylistSetupDialog sender;

   public ContinuationWrapper(PlaylistSetupDialog sender, T0.c_2 continuation) {
      super(continuation);
      this.sender = sender;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Setting the sign bit of label marks this call as a resume, following the Kotlin
      // state-machine convention. The other two arguments are passed as null.
      label |= Integer.MIN_VALUE;
      return PlaylistSetupDialog.loadPlaylist(sender, null, null, this);
   }
}
