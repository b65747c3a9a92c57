package extras

/**
 * Entries are read once here, so later changes to initialExtras do not show up in this instance.
 */
class ExtrasCopy(initialExtras: ExtrasBase) : ExtrasBase() {
    init {
        // Copy every entry of initialExtras into this instance
        for ((k, v) in initialExtras.map) {
            map[k] = v
        }
    }
}
