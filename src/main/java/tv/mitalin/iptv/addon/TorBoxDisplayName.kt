/*
 * Returns a TorBox file's name, or its shortName when the name is blank.
 */
package tv.mitalin.iptv.addon

internal object TorBoxDisplayName : (DirectDebridResolver.TbFile) -> String {
    override fun invoke(file: DirectDebridResolver.TbFile): String = file.name.ifBlank { file.shortName }
}
