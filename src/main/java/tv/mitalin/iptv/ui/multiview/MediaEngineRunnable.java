/*
 * Packages one of five MultiviewMediaEngine callbacks as a Runnable. The engine and a kind code
 * are fixed at construction, and run passes the engine to the static helper that the kind selects.
 */
package tv.mitalin.iptv.ui.multiview;

public final class MediaEngineRunnable implements Runnable {
    public final int kind;
    public final MultiviewMediaEngine engine;

    public MediaEngineRunnable(MultiviewMediaEngine multiviewMediaEngine, int kind) {
        this.kind = kind;
        this.engine = multiviewMediaEngine;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MultiviewMediaEngine.prepareAndPlay$lambda$5(engine);
                return;
            case 1:
                MultiviewMediaEngine.clearAttempts$lambda$24(engine);
                return;
            case 2:
                MultiviewMediaEngine.runStalledTimeout$lambda$34(engine);
                return;
            case 3:
                MultiviewMediaEngine.seekAndRestart$lambda$21(engine);
                return;
            // Every kind other than 0 to 3, including negatives, runs the releaseOnFail helper.
            default:
                MultiviewMediaEngine.releaseOnFail$lambda$6(engine);
                return;
        }
    }
}
