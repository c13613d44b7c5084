/*
 * Hosts the Flutter UI and connects it to Android through method channels registered in
 * configureFlutterEngine: engine diagnostics, picture-in-picture, Android TV channels, decoder
 * capabilities, deep links, a screen wake lock, APK installation and opening external URLs.
 * Counters in the companion object track how many engines and activities are alive in the process.
 * Each counter is incremented on creation and decremented in cleanUpFlutterEngine or onDestroy. A
 * deep link from the launch intent or from onNewIntent passes through allowedDeepLink. If Dart's
 * channel is not ready, the link waits in pendingDeepLink until Dart asks for it; otherwise it is
 * pushed to Dart at once. Activity callbacks also handle the volume keys, automatic PiP when the
 * user leaves, and release of the wake lock and the media_kit video outputs.
 */
package org.daldavel.novastream

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.util.Rational
import android.view.KeyEvent
import androidx.core.content.FileProvider
import com.alexmercerind.media_kit_video.MediaKitVideoPlugin
import com.alexmercerind.media_kit_video.VideoOutputManager
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern

class MainActivity : FlutterActivity() {
    companion object {
        /**
         * These counters are shared by every MainActivity in the process. In this class they are
         * only read to report counts to Dart through engine_diag, and they never change behaviour.
         */
        private val liveEngines = AtomicInteger(0)
        private val liveActivities = AtomicInteger(0)
        /**
         * It is flipped once by compareAndSet, so the multi-instance claim is granted at most once
         * per process.
         */
        private val multiReported = AtomicBoolean(false)

        @JvmStatic
        fun handleWakeLockCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit = with(activity) {
            when (call.method) {
                "enable" -> {
                    // The lock is built once. Because reference counting is off, a single release
                    // frees it no matter how many times acquire ran.
                    if (screenWakeLock == null) {
                        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                        screenWakeLock = pm.newWakeLock(
                            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                                PowerManager.ON_AFTER_RELEASE,
                            "novastream:player",
                        ).apply { setReferenceCounted(false) }
                    }
                    // The lock is acquired only when it is not already held, with a timeout of 15
                    // * 60 * 1000 = 900000 ms, after which the system releases it. Repeated enable
                    // calls while it is held do not extend that timeout.
                    screenWakeLock?.takeIf { !it.isHeld }?.acquire(15 * 60 * 1000L) // 15 min cap
                    result.success(true)
                }
                "disable" -> {
                    // Does nothing if enable was never called or the lock is no longer held. The
                    // lock object is kept for the next enable.
                    screenWakeLock?.let { if (it.isHeld) it.release() }
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleInstallerCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit = with(activity) {
            when (call.method) {
                "canRequestInstall" -> result.success(
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                        packageManager.canRequestPackageInstalls() else true,
                )
                "openInstallSettings" -> result.success(openInstallSettings())
                "installApk" -> {
                    // An absent or empty path is rejected with MISSING_PATH before any file
                    // access.
                    val path = call.argument<String>("path")
                    if (path.isNullOrEmpty()) {
                        result.error("MISSING_PATH", "path argument required", null)
                        return
                    }
                    try {
                        val file = File(path)
                        if (!file.exists()) {
                            result.error("FILE_NOT_FOUND", file.absolutePath, null)
                            return
                        }
                        // The authority is this package name plus .fileprovider. If getUriForFile
                        // throws for this file, the exception is reported as INSTALL_FAILED.
                        val uri = FileProvider.getUriForFile(
                            this, "$packageName.fileprovider", file,
                        )
                        val install = Intent(Intent.ACTION_VIEW).apply {
                            setDataAndType(uri, "application/vnd.android.package-archive")
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            // Grants the receiving installer read access to the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(install)
                        // true only means the install screen was started, not that the install
                        // completed.
                        result.success(true)
                    } catch (e: Exception) {
                        result.error("INSTALL_FAILED", e.message, null)
                    }
                }
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handleOpenUrlCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit = with(activity) {
            if (call.method != "openUrl") {
                result.notImplemented(); return
            }
            // A missing or empty URL returns false, the same way the failures below are reported,
            // rather than an error.
            val url = call.argument<String>("url")
            if (url.isNullOrEmpty()) {
                result.success(false)
                return
            }
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                    // BROWSABLE limits the match to activities that accept links opened from a
                    // browser context.
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                result.success(true)
            } catch (e: ActivityNotFoundException) {
                result.success(false)
            } catch (e: Exception) {
                // Only the exception class name is logged, not the URL.
                Log.w("MainActivity", "openUrl falló: ${e.javaClass.simpleName}")
                result.success(false)
            }
        }

        @JvmStatic
        fun handlePipCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit = with(activity) {
            when (call.method) {
                "enterPip" -> result.success(enterPipSafely())
                "setAutoPipOnLeave" -> {
                    // Anything other than a Boolean true, including a missing argument, turns
                    // auto-PiP off.
                    autoPipOnLeave = call.argument<Any>("enabled") == true
                    result.success(true)
                }
                "isPipSupported" -> result.success(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                else -> result.notImplemented()
            }
        }

        @JvmStatic
        fun handlePendingDeepLinkCall(activity: MainActivity, call: MethodCall, result: MethodChannel.Result): Unit = with(activity) {
            if (call.method == "getPendingDeepLink") {
                // Read and clear: the first call returns the link, and later calls return null
                // until a new link arrives.
                val link = pendingDeepLink
                pendingDeepLink = null
                result.success(link)
            } else {
                result.notImplemented()
            }
        }
    }

    /** true si la activity se lanzó desde el historial o se recreó desde un estado guardado. */
    private var launchedFromHistory = false

    private fun allowedDeepLink(intent: Intent?): String? {
        val uri = intent?.data ?: return null
        if (uri.scheme != "nova-stream") return null
        if (uri.host !in listOf("play", "open")) return null
        return uri.toString()
    }

    // Enlace pendiente hasta que Dart lo pida y canal hacia Dart. Si el canal
    // ya existe el enlace se envía en caliente; si no, queda pendiente.
    private var pendingDeepLink: String? = null
    private var deepLinkChannel: MethodChannel? = null

    private fun consumeDeepLink(intent: Intent?) {
        val link = allowedDeepLink(intent) ?: return
        // When the channel already exists, the link is pushed immediately and nothing is stored.
        // Otherwise it overwrites any earlier pending link, so only the latest one survives.
        deepLinkChannel?.invokeMethod("onDeepLink", link) ?: run {
            pendingDeepLink = link
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        consumeDeepLink(intent)
        // Se guarda una copia sin datos para que el enlace no se vuelva a leer
        setIntent(Intent(intent).apply { data = null })
    }

    /**
     * Set by Dart through setAutoPipOnLeave and read only in onUserLeaveHint.
     */
    private var autoPipOnLeave: Boolean = false
    /**
     * Created lazily on the first enable call and then reused; it is released and set to null in
     * onDestroy.
     */
    private var screenWakeLock: PowerManager.WakeLock? = null

    /** SoC MStar (hardware m5xx–m7xx) o fabricante Haier. */
    private fun isMstarSoc(): Boolean =
        Pattern.compile("^m[567]\\d+").matcher(Build.HARDWARE.lowercase()).find() ||
            Build.MANUFACTURER.lowercase() == "haier"

    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        // The hardware name is lowercased, and the ^ anchor makes find() match only at the start.
        // So M5621 and m7332 match, but mt6765 does not, because t is not a digit.
        if (isMstarSoc()) {
            args.add("--enable-impeller=false")
            args.add("--no-enable-surface-control")
        }
        return args
    }

    /**
     * launchedFromHistory is computed before super.onCreate because FlutterActivity configures the
     * engine inside super.onCreate, and configureFlutterEngine reads this flag.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Una recreación desde estado guardado cuenta como lanzamiento desde historial.
        launchedFromHistory = if (savedInstanceState == null) {
            ((intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0
        } else {
            true
        }
        liveActivities.incrementAndGet()
        // countedActivity records the increment so that onDestroy decrements exactly once for it.
        countedActivity = true
        super.onCreate(savedInstanceState)
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // countedEngine prevents a second increment if configureFlutterEngine runs again before
        // cleanUpFlutterEngine resets the flag.
        if (!countedEngine) {
            countedEngine = true
            liveEngines.incrementAndGet()
        }

        // Diagnóstico: engines/activities vivos, action y flags del intent.
        // "info" con claim=true devuelve claim=true una sola vez por proceso
        // si hay más de un engine o activity vivos.
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "org.daldavel.novastream/engine_diag")
            .setMethodCallHandler { call, result ->
                if (call.method != "info") { result.notImplemented(); return@setMethodCallHandler }
                // Both counts are read separately without a lock, so together they are only a
                // snapshot.
                val e = liveEngines.get()
                val a = liveActivities.get()
                val claim = call.argument<Any>("claim") == true
                // The order of the && terms matters: compareAndSet runs only when claim is
                // requested and more than one engine or activity is alive. A call with e=1 and a=1
                // therefore does not use up the one-time claim. With e=2, the first claiming call
                // gets true and every later one gets false.
                val dump = claim && (e > 1 || a > 1) && multiReported.compareAndSet(false, true)
                val action = this@MainActivity.intent?.action ?: ""
                // Flags are sent as hex text; for example, 268435456 becomes 0x10000000. A missing
                // intent gives an empty action and flags 0x0.
                val flags = this@MainActivity.intent?.flags ?: 0
                result.success(mapOf(
                    "engines" to e,
                    "activities" to a,
                    "action" to action,
                    "flags" to ("0x" + Integer.toHexString(flags)),
                    "claim" to dump,
                ))
            }
        // Reproductor ExoPlayer nativo embebido como PlatformView.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "org.daldavel.novastream/native_exo",
            NativeExoPlayerFactory(flutterEngine.dartExecutor.binaryMessenger),
        )

        // Canal de PiP:
        //   enterPip(): entra en PiP con aspecto 16:9.
        //   setAutoPipOnLeave(enabled): con el flag activo, entra en PiP al
        //   salir de la app (onUserLeaveHint).
        //   isPipSupported(): true desde Android O (API 26).
        val pipChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "org.daldavel.novastream/pip")
        pipChannel.setMethodCallHandler(MethodCallRouter(this, 3))

        // Canales de Android TV: "Continuar viendo", "Favoritos" y "Novedades".
        val appContext = applicationContext
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/tv_channels",
            StandardMethodCodec.INSTANCE,
            // Cola en segundo plano propia para no bloquear la cola por defecto.
            flutterEngine.dartExecutor.binaryMessenger.makeBackgroundTaskQueue(),
        ).setMethodCallHandler { call, result ->
            when (call.method) {
                "updateContinueWatching", "updateFavoritos", "updateNovedades" -> {
                    // A missing items argument becomes an empty list, which is still passed to the
                    // helper.
                    val raw = call.argument<List<Map<String, Any>>>("items") ?: emptyList()
                    // A new helper is built for each call with the application context, so work on
                    // the background queue does not hold a reference to this activity.
                    val tvChannels = TvChannelsHelper(appContext)
                    val ok = try {
                        when (call.method) {
                            "updateContinueWatching" -> tvChannels.updateContinueWatching(raw)
                            "updateFavoritos" -> tvChannels.updateFavoritos(raw)
                            "updateNovedades" -> tvChannels.updateNovedades(raw)
                            else -> false
                        }
                    } catch (e: Exception) {
                        // Any exception from the helper is reported to Dart as false rather than
                        // as a channel error.
                        false
                    }
                    result.success(ok)
                }
                else -> result.notImplemented()
            }
        }

        // Capacidades de decodificación del dispositivo.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/device_media_caps",
        ).setMethodCallHandler { call, result ->
            DeviceMediaCapabilities.INSTANCE.handle(call, result)
        }

        // Deep links (nova-stream://play|open): Dart pide getPendingDeepLink
        // al arrancar y recibe onDeepLink en caliente desde onNewIntent.
        deepLinkChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/deep_links",
        ).also { ch ->
            ch.setMethodCallHandler(MethodCallRouter(this, 4))
        }
        // El enlace del intent inicial solo vale si la activity no se lanzó
        // desde el historial ni se recreó.
        if (!launchedFromHistory) {
            // Here the link is only stored, and the data is removed from the intent; Dart collects
            // the link later with getPendingDeepLink.
            allowedDeepLink(intent)?.let {
                pendingDeepLink = it
                // Clearing the data stops the consumeDeepLink call at the end of this method from
                // sending the same link again.
                intent?.data = null
            }
        }

        // Wake lock de pantalla durante la reproducción (máximo 15 min por acquire).
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/wakelock",
        ).setMethodCallHandler(MethodCallRouter(this, 0))

        // Instalación nativa de APKs: FileProvider + chequeo de permiso
        // "instalar apps desconocidas" y pantalla de settings.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/installer",
        ).setMethodCallHandler(MethodCallRouter(this, 1))

        // Abre URLs en el navegador del sistema.
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "org.daldavel.novastream/external_link",
        ).setMethodCallHandler(MethodCallRouter(this, 2))
        // Cast: canales cast y cast_events.
        castBridge = CastBridge(applicationContext, this).also { it.attach(flutterEngine.dartExecutor.binaryMessenger) }
        // By this point deepLinkChannel is set, so any allowed link still on the intent is pushed
        // through onDeepLink instead of being stored; a launch from history or a recreation pushes none.
        if (!launchedFromHistory) consumeDeepLink(intent)
    }

    private var countedActivity = false
    private var countedEngine = false
    /** Attached in configureFlutterEngine and detached in cleanUpFlutterEngine. */
    private var castBridge: CastBridge? = null

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Releases this engine's count before teardown. The media_kit outputs are freed only when
        // the engine is destroyed together with this activity, not when it is kept for reuse.
        if (countedEngine) { countedEngine = false; liveEngines.decrementAndGet() }
        castBridge?.detach()
        castBridge = null
        if (shouldDestroyEngineWithHost()) releaseMediaKitVideoOutputs(flutterEngine)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /** Libera por reflexión los VideoOutput de media_kit que siguen
     *  registrados cuando se destruye el engine. */
    private fun releaseMediaKitVideoOutputs(engine: FlutterEngine) {
        try {
            // Each step returns quietly if the plugin, its manager or the outputs map is absent or
            // has an unexpected type.
            val plugin = engine.plugins.get(MediaKitVideoPlugin::class.java) as? MediaKitVideoPlugin
                ?: return
            // Private fields are read by name through reflection; if a field does not exist,
            // getDeclaredField throws NoSuchFieldException, which the catch below only logs.
            val vomField = MediaKitVideoPlugin::class.java.getDeclaredField("videoOutputManager")
            vomField.isAccessible = true
            val vom = vomField.get(plugin) as? VideoOutputManager ?: return
            val outputsField = VideoOutputManager::class.java.getDeclaredField("videoOutputs")
            outputsField.isAccessible = true
            val outputs = outputsField.get(vom) as? Map<*, *> ?: return
            // The Long keys are copied into a separate list, so dispose works from this snapshot
            // rather than from the map it may change.
            val ids = outputs.keys.filterIsInstance<Long>().toList()
            for (id in ids) vom.dispose(id)
            Log.i("MainActivity", "media_kit: ${ids.size} VideoOutput liberados al destruir el engine")
        } catch (t: Throwable) {
            // Throwable is caught so that reflection or dispose failures only produce a log line
            // and never interrupt super.cleanUpFlutterEngine.
            Log.w("MainActivity", "media_kit: no se pudieron liberar los VideoOutput", t)
        }
    }

    /**
     * Tries screens from most to least specific. On API 26 and above: this app's unknown-sources
     * page, then the general list, then security settings. Below 26, only security settings.
     * Returns true at the first screen that starts and false if every attempt throws.
     */
    private fun openInstallSettings(): Boolean {
        val intents = ArrayList<Intent>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intents.add(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
            intents.add(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES))
        }
        intents.add(Intent(Settings.ACTION_SECURITY_SETTINGS))
        // Prueba cada pantalla de ajustes hasta que una abra
        for (settingsIntent in intents) {
            try {
                startActivity(settingsIntent)
                return true
            } catch (e: ActivityNotFoundException) {
            } catch (e: SecurityException) {
            }
        }
        return false
    }

    override fun onDestroy() {
        // The counter drops only if onCreate counted this activity.
        if (countedActivity) { countedActivity = false; liveActivities.decrementAndGet() }
        // Libera el wake lock antes de descartar la referencia.
        screenWakeLock?.let { if (it.isHeld) it.release() }
        screenWakeLock = null
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Las teclas de volumen ajustan STREAM_MUSIC mostrando el control del sistema.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            val am = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val raise = keyCode == KeyEvent.KEYCODE_VOLUME_UP
            // FLAG_SHOW_UI shows the system volume panel on each press, so the user sees the level
            // change.
            am.adjustStreamVolume(
                AudioManager.STREAM_MUSIC,
                if (raise) AudioManager.ADJUST_RAISE else AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_SHOW_UI,
            )
            // Returning true consumes the key, so Flutter and the default handling do not react to
            // it as well.
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // También se consume el key up de las teclas de volumen.
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = when (keyCode) {
        KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> true
        else -> super.onKeyUp(keyCode, event)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Skipped when already in PiP, so leaving from the PiP window does not request PiP again.
        if (autoPipOnLeave && !isInPictureInPictureMode) {
            enterPipSafely()
        }
    }

    /** Entra en PiP con aspecto 16:9; devuelve false si falla o la API es < 26. */
    private fun enterPipSafely(): Boolean {
        // PictureInPictureParams needs API 26, so the version check must come before the builder
        // is created.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        return try {
            PictureInPictureHelper.enterPictureInPicture(
                this,
                PictureInPictureHelper.newPipParamsBuilder()
                    .setAspectRatio(Rational(16, 9))
                    .build(),
            )
            // Any exception thrown by enterPictureInPictureMode becomes false for the caller.
            true
        } catch (e: Exception) { false }
    }
}
