package org.daldavel.novastream;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/** Answers the "queryDecoders" method call with the device's decoders and their capabilities. */
public final class DeviceMediaCapabilities {

    public static final DeviceMediaCapabilities INSTANCE = new DeviceMediaCapabilities();

    private DeviceMediaCapabilities() {}

    /**
     * Only "queryDecoders" is answered; any other method gets notImplemented.
     */
    public final void handle(MethodCall call, MethodChannel.Result result) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(result, "result");
        if (Intrinsics.areEqual(call.method, "queryDecoders")) {
            result.success(queryDecoders());
        } else {
            result.notImplemented();
        }
    }

    /**
     * From API 29 the platform flag is used. Below that, a name starting with "c2.android." or
     * "omx.google." in any letter case counts as software. Every other name counts as hardware, so
     * "OMX.google.h264.decoder" gives false.
     */
    private final boolean detectHardwareAccelerated(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isHardwareAccelerated();
        }
        String name = info.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return (lowerCase.startsWith("c2.android.") || lowerCase.startsWith("omx.google.")) ? false : true;
    }

    /**
     * Below API 29 this is always the negation of detectHardwareAccelerated.
     */
    private final boolean detectSoftwareOnly(MediaCodecInfo info) {
        if (Build.VERSION.SDK_INT >= 29) {
            return info.isSoftwareOnly();
        }
        String name = info.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        String lowerCase = name.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase.startsWith("c2.android.") || lowerCase.startsWith("omx.google.");
    }

    /**
     * Lists decoders only, with one map per codec and MIME type pair. An entry whose building
     * throws is dropped silently, and the remaining entries are still listed.
     */
    private final List<Map<String, Object>> queryDecoders() {
        MediaCodecList list = new MediaCodecList(0);
        List<Map<String, Object>> arrayList = new ArrayList<>();
        MediaCodecInfo[] codecInfos = list.getCodecInfos();
        Intrinsics.checkNotNullExpressionValue(codecInfos, "getCodecInfos(...)");
        for (MediaCodecInfo mediaCodecInfo : codecInfos) {
            if (!mediaCodecInfo.isEncoder()) {
                String[] supportedTypes = mediaCodecInfo.getSupportedTypes();
                Intrinsics.checkNotNullExpressionValue(supportedTypes, "getSupportedTypes(...)");
                for (String str : supportedTypes) {
                    Intrinsics.checkNotNull(str);
                    // Lowercasing uses Locale.ROOT so the reported MIME does not depend on the
                    // device locale. The original string is still used for the capability lookup.
                    String lowerCase = str.toLowerCase(Locale.ROOT);
                    Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                    try {
                        MediaCodecInfo.CodecCapabilities capabilitiesForType = mediaCodecInfo.getCapabilitiesForType(str);
                        if (capabilitiesForType == null) {
                            continue;
                        } else {
                            String name = mediaCodecInfo.getName();
                            MediaCodecInfo.CodecProfileLevel[] profileLevels = capabilitiesForType.profileLevels;
                            Object profileLevelList;
                            // A null profile list becomes an empty list, so "profileLevels" is
                            // always present.
                            if (profileLevels != null) {
                                List<Object> levels = new ArrayList<>(profileLevels.length);
                                for (MediaCodecInfo.CodecProfileLevel codecProfileLevel : profileLevels) {
                                    levels.add(MapsKt.mapOf(new Pair[]{
                                            new Pair("profile", codecProfileLevel.profile),
                                            new Pair("level", codecProfileLevel.level)}));
                                }
                                profileLevelList = levels;
                            } else {
                                profileLevelList = EmptyList.INSTANCE;
                            }
                            // Sized for the seven base keys. LinkedHashMap keeps them in insertion
                            // order.
                            LinkedHashMap linkedHashMap = new LinkedHashMap(MapsKt.mapCapacity(7));
                            // The vendor check is case-sensitive and also excludes "OMX.android.",
                            // so it can disagree with hardwareAccelerated. "secureDecoder" is true
                            // only for names ending in ".secure".
                            MapsKt.putAll(linkedHashMap, new Pair[]{
                                    new Pair("name", name),
                                    new Pair("mime", lowerCase),
                                    new Pair("hardwareAccelerated", detectHardwareAccelerated(mediaCodecInfo)),
                                    new Pair("softwareOnly", detectSoftwareOnly(mediaCodecInfo)),
                                    new Pair("vendor", !mediaCodecInfo.getName().startsWith("c2.android.")
                                            && !mediaCodecInfo.getName().startsWith("OMX.android.")
                                            && !mediaCodecInfo.getName().startsWith("OMX.google.")),
                                    new Pair("profileLevels", profileLevelList),
                                    new Pair("secureDecoder", mediaCodecInfo.getName().endsWith(".secure"))});
                            if (lowerCase.startsWith("video/")) {
                                MediaCodecInfo.VideoCapabilities videoCapabilities = capabilitiesForType.getVideoCapabilities();
                                // Without video capabilities the whole entry is dropped, not
                                // reported partly.
                                if (videoCapabilities == null) {
                                    continue;
                                }
                                // Width and height ranges are reported separately. The largest
                                // width and the largest height may not be supported together.
                                linkedHashMap.put("maxWidth", videoCapabilities.getSupportedWidths().getUpper());
                                linkedHashMap.put("maxHeight", videoCapabilities.getSupportedHeights().getUpper());
                                linkedHashMap.put("minWidth", videoCapabilities.getSupportedWidths().getLower());
                                linkedHashMap.put("minHeight", videoCapabilities.getSupportedHeights().getLower());
                                linkedHashMap.put("widthAlignment", videoCapabilities.getWidthAlignment());
                                linkedHashMap.put("heightAlignment", videoCapabilities.getHeightAlignment());
                                linkedHashMap.put("maxBitrate", videoCapabilities.getBitrateRange().getUpper());
                                // Maps each named size and rate to that rate when supported, or
                                // null otherwise. For example "2160p60" becomes 60.0 only if
                                // 3840x2160 at 60 fps passes.
                                LinkedHashMap linkedHashMap2 = new LinkedHashMap();
                                Double valueOf2 = Double.valueOf(30.0d);
                                Double valueOf3 = Double.valueOf(60.0d);
                                // A check that throws is reported as unsupported.
                                try {
                                    Object obj = videoCapabilities.areSizeAndRateSupported(1920, 1080, 30.0d) ? valueOf2 : null;
                                    linkedHashMap2.put("1080p30", obj);
                                } catch (Throwable ignored) {
                                    linkedHashMap2.put("1080p30", null);
                                }
                                try {
                                    Object obj2 = videoCapabilities.areSizeAndRateSupported(1920, 1080, 60.0d) ? valueOf3 : null;
                                    linkedHashMap2.put("1080p60", obj2);
                                } catch (Throwable ignored) {
                                    linkedHashMap2.put("1080p60", null);
                                }
                                try {
                                    Object valueOf4 = videoCapabilities.areSizeAndRateSupported(3840, 2160, 24.0d) ? Double.valueOf(24.0d) : null;
                                    linkedHashMap2.put("2160p24", valueOf4);
                                } catch (Throwable ignored) {
                                    linkedHashMap2.put("2160p24", null);
                                }
                                try {
                                    Object obj3 = videoCapabilities.areSizeAndRateSupported(3840, 2160, 30.0d) ? valueOf2 : null;
                                    linkedHashMap2.put("2160p30", obj3);
                                } catch (Throwable ignored) {
                                    linkedHashMap2.put("2160p30", null);
                                }
                                try {
                                    Object obj4 = videoCapabilities.areSizeAndRateSupported(3840, 2160, 60.0d) ? valueOf3 : null;
                                    linkedHashMap2.put("2160p60", obj4);
                                } catch (Throwable ignored) {
                                    linkedHashMap2.put("2160p60", null);
                                }
                                linkedHashMap.put("achievableFrameRates", linkedHashMap2);
                            } else if (lowerCase.startsWith("audio/")) {
                                MediaCodecInfo.AudioCapabilities audioCapabilities = capabilitiesForType.getAudioCapabilities();
                                // Without audio capabilities the entry is dropped. MIME types that
                                // are neither video nor audio keep only the seven base keys.
                                if (audioCapabilities == null) {
                                    continue;
                                }
                                linkedHashMap.put("maxInputChannels", audioCapabilities.getMaxInputChannelCount());
                            }
                            arrayList.add(linkedHashMap);
                        }
                    } catch (Throwable unused) {
                    }
                }
            }
        }
        return arrayList;
    }
}
