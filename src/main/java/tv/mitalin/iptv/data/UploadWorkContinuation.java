/*
 * Resumes AccountSettingsUploadWorker.doWork, holding the resume value and a label whose sign bit
 * marks a resumption.
 */
package tv.mitalin.iptv.data;

import T0.ContinuationImpl;

public final class UploadWorkContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final AccountSettingsUploadWorker worker;

    public UploadWorkContinuation(AccountSettingsUploadWorker accountSettingsUploadWorker, ContinuationImpl continuation) {
        super(continuation);
        this.worker = accountSettingsUploadWorker;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.worker.doWork(this);
    }
}
