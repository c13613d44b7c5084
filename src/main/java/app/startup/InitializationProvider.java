/*
 * Runs the app's startup initializers when the platform creates this provider. onCreate looks up
 * the meta-data declared for this provider's own component and hands it to
 * AppInitializer.discoverAndInitialize. Every data operation throws, so the provider serves no
 * content.
 */
package app.startup;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import androidx.startup.StartupException;

/**
 * Started by Android before the Application's onCreate: hands this provider's manifest meta-data
 * to AppInitializer, which runs the initializers it names.
 */
public final class InitializationProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        Context context = getContext();
        try {
            ComponentName component = new ComponentName(context, InitializationProvider.class);
            // The metaData bundle is null when the provider entry declares none;
            // discoverAndInitialize accepts null and does nothing with it.
            AppInitializer.getInstance(context).discoverAndInitialize(context.getPackageManager()
                    .getProviderInfo(component, PackageManager.GET_META_DATA).metaData);
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup of this class's own component fails only if the provider is not declared
            // for this package. It is rethrown as an unchecked StartupException so that startup
            // fails.
            throw new StartupException(e);
        }
        // Returning true reports that the provider started.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The same throw is repeated in getType, insert, delete and update.
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public String getType(Uri uri) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new IllegalStateException("Not allowed.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new IllegalStateException("Not allowed.");
    }
}
