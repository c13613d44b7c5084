/*
 * Publishes three Android TV home-screen preview rows from lists of item maps sent by the app.
 * Each public method only picks a stored-id key and a display name and passes both to updateRow,
 * which finds or creates the channel via ensureRow, deletes its programs, then inserts one program
 * per item. Channel ids live in SharedPreferences and are checked against the provider with
 * channelExists before reuse. Every path returns false below Android O.
 */
package org.daldavel.novastream

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build

import androidx.tvprovider.media.tv.Channel
import androidx.tvprovider.media.tv.PreviewProgram
import androidx.tvprovider.media.tv.TvContractCompat

/**
 * Escribe filas REALES en la pantalla de inicio de Android TV a través de los
 * canales de vista previa.
 *
 * Cada [updateContinueWatching] / [updateNovedades] / [updateFavoritos] borra las
 * PreviewPrograms anteriores de su canal y vuelve a insertar las actuales. Cada
 * programa lleva como intentUri el deepLink del item (nova-stream://open por
 * defecto), así un click en el launcher abre la app.
 *
 * IDs de canal persistidos en SharedPreferences (archivo tv_channels) para no crear
 * canales duplicados entre arranques.
 */
class TvChannelsHelper(private val ctx: Context) {

    companion object {
        private const val PREFS = "tv_channels"
        private const val KEY_CONTINUE_CHANNEL_ID = "continue_channel_id"
        private const val KEY_NOVEDADES_CHANNEL_ID = "novedades_channel_id"
        private const val KEY_FAVORITOS_CHANNEL_ID = "favoritos_channel_id"
    }

    fun updateContinueWatching(items: List<Map<String, Any?>>): Boolean {
        return updateRow(KEY_CONTINUE_CHANNEL_ID, "Continuar viendo", items)
    }

    fun updateNovedades(items: List<Map<String, Any?>>): Boolean {
        return updateRow(KEY_NOVEDADES_CHANNEL_ID, "Novedades", items)
    }

    fun updateFavoritos(items: List<Map<String, Any?>>): Boolean {
        return updateRow(KEY_FAVORITOS_CHANNEL_ID, "Favoritos", items)
    }

    private fun updateRow(
        prefsKey: String,
        displayName: String,
        items: List<Map<String, Any?>>,
    ): Boolean {
        // Preview channels exist only from API 26, so older devices get false with nothing
        // written.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val channelId = ensureRow(prefsKey, displayName)
        // ensureRow returns -1 when the channel insert fails.
        if (channelId <= 0L) return false

        // Borra todos los programas preview actuales del canal.
        val programsUri = TvContractCompat.buildPreviewProgramsUriForChannel(channelId)
        // Clearing first makes the row show exactly the given list; an empty list leaves the row
        // empty and still returns true.
        ctx.contentResolver.delete(programsUri, null, null)

        val now = System.currentTimeMillis()
        // Items without a String title are skipped, but the index still counts, so weights keep
        // their spacing.
        items.forEachIndexed { index, item ->
            val title = item["title"] as? String ?: return@forEachIndexed
            val poster = item["poster"] as? String ?: ""
            val deepLink = item["deepLink"] as? String ?: "nova-stream://open"
            val kindStr = item["kind"] as? String
            val type = if (kindStr == "series") TvContractCompat.PreviewProgramColumns.TYPE_TV_SERIES
                       else TvContractCompat.PreviewProgramColumns.TYPE_MOVIE
            val builder = PreviewProgram.Builder()
                .setChannelId(channelId)
                .setType(type)
                .setTitle(title)
                .setIntentUri(Uri.parse(deepLink))
                .setWeight(items.size - index)
                .setLastPlaybackPositionMillis((item["positionMs"] as? Int) ?: 0)
                .setDurationMillis((item["durationMs"] as? Int) ?: 0)
                .setInternalProviderId("$title|$now-$index")
            if (poster.isNotEmpty()) {
                builder.setPosterArtUri(Uri.parse(poster))
                builder.setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3)
            }
            val program = builder.build()
            ctx.contentResolver.insert(
                TvContractCompat.PreviewPrograms.CONTENT_URI,
                program.toContentValues(),
            )
        }
        // Returns true once the loop finishes; insert results are not checked.
        return true
    }

    private fun ensureRow(prefsKey: String, displayName: String): Long {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        var id = prefs.getLong(prefsKey, -1L)
        // A stored id is reused only if the provider still has that channel; otherwise a new
        // channel is created and its id overwrites the stored one.
        if (id > 0 && channelExists(id)) return id

        val channel = Channel.Builder()
            .setType(TvContractCompat.Channels.TYPE_PREVIEW)
            .setDisplayName(displayName)
            .setAppLinkIntentUri(Uri.parse("nova-stream://open"))
            .build()
        val channelUri = ctx.contentResolver.insert(
            TvContractCompat.Channels.CONTENT_URI,
            channel.toContentValues(),
        ) ?: return -1L
        id = ContentUris.parseId(channelUri)
        // Asks the system to show the new channel on the home screen.
        TvContractCompat.requestChannelBrowsable(ctx, id)
        prefs.edit().putLong(prefsKey, id).apply()
        return id
    }

    private fun channelExists(id: Long): Boolean {
        val chanUri = TvContractCompat.buildChannelUri(id)
        val cur = ctx.contentResolver.query(chanUri, null, null, null, null)
        // A null cursor or zero rows both count as missing.
        cur?.use { return it.count > 0 }
        return false
    }
}
