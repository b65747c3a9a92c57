/*
 * Immutable entry for one navigable section: its target, label, subtitle, icon resource and the
 * class to open, with value equality over all five fields.
 */
package app.ui;

import app.ui.LayoutFactory;

public final class SectionOption {
    public final int iconRes;
    public final String label;
    public final NavigationTarget section;
    public final String subtitle;
    public final Class targetClass;

    public SectionOption(NavigationTarget navigationTarget, String str, String str2, int i, Class cls) {
        this.section = navigationTarget;
        this.label = str;
        this.subtitle = str2;
        this.iconRes = i;
        this.targetClass = cls;
    }

    @Override
    public final boolean equals(Object obj) {
        // label and targetClass are dereferenced here, so they must be non-null; section is
        // compared with == and may be null.
        if (this != obj) {
            if (obj instanceof SectionOption) {
                SectionOption other = (SectionOption) obj;
                if (this.section == other.section && this.label.equals(other.label) && this.subtitle.equals(other.subtitle) && this.iconRes == other.iconRes && this.targetClass.equals(other.targetClass)) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        NavigationTarget navigationTarget = this.section;
        // Hashes section (0 when null) times 31 through LayoutFactory.hashStep with label and then
        // subtitle. It then adds iconRes, multiplies by 31 and adds the hash of targetClass, which
        // must be non-null.
        return this.targetClass.hashCode() + ((LayoutFactory.hashStep(LayoutFactory.hashStep((navigationTarget == null ? 0 : navigationTarget.hashCode()) * 31, 31, this.label), 31, this.subtitle) + this.iconRes) * 31);
    }

    @Override
    public final String toString() {
        return "SectionOption(section=" + this.section + ", label=" + this.label + ", subtitle=" + this.subtitle + ", iconRes=" + this.iconRes + ", targetClass=" + this.targetClass + ")";
    }
}
