package no.qualaza.android.HentMeg.WebAppInterface;

import android.os.Bundle;

/**
 * This interface is used to persist key variables of complex native objects when
 * switching app.
 */
public interface PersistState {
    /**
     * Called with the activity's state bundle. Each implementation uses its own distinct keys in
     * the shared bundle.
     */
    public void saveState(Bundle outState);
    public void restoreState(Bundle inState);
}
