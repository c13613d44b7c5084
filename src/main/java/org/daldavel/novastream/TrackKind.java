package org.daldavel.novastream;

import V.k_2;

import kotlin.enums.EnumEntries;

public enum TrackKind {
    VIDEO,
    AUDIO,
    OTHER;

    /**
     * Built once from values(). getEntries returns this same object on every call.
     */
    private static final EnumEntries ENTRIES = k_2.l(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
