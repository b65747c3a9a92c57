/*
 * A coroutine body that opens a backup file and passes the stream to BackupManager's companion to
 * read the backup JSON. create stores the value it receives in result for the body to read, and
 * invoke builds an instance and returns what its body returns.
 */
package app.settings;

import java.io.File;
import java.io.FileInputStream;

import tv.mitalin.iptv.data.BackupManager.Companion;
import tv.mitalin.iptv.data.BackupManagerHolder;

public final class ReadBackupTask extends T0.i_2 implements a1.p_2 {
   public Object result;
   public final File file;

   public ReadBackupTask(File file, R0.d_2 continuation) {
      super(2, continuation);
      this.file = file;
   }

   @Override
   public final R0.d_2 create(Object result, R0.d_2 continuation) {
      ReadBackupTask task = new ReadBackupTask(file, continuation);
      task.result = result;
      return task;
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((ReadBackupTask) this.create((j1.B_2) scope, (R0.d_2) continuation)).invokeSuspend(N0.n_2.a);
   }

   // Parses the backup file, or returns null when reading it fails.
   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      j1.B_2 scope = (j1.B_2) this.result;
      File file = this.file;
      Object outcome;
      try {
         // A missing or unreadable file throws here and is caught by the outer catch, so it ends
         // the same way as a failed parse.
         FileInputStream stream = new FileInputStream(file);
         Companion backupManager = BackupManagerHolder.companion;
         try {
            outcome = backupManager.readBackupJson$app_release(stream);
         } catch (Throwable failure) {
            android.support.v4.media.session.a_2.q(stream, failure);
            throw failure;
         }
         // The stream is closed here only after a successful read.
         stream.close();
      } catch (Throwable failure) {
         outcome = B1.m_2.n(failure);
      }

      // Any N0.g_2 outcome becomes null. Any other outcome is returned as the value read from the
      // backup.
      return outcome instanceof N0.g_2 ? null : outcome;
   }
}
