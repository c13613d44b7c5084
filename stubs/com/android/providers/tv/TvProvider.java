// Stand-in for Android TV's provider (authority android.media.tv): keeps channels and preview
// programs in memory so that tvprovider's inserts, deletes and queries land and can be read back.
package com.android.providers.tv;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Rows live in memory only, so they are lost when this provider object goes, unlike Android's
 * provider, which keeps them in a database.
 */
public class TvProvider extends ContentProvider {
    private static final String AUTHORITY = "android.media.tv";
    private static final String CHANNEL_ID = "channel_id";
    private static final int CHANNELS = 1, CHANNEL = 2, PROGRAMS = 3, PROGRAM = 4;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "channel", CHANNELS);
        MATCHER.addURI(AUTHORITY, "channel/#", CHANNEL);
        MATCHER.addURI(AUTHORITY, "preview_program", PROGRAMS);
        MATCHER.addURI(AUTHORITY, "preview_program/#", PROGRAM);
    }

    private final Map<Long, ContentValues> channels = new LinkedHashMap<>();
    private final Map<Long, ContentValues> programs = new LinkedHashMap<>();
    /**
     * One counter numbers the rows of both tables, unlike Android's provider, where each table
     * numbers its own rows.
     */
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private Map<Long, ContentValues> table(int match) {
        if (match == CHANNELS || match == CHANNEL) return channels;
        if (match == PROGRAMS || match == PROGRAM) return programs;
        throw new IllegalArgumentException("Unknown URI");
    }

    /** Ids of the rows that the URI names: one row by id, or the table, filtered by ?channel=. */
    private List<Long> rows(Uri uri, int match) {
        List<Long> ids = new ArrayList<>();
        if (match == CHANNEL || match == PROGRAM) {
            long id = ContentUris.parseId(uri);
            if (table(match).containsKey(id)) ids.add(id);
            return ids;
        }
        String channel = uri.getQueryParameter("channel");
        for (Map.Entry<Long, ContentValues> row : table(match).entrySet()) {
            if (channel == null || channel.equals(row.getValue().getAsString(CHANNEL_ID))) {
                ids.add(row.getKey());
            }
        }
        return ids;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        if (match != CHANNELS && match != PROGRAMS) throw new IllegalArgumentException("Unknown URI");
        long id = nextId++;
        table(match).put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        int match = MATCHER.match(uri);
        List<Long> ids = rows(uri, match);
        for (long id : ids) table(match).get(id).putAll(values);
        return ids.size();
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] args) {
        int match = MATCHER.match(uri);
        List<Long> ids = rows(uri, match);
        for (long id : ids) {
            table(match).remove(id);
            if (match == CHANNELS || match == CHANNEL) {
                programs.values().removeIf(p -> String.valueOf(id).equals(p.getAsString(CHANNEL_ID)));
            }
        }
        return ids.size();
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String sortOrder) {
        int match = MATCHER.match(uri);
        List<Long> ids = rows(uri, match);
        String[] columns = projection;
        // With no projection, the columns are _id plus the keys that the matched rows hold, not
        // the table's full column set as in Android.
        if (columns == null) {
            LinkedHashSet<String> names = new LinkedHashSet<>();
            names.add(BaseColumns._ID);
            for (long id : ids) names.addAll(table(match).get(id).keySet());
            columns = names.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(columns);
        for (long id : ids) {
            ContentValues row = table(match).get(id);
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = BaseColumns._ID.equals(columns[i]) ? id : row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Null here, where Android's provider returns a MIME type for these URIs.
        return null;
    }
}
