/*
 * Builds a list of maps that describe every decoder and each MIME type it supports, and returns
 * that list through a Flutter method channel. handle answers the queryDecoders call by running
 * queryDecoders, which walks the regular codec list, skips encoders and emits one map per decoder
 * and type pair. Each map has name, MIME, acceleration and vendor flags, profile/level pairs and a
 * secure flag. Video entries add size, alignment, bitrate and frame-rate checks, and audio entries
 * add a channel count. The two detect helpers use platform flags from Android Q onward and a
 * name-prefix rule on older releases.
 */
package org.daldavel.novastream;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Answers the "queryDecoders" method call with the device's decoders and their capabilities. */
public final class DeviceMediaCapabilities {

    /**
     * The only instance; the private constructor stops other code from creating more.
     */
    public static final DeviceMediaCapabilities INSTANCE = new DeviceMediaCapabilities();

    private DeviceMediaCapabilities() {}

    /**
     * The whole list is built on the calling thread before success is sent; any other method name
     * gets notImplemented.
     */
    public final void handle(MethodCall call, MethodChannel.Result result) {
        if ("queryDecoders".equals(call.method)) {
            result.success(queryDecoders());
        } else {
            result.notImplemented();
        }
    }

    private final boolean detectHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isHardwareAccelerated();
        }
        // Before Q, a lowercased name with a platform software prefix counts as not accelerated; a
        // name like OMX.google.foo becomes omx.google.foo and gives false, and every other name
        // gives true.
        String name = info.getName().toLowerCase(Locale.ROOT);
        return !(name.startsWith("c2.android.") || name.startsWith("omx.google."));
    }

    private final boolean detectSoftwareOnly(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return info.isSoftwareOnly();
        }
        String name = info.getName().toLowerCase(Locale.ROOT);
        // Before Q this is the exact negation of the hardware fallback, so on older devices the
        // two flags always disagree.
        return name.startsWith("c2.android.") || name.startsWith("omx.google.");
    }

    private final List<Map<String, Object>> queryDecoders() {
        List<Map<String, Object>> decoders = new ArrayList<>();
        // A decoder that supports video/avc and video/hevc produces two entries, one for each
        // type.
        for (MediaCodecInfo codecInfo : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!codecInfo.isEncoder()) {
                for (String type : codecInfo.getSupportedTypes()) {
                    // The lowercased type is the one reported and used to pick the video or audio
                    // branch, while the original string goes to getCapabilitiesForType.
                    String mime = type.toLowerCase(Locale.ROOT);
                    // Any Throwable in this block drops only this decoder-and-type entry, and the
                    // loop moves on to the next type.
                    try {
                        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(type);
                        if (capabilities == null) {
                            continue;
                        }
                        String name = codecInfo.getName();
                        MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilities.profileLevels;
                        Object profileLevelList;
                        // A null profile array is reported as an empty list rather than as null.
                        if (profileLevels != null) {
                            List<Object> levels = new ArrayList<>(profileLevels.length);
                            for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : profileLevels) {
                                Map<String, Object> level = new LinkedHashMap<>();
                                level.put("profile", codecProfileLevel.profile);
                                level.put("level", codecProfileLevel.level);
                                levels.add(level);
                            }
                            profileLevelList = levels;
                        } else {
                            profileLevelList = Collections.emptyList();
                        }
                        // LinkedHashMap keeps the seven base keys in insertion order.
                        Map<String, Object> decoder = new LinkedHashMap<>();
                        decoder.put("name", name);
                        decoder.put("mime", mime);
                        decoder.put("hardwareAccelerated", detectHardwareAccelerated(codecInfo));
                        decoder.put("softwareOnly", detectSoftwareOnly(codecInfo));
                        // vendor checks the original name against case-sensitive prefixes, unlike
                        // the lowercased checks in the detect helpers.
                        decoder.put("vendor", !name.startsWith("c2.android.")
                                && !name.startsWith("OMX.android.")
                                && !name.startsWith("OMX.google."));
                        decoder.put("profileLevels", profileLevelList);
                        // secureDecoder depends only on the .secure suffix of the name.
                        decoder.put("secureDecoder", name.endsWith(".secure"));
                        if (mime.startsWith("video/")) {
                            MediaCodecInfo.VideoCapabilities videoCapabilities = capabilities.getVideoCapabilities();
                            // Missing video capabilities drop the entry entirely, so a video type
                            // never appears without its size fields.
                            if (videoCapabilities == null) {
                                continue;
                            }
                            decoder.put("maxWidth", videoCapabilities.getSupportedWidths().getUpper());
                            decoder.put("maxHeight", videoCapabilities.getSupportedHeights().getUpper());
                            decoder.put("minWidth", videoCapabilities.getSupportedWidths().getLower());
                            decoder.put("minHeight", videoCapabilities.getSupportedHeights().getLower());
                            decoder.put("widthAlignment", videoCapabilities.getWidthAlignment());
                            decoder.put("heightAlignment", videoCapabilities.getHeightAlignment());
                            decoder.put("maxBitrate", videoCapabilities.getBitrateRange().getUpper());
                            // Each probe maps to its rate when supported and to null otherwise; a
                            // decoder limited to 30 fps at 1080p gives 1080p30=30.0 and
                            // 1080p60=null.
                            Map<String, Double> frameRates = new LinkedHashMap<>();
                            // A check that throws is reported as unsupported.
                            try {
                                frameRates.put("1080p30", videoCapabilities.areSizeAndRateSupported(1920, 1080, 30.0d) ? 30.0d : null);
                            } catch (Throwable ignored) {
                                frameRates.put("1080p30", null);
                            }
                            try {
                                frameRates.put("1080p60", videoCapabilities.areSizeAndRateSupported(1920, 1080, 60.0d) ? 60.0d : null);
                            } catch (Throwable ignored) {
                                frameRates.put("1080p60", null);
                            }
                            try {
                                frameRates.put("2160p24", videoCapabilities.areSizeAndRateSupported(3840, 2160, 24.0d) ? 24.0d : null);
                            } catch (Throwable ignored) {
                                frameRates.put("2160p24", null);
                            }
                            try {
                                frameRates.put("2160p30", videoCapabilities.areSizeAndRateSupported(3840, 2160, 30.0d) ? 30.0d : null);
                            } catch (Throwable ignored) {
                                frameRates.put("2160p30", null);
                            }
                            try {
                                frameRates.put("2160p60", videoCapabilities.areSizeAndRateSupported(3840, 2160, 60.0d) ? 60.0d : null);
                            } catch (Throwable ignored) {
                                frameRates.put("2160p60", null);
                            }
                            decoder.put("achievableFrameRates", frameRates);
                        } else if (mime.startsWith("audio/")) {
                            MediaCodecInfo.AudioCapabilities audioCapabilities = capabilities.getAudioCapabilities();
                            if (audioCapabilities == null) {
                                continue;
                            }
                            // Audio entries add only the input channel count.
                            decoder.put("maxInputChannels", audioCapabilities.getMaxInputChannelCount());
                        }
                        // Types that are neither video nor audio keep only the seven base keys.
                        decoders.add(decoder);
                    } catch (Throwable unused) {
                    }
                }
            }
        }
        return decoders;
    }
}
