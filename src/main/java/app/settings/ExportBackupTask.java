/*
 * A coroutine body that writes a backup JSON string to the document at a given Uri and reports
 * success as a boolean. The body builds the JSON from the activity, opens an output stream through
 * the content resolver, writes through a buffered writer and then closes it. Any throwable along
 * the way is caught in one outer block, and the final check turns that case into false.
 */
package app.settings;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import tv.mitalin.iptv.data.ChannelHelper;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class ExportBackupTask extends T0.i_2 implements a1.p_2 {
   public Object result;
   public final SettingsHubActivity activity;
   public final Uri uri;

   public ExportBackupTask(R0.d_2 continuation, Uri uri, SettingsHubActivity activity) {
      super(2, continuation);
      this.activity = activity;
      this.uri = uri;
   }

   @Override
   public final R0.d_2 create(Object result, R0.d_2 continuation) {
      SettingsHubActivity activity = this.activity;
      ExportBackupTask task = new ExportBackupTask(continuation, uri, activity);
      // The value given to create is kept in result, and the body reads it back as the coroutine
      // scope.
      task.result = result;
      return task;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((ExportBackupTask) this.create((j1.B_2) scope, (R0.d_2) continuation)).invokeSuspend(N0.n_2.a);
   }

   // Writes the backup JSON to the chosen document and reports whether that succeeded.
   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      j1.B_2 scope = (j1.B_2) this.result;
      Context context = activity;
      Object outcome;
      try {
         String json = ChannelHelper.buildBackupJson(context, 380000);
         OutputStream stream = context.getContentResolver().openOutputStream(this.uri);
         // openOutputStream can return null. Throwing here sends that case to the outer catch, so
         // the task returns false.
         if (stream == null) {
            throw new IllegalStateException("Required value was null.");
         }
         Charset charset = i1.a_2.a;
         OutputStreamWriter streamWriter = new OutputStreamWriter(stream, charset);
         // 8192 is the writer's buffer size in chars.
         BufferedWriter writer = new BufferedWriter(streamWriter, 8192);
         try {
            writer.write(json);
         } catch (Throwable failure) {
            android.support.v4.media.session.a_2.q(writer, failure);
            throw failure;
         }
         // The writer is closed only after a successful write. Closing flushes the buffer, so an
         // error while flushing also reaches the outer catch.
         writer.close();
         outcome = N0.n_2.a;
      } catch (Throwable failure) {
         outcome = B1.m_2.n(failure);
      }
      // Returns false when outcome is an N0.g_2 instance and true otherwise. After a successful
      // write, outcome holds the unit value.
      return !(outcome instanceof N0.g_2);
   }
}
