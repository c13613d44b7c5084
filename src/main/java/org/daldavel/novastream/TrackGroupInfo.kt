package org.daldavel.novastream

/** Tipo de un grupo de pistas y si alguna de sus pistas está soportada. */
data class TrackGroupInfo(val kind: TrackKind, val anySupported: Boolean)
