/*
 * Orders objects for sorted lists in one of three ways, set by mode. Modes 0 and 1 compare string
 * keys by their mapped labels, ignoring case. Any other mode sorts TV inputs with HDMI inputs
 * first and labels ordering each group.
 */
package app.launcher;

import android.media.tv.TvInputInfo;

import aura.tv.launcher.AuraActivity;
import aura.tv.launcher.AuraInputsActivity;

import java.util.Comparator;
import java.util.Map;

public final class LabelComparator implements Comparator
{
    /**
     * 0 or 1 selects label-map ordering. Any other value sorts TvInputInfo objects and needs
     * target to be an AuraInputsActivity, which is used to load the labels.
     */
    public final int mode;
    public final Object target;

    public LabelComparator(final Object target, final int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final int compare(final Object o, final Object o2) {
        switch (this.mode) {
            default: {
                final TvInputInfo tvInputInfo = (TvInputInfo)o;
                final TvInputInfo tvInputInfo2 = (TvInputInfo)o2;
                final int none = AuraInputsActivity.NONE;
                final AuraInputsActivity auraInputsActivity = (AuraInputsActivity)this.target;
                // входы типа 1007 идут первыми, остальные по названию
                final boolean firstHdmi = tvInputInfo.getType() == TvInputInfo.TYPE_HDMI;
                final boolean secondHdmi = tvInputInfo2.getType() == TvInputInfo.TYPE_HDMI;
                // Within one group (both HDMI or neither) the labels decide, case-insensitively.
                // String.valueOf turns a null label into "null" rather than throwing.
                if (firstHdmi == secondHdmi) {
                    return String.valueOf(tvInputInfo.loadLabel(auraInputsActivity)).compareToIgnoreCase(String.valueOf(tvInputInfo2.loadLabel(auraInputsActivity)));
                }
                // Example: an HDMI input compared with a tuner input returns -1, so the HDMI input
                // sorts first.
                return firstHdmi ? -1 : 1;
            }
            case 0: {
                final String s = (String)o;
                final String s2 = (String)o2;
                final String[] sectionNamesRu = AuraActivity.sectionNamesRu;
                final Map map = (Map)this.target;
                // Every key compared must map to a non-null label, otherwise compareToIgnoreCase
                // throws NullPointerException. Mode 1 behaves exactly the same.
                return ((String)map.get(s)).compareToIgnoreCase((String)map.get(s2));
            }
            case 1: {
                final String s3 = (String)o;
                final String s4 = (String)o2;
                final String[] sectionNamesRu2 = AuraActivity.sectionNamesRu;
                final Map map2 = (Map)this.target;
                return ((String)map2.get(s3)).compareToIgnoreCase((String)map2.get(s4));
            }
        }
    }
}
