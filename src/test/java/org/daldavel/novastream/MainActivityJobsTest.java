/*
 * Drives MainActivity's platform channels end to end. Each test launches the activity through
 * DartSide with a chosen intent and sends method calls as the Dart side would. It then checks the
 * replies, the events and pushes that arrive, and the Android state left behind: started intents,
 * content rows, wake locks, music volume and engine arguments. The current DartSide sits in one
 * field so the @After hook closes it after every test, even one that fails midway. A reply is a
 * plain value, a FlutterException for an error reply, or DartSide.NOT_IMPLEMENTED when the channel
 * lacks the method, and several tests probe that last case with an unknown method name.
 */
package org.daldavel.novastream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.provider.Settings;
import android.view.KeyEvent;

import androidx.profileinstaller.ProfileInstallerInitializer;

import app.startup.AppInitializer;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.media.RemoteMediaClientStandIn;

import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** One test a job of MainActivity's channels, through the activity as Android launches it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Prefix of the app's channel names; for example NS + "pip" names the pip channel.
     */
    private static final String NS = "org.daldavel.novastream/";
    /**
     * DartSide of the latest launch. Tests that close it themselves leave it set, so close() runs
     * on it once more afterward.
     */
    private DartSide side;

    @After
    public void close() {
        // A test that fails before its first launch leaves side null.
        if (side != null) side.close();
    }

    private DartSide launch(Intent intent) {
        // Stores the new DartSide before returning it, so the @After hook closes whatever the test
        // opened last.
        return side = new DartSide(intent);
    }

    private DartSide launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * singletonMap is immutable, so tests needing a second key copy it into a HashMap (as the cast
     * test does for its load arguments).
     */
    private static Map<String, Object> arg(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private static String code(Object reply) {
        // A success reply makes this cast throw ClassCastException, which fails the test instead
        // of comparing a code.
        return ((FlutterException) reply).code;
    }

    private Intent nextStarted() {
        // getNextStartedActivity removes the intent it returns, so two calls in a row yield two
        // successive starts.
        return shadowOf(side.activity()).getNextStartedActivity();
    }

    @Test
    public void engineDiagReportsTheLiveCountsAndGrantsTheClaimOnce() {
        // The custom action and NEW_TASK flag give engine_diag known values to report back.
        launch(new Intent("test.ACTION").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Map<?, ?> info = (Map<?, ?>) side.call(NS + "engine_diag", "info", arg("claim", true));
        assertEquals(1, info.get("engines"));
        assertEquals(1, info.get("activities"));
        assertEquals("test.ACTION", info.get("action"));
        // FLAG_ACTIVITY_NEW_TASK is 0x10000000, so the flags come back as that hex string.
        assertEquals("0x10000000", info.get("flags"));
        // With only this one engine alive, the test expects the requested claim to be refused.
        assertEquals(false, info.get("claim"));
        DartSide second = new DartSide(new Intent(Intent.ACTION_MAIN));
        try {
            // Without a claim argument the answer is false even though two engines now exist.
            assertEquals(false, ((Map<?, ?>) second.call(NS + "engine_diag", "info", null)).get("claim"));
            Map<?, ?> claimed = (Map<?, ?>) second.call(NS + "engine_diag", "info", arg("claim", true));
            assertEquals(2, claimed.get("engines"));
            assertEquals(true, claimed.get("claim"));
            // Once the second engine holds the claim, a new request from the first is refused, so
            // the claim is granted once.
            assertEquals(false, ((Map<?, ?>) side.call(NS + "engine_diag", "info", arg("claim", true))).get("claim"));
        } finally {
            // Closed in finally so a failed assertion does not leave a second activity alive while
            // the hook closes only side.
            second.close();
        }
        assertSame(DartSide.NOT_IMPLEMENTED, side.call(NS + "engine_diag", "dump", null));
    }

    @Test
    public void pipEntersOnRequestAndOnLeaveOnlyWhenEnabled() {
        launch();
        assertEquals(true, side.call(NS + "pip", "isPipSupported", null));
        // "yes" is a String, not a Boolean. The call still answers true, yet leaving the app does
        // not enter picture-in-picture.
        assertEquals(true, side.call(NS + "pip", "setAutoPipOnLeave", arg("enabled", "yes")));
        side.controller.userLeaving();
        assertFalse(side.activity().isInPictureInPictureMode());
        side.call(NS + "pip", "setAutoPipOnLeave", arg("enabled", true));
        // After enabled is set to a real true, the same user-leave hint enters picture-in-picture.
        side.controller.userLeaving();
        assertTrue(side.activity().isInPictureInPictureMode());
        assertEquals(true, side.call(NS + "pip", "enterPip", null));
    }

    @Test
    public void tvChannelsCreateTheRowOnceAndReplaceItsPrograms() {
        launch();
        Map<String, Object> series = new java.util.HashMap<>();
        series.put("title", "Una");
        series.put("kind", "series");
        series.put("deepLink", "nova-stream://play/1");
        // The second item has no title; the later check still finds a single program after the
        // second update.
        List<Map<String, Object>> items = Arrays.asList(series, arg("poster", "no title"));
        assertEquals(true, side.call(NS + "tv_channels", "updateFavoritos", arg("items", items)));
        // The second update carries only "Dos", and the program query below finds that one row
        // alone, so updates replace the programs.
        assertEquals(true, side.call(NS + "tv_channels", "updateFavoritos",
                arg("items", Collections.singletonList(arg("title", "Dos")))));
        try (Cursor channels = query("channel")) {
            // Two updates leave a single channel row, so the Favoritos row is created once.
            assertEquals(1, channels.getCount());
            channels.moveToFirst();
            assertEquals("Favoritos", channels.getString(channels.getColumnIndex("display_name")));
        }
        try (Cursor programs = query("preview_program")) {
            assertEquals(1, programs.getCount());
            programs.moveToFirst();
            assertEquals("Dos", programs.getString(programs.getColumnIndex("title")));
            assertEquals("nova-stream://open", programs.getString(programs.getColumnIndex("intent_uri")));
        }
        assertEquals(true, side.call(NS + "tv_channels", "updateNovedades", null));
        assertSame(DartSide.NOT_IMPLEMENTED, side.call(NS + "tv_channels", "clear", null));
    }

    private Cursor query(String table) {
        // Reads the TV provider (authority android.media.tv) table named by the caller, such as
        // channel or preview_program.
        return side.activity().getContentResolver().query(Uri.parse("content://android.media.tv/" + table), null, null, null, null);
    }

    @Test
    public void deviceMediaCapsListsDecodersOnly() {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        aac.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 6);
        MediaCodecInfo.CodecCapabilities caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(aac).build();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("OMX.google.aac.decoder")
                .setIsSoftwareOnly(true).setCapabilities(caps).build());
        // A codec name ending in ".secure" is expected back with secureDecoder true.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.vendor.aac.decoder.secure")
                .setIsHardwareAccelerated(true).setCapabilities(caps).build());
        // An encoder is added so the test can check that queryDecoders leaves it out.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.android.aac.encoder")
                .setIsEncoder(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(aac).setIsEncoder(true).build()).build());
        launch();
        List<?> decoders = (List<?>) side.call(NS + "device_media_caps", "queryDecoders", null);
        // Three codecs were added and the encoder is dropped, leaving 2.
        assertEquals(2, decoders.size());
        Map<?, ?> google = (Map<?, ?>) decoders.get(0);
        assertEquals("OMX.google.aac.decoder", google.get("name"));
        assertEquals("audio/mp4a-latm", google.get("mime"));
        assertEquals(false, google.get("vendor"));
        assertEquals(true, google.get("softwareOnly"));
        assertEquals(false, google.get("secureDecoder"));
        // Only the key's presence is checked, not the six channels set on the format.
        assertTrue(google.containsKey("maxInputChannels"));
        Map<?, ?> vendor = (Map<?, ?>) decoders.get(1);
        assertEquals(true, vendor.get("vendor"));
        assertEquals(true, vendor.get("hardwareAccelerated"));
        assertEquals(true, vendor.get("secureDecoder"));
        assertSame(DartSide.NOT_IMPLEMENTED, side.call(NS + "device_media_caps", "queryEncoders", null));
    }

    @Test
    public void deepLinksArePendingOnceAndPushedLaterOnlyForPlayAndOpen() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nova-stream://play/42")));
        // The launch intent's link is handed out on the first request.
        assertEquals("nova-stream://play/42", side.call(NS + "deep_links", "getPendingDeepLink", null));
        // A second request returns null, so the pending link is given once.
        assertNull(side.call(NS + "deep_links", "getPendingDeepLink", null));
        List<MethodCall> pushed = Collections.synchronizedList(new ArrayList<>());
        side.pushes(NS + "deep_links", pushed::add);
        // Of these three, only the nova-stream open link is pushed; the https link and the watch
        // path are not.
        for (String link : new String[] {"nova-stream://open/7", "https://example.org/play", "nova-stream://watch/1"}) {
            side.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        }
        assertEquals(1, pushed.size());
        assertEquals("onDeepLink", pushed.get(0).method);
        assertEquals("nova-stream://open/7", pushed.get(0).arguments);
        // After handling the intents the activity's current intent has no data left.
        assertNull(side.activity().getIntent().getData());
        // Links that arrive by new intent are pushed, not stored as pending.
        assertNull(side.call(NS + "deep_links", "getPendingDeepLink", null));
    }

    @Test
    public void deepLinkOfALaunchFromHistoryIsNeitherPendingNorPushed() {
        // FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY marks a launch from recents, which carries the old
        // intent's link again.
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("nova-stream://play/42"))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        List<MethodCall> pushed = Collections.synchronizedList(new ArrayList<>());
        side.pushes(NS + "deep_links", pushed::add);
        assertNull(side.call(NS + "deep_links", "getPendingDeepLink", null));
        assertTrue(pushed.isEmpty());
    }

    @Test
    public void wakelockIsHeldFromEnableToDisable() {
        launch();
        // Disabling before any enable still answers true.
        assertEquals(true, side.call(NS + "wakelock", "disable", null));
        assertEquals(true, side.call(NS + "wakelock", "enable", null));
        android.os.PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        side.call(NS + "wakelock", "enable", null);
        // A second enable creates no new lock; the latest lock is still the first one.
        assertSame(lock, ShadowPowerManager.getLatestWakeLock());
        side.call(NS + "wakelock", "disable", null);
        assertFalse(lock.isHeld());
        side.call(NS + "wakelock", "enable", null);
        // Closing the activity with the lock held releases it.
        side.close();
        assertFalse(lock.isHeld());
    }

    @Test
    public void installerChecksThePathAndHandsTheApkToTheInstaller() throws Exception {
        launch();
        // Under Robolectric's default state the app may not request installs, so this answers
        // false.
        assertEquals(false, side.call(NS + "installer", "canRequestInstall", null));
        // An empty path fails with MISSING_PATH before any file check.
        assertEquals("MISSING_PATH", code(side.call(NS + "installer", "installApk", arg("path", ""))));
        File apk = new File(side.activity().getCacheDir(), "update.apk");
        // The file does not exist yet, giving FILE_NOT_FOUND; it is created on the next line.
        assertEquals("FILE_NOT_FOUND", code(side.call(NS + "installer", "installApk", arg("path", apk.getPath()))));
        assertTrue(apk.createNewFile());
        assertEquals(true, side.call(NS + "installer", "installApk", arg("path", apk.getPath())));
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is passed through the app's FileProvider authority as a content URI, with read
        // permission granted.
        assertEquals("org.daldavel.novastream.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // A real file outside the app's cache folder; the test expects INSTALL_FAILED for it.
        File outside = File.createTempFile("outside", ".apk", new File("/tmp"));
        outside.deleteOnExit();
        assertEquals("INSTALL_FAILED", code(side.call(NS + "installer", "installApk", arg("path", outside.getPath()))));
        assertEquals(true, side.call(NS + "installer", "openInstallSettings", null));
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is opened for this app's own package.
        assertEquals("package:org.daldavel.novastream", settings.getDataString());
    }

    @Test
    public void externalLinkOpensTheBrowserAndAnswersFalseWhenItCannot() {
        launch();
        // An empty URL answers false.
        assertEquals(false, side.call(NS + "external_link", "openUrl", arg("url", "")));
        assertEquals(true, side.call(NS + "external_link", "openUrl", arg("url", "https://example.org/a")));
        Intent view = nextStarted();
        assertEquals("https://example.org/a", view.getDataString());
        assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE));
        // With checkActivities(true), Robolectric makes startActivity throw
        // ActivityNotFoundException when no activity matches, and openUrl then answers false.
        shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(false, side.call(NS + "external_link", "openUrl", arg("url", "https://example.org/b")));
        assertSame(DartSide.NOT_IMPLEMENTED, side.call(NS + "external_link", "open", null));
    }

    @Test
    public void castConnectsThroughTheChooserLoadsOnTheReceiverAndReportsTheSession() {
        // The first activity listens on cast_events and is closed at once; the check at the end
        // expects it to have heard nothing.
        launch();
        List<Object> destroyed = Collections.synchronizedList(new ArrayList<>());
        side.listen(NS + "cast_events", destroyed::add);
        side.close();
        launch();
        List<Object> events = Collections.synchronizedList(new ArrayList<>());
        side.listen(NS + "cast_events", events::add);
        assertEquals(true, side.call(NS + "cast", "isAvailable", null));
        // Before any session exists, loadMedia answers false.
        assertEquals(false, side.call(NS + "cast", "loadMedia", arg("url", "https://example.org/a.m3u8")));
        assertEquals(true, side.call(NS + "cast", "showChooser", null));
        // Picks the receiver named "Sala" in the chooser that showChooser opened.
        assertTrue(DartSide.pickCastDevice("Sala"));
        assertEquals(true, side.call(NS + "cast", "isConnected", null));
        assertEquals("Sala", side.call(NS + "cast", "deviceName", null));
        // A load without a url fails with ARG.
        assertEquals("ARG", code(side.call(NS + "cast", "loadMedia", Collections.emptyMap())));
        RemoteMediaClientStandIn receiver = (RemoteMediaClientStandIn) CastContext.getSharedInstance(side.activity())
                .getSessionManager().getCurrentCastSession().getRemoteMediaClient();
        Map<String, Object> live = new java.util.HashMap<>(arg("url", "https://example.org/a.m3u8"));
        live.put("isLive", true);
        side.call(NS + "cast", "loadMedia", live);
        MediaInfo info = receiver.getLoaded().getMediaInfo();
        assertEquals(MediaInfo.STREAM_TYPE_LIVE, info.getStreamType());
        assertEquals("application/x-mpegURL", info.getContentType());
        // No title was given, so the metadata title is the empty string.
        assertEquals("", info.getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertFalse(info.getMetadata().hasImages() || info.getMetadata().containsKey(MediaMetadata.KEY_SUBTITLE));
        Map<String, Object> vod = new java.util.HashMap<>(arg("url", "https://example.org/a.mp4"));
        vod.put("subtitle", "T1");
        vod.put("poster", "https://example.org/p.jpg");
        // positionMs becomes the load's start time, checked as the current time of 60000.
        vod.put("positionMs", 60000);
        assertEquals(true, side.call(NS + "cast", "loadMedia", vod));
        info = receiver.getLoaded().getMediaInfo();
        assertEquals("https://example.org/a.mp4", info.getContentId());
        assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
        assertEquals("T1", info.getMetadata().getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals("https://example.org/p.jpg", info.getMetadata().getImages().get(0).getUrl().toString());
        assertEquals(60000, receiver.getLoaded().getCurrentTime());
        side.call(NS + "cast", "pause", null);
        side.call(NS + "cast", "seekTo", arg("ms", 5000));
        // Lets one second pass; while paused the reported position stays at the 5000 seek target.
        DartSide.run(1000);
        assertEquals(5000L, ((Map<?, ?>) events.get(events.size() - 1)).get("positionMs"));
        side.call(NS + "cast", "play", null);
        DartSide.run(1000);
        Map<?, ?> playing = (Map<?, ?>) events.get(events.size() - 1);
        // After play and another second the position has moved past 5000 and isPlaying is true.
        assertTrue((Long) playing.get("positionMs") > 5000 && (Boolean) playing.get("isPlaying"));
        side.call(NS + "cast", "stop", null);
        assertFalse(receiver.isPlaying());
        assertEquals(true, side.call(NS + "cast", "endSession", null));
        // run(0) lets already queued work finish, so the session end is seen before isConnected is
        // asked.
        DartSide.run(0);
        assertEquals(false, side.call(NS + "cast", "isConnected", null));
        Map<String, Object> connected = new java.util.HashMap<>(arg("event", "connected"));
        connected.put("device", "Sala");
        Map<String, Object> disconnected = new java.util.HashMap<>(arg("event", "disconnected"));
        disconnected.put("code", 0);
        // The session opens with starting then connected with the device name, and closes with
        // ending then disconnected with code 0.
        assertEquals(Arrays.asList(arg("event", "starting"), connected), events.subList(0, 2));
        assertEquals(Arrays.asList(arg("event", "ending"), disconnected), events.subList(events.size() - 2, events.size()));
        assertTrue(destroyed.isEmpty());
    }

    @Test
    public void volumeKeysAdjustMusicAndAreConsumed() {
        launch();
        AudioManager audio = side.activity().getSystemService(AudioManager.class);
        // Starts the music stream at 5 so both directions of change are visible.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        MainActivity activity = side.activity();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP)));
        // One press and release raises the volume by one, from 5 to 6.
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A key other than the volume keys is not consumed.
        assertFalse(activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void mstarAndHaierStartTheEngineWithoutImpeller() {
        List<String> off = Arrays.asList("--enable-impeller=false", "--no-enable-surface-control");
        // Each row is hardware, manufacturer and whether the two flags are expected: m7332
        // hardware or a haier maker turns them on, mt6765 from tcl does not.
        String[][] devices = {{"m7332", "tcl", "true"}, {"mt6765", "haier", "true"}, {"mt6765", "tcl", "false"}};
        for (String[] device : devices) {
            ShadowBuild.setHardware(device[0]);
            ShadowBuild.setManufacturer(device[1]);
            List<String> args = Arrays.asList(launch().engine.getDartVmArgs());
            // The message names the device so a failing row is easy to spot.
            assertEquals(device[0] + " " + device[1], Boolean.parseBoolean(device[2]), args.containsAll(off));
            // Each launch is closed before the next one; the field keeps the last, which the hook
            // closes again.
            side.close();
        }
    }

    @Test
    public void destroyingTheEngineReleasesMediaKitOutputs() {
        launch();
        // Creating a video output with handle 5 answers 1.
        assertEquals(1L, side.call("com.alexmercerind/media_kit_video", "VideoOutputManager.Create", arg("handle", 5L)));
        side.close();
        // Closing the activity logs the number of media_kit outputs, here one, under the
        // MainActivity tag.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(item -> item.msg.startsWith("media_kit: 1 VideoOutput")));
    }

    @Test
    public void theManifestsProviderRunsTheStartupInitializers() {
        launch();
        // The startup provider declared in the manifest has run ProfileInstallerInitializer by the
        // time the activity is up.
        assertTrue(AppInitializer.getInstance(side.activity()).initialized.containsKey(ProfileInstallerInitializer.class));
    }
}
