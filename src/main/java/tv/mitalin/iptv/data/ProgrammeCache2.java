package tv.mitalin.iptv.data;

import app.remote.TypedLinkedMap;
import tv.mitalin.iptv.data.db.EpgProgrammeEntity;

public final class ProgrammeCache2 {
    public static final ProgrammeCache2 instance = new ProgrammeCache2();
    public static final TypedLinkedMap entries = new TypedLinkedMap(128, 0.75F, true, 11);

    /**
     * Reads the shared static map while holding the singleton's lock. programId is boxed to a Long
     * key.
     */
    public final synchronized EpgProgrammeEntity findProgramme(long programId) {
        return (EpgProgrammeEntity) entries.get(programId);
    }
}
