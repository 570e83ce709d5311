/*
 * Declares two no-argument callbacks, one for an added entry and one for a renamed entry.
 */
package com.eltaza.crowdsourcing.soundRecord;

public interface OnDatabaseChangedListener {
    public void onNewDatabaseEntryAdded();
    public void onDatabaseEntryRenamed();
}
