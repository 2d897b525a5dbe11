/*
 * Stand-in: the support library of this version has no android.support.v4.preference.PreferenceFragment.
 * It hands on to the served com.github.machinarius:preferencefragment, which does that work.
 */
package android.support.v4.preference;

public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
