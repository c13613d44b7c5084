/*
 * Three track categories, with an EnumEntries view of values() built once and returned by
 * getEntries.
 */
package org.daldavel.novastream;

import kotlin.enums.EnumEntries;

public enum TrackKind {
    VIDEO,
    AUDIO,
    OTHER;

    private static final EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
