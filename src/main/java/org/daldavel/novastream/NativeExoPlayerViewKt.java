package org.daldavel.novastream;

import java.util.Set;

/** Player error codes treated as decoder errors. */
public final class NativeExoPlayerViewKt {
   /**
    * Codes outside this set are not treated as decoder errors.
    */
   static final Set<Integer> DECODER_ERROR_CODES = kotlin.collections.SetsKt.setOf(new Integer[]{4001, 4003, 4004, 4005});
}
