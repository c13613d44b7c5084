/*
 * Builds an integer set of four PlaybackException codes with Kotlin's setOf, so a player error
 * code can be tested for membership.
 */
package org.daldavel.novastream;

import androidx.media3.common.PlaybackException;

import java.util.Set;

/** Player error codes treated as decoder errors. */
public final class NativeExoPlayerViewKt {
   static final Set<Integer> DECODER_ERROR_CODES = kotlin.collections.SetsKt.setOf(new Integer[]{
         PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
         PlaybackException.ERROR_CODE_DECODING_FAILED,
         PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
         PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED});
}
