package tv.mitalin.iptv.data;

import app.remote.TypedLinkedMap;
import tv.mitalin.iptv.data.db.EpgProgrammeEntity;

/** Programmes opened for their details, by programme id; shared by every screen. */
public final class ProgrammeDetailCache {
    public static final Object lock = new Object();
    public static final TypedLinkedMap programmes = new TypedLinkedMap(128, 0.75F, true, 11);

    /**
     * Reads the shared map while holding the lock. programId is boxed to a Long key.
     */
    public static EpgProgrammeEntity findProgramme(long programId) {
        synchronized (lock) {
            return (EpgProgrammeEntity) programmes.get(programId);
        }
    }
}
