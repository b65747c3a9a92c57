/*
 * A checked exception with a fixed retry message and no cause or extra fields.
 */
package tv.mitalin.iptv.data.sports;

public final class SportsGuideChangedException extends Exception {
    public SportsGuideChangedException() {
        super("The guide changed while matching broadcasts. Please retry.");
    }
}
