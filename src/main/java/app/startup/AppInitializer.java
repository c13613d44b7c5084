/*
 * Runs startup initializers listed in manifest metadata, creating each one by reflection and
 * running its declared dependencies before it. discoverAndInitialize scans a metadata Bundle for
 * keys whose value matches the startup marker string, records the matching Initializer classes in
 * discovered, then passes each one to doInitialize with a single shared in-progress set.
 * doInitialize caches every created result in initialized, so a component reached again through
 * another dependency chain is not created twice. One process-wide instance comes from getInstance.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.R;
import androidx.startup.StartupException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class AppInitializer {
    public static volatile AppInitializer sInstance;
    public static final Object LOCK = new Object();

    public final HashMap<Class<?>, Object> initialized;
    public final Context context;
    public final HashSet<Class<?>> discovered;

    public AppInitializer(Context context) {
        this.context = context.getApplicationContext();
        this.discovered = new HashSet<>();
        this.initialized = new HashMap<>();
    }

    public static AppInitializer getInstance(Context context) {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance. Only the context from the first call is kept, reduced to its application
        // context.
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    public final Object doInitialize(Class<?> component, HashSet<Class<?>> tracking) {
        try {
            if (androidx.tracing.Trace.isEnabled()) {
                androidx.tracing.Trace.beginSection(component.getSimpleName());
            }
            // tracking holds the components still being created on the current chain, so meeting
            // one again means a cycle; for example, if A needs B and B needs A, A and then B are
            // tracked, A is found again, and the IllegalStateException is thrown.
            if (!tracking.contains(component)) {
                if (!initialized.containsKey(component)) {
                    tracking.add(component);
                    try {
                        Initializer initializer = (Initializer) component.getDeclaredConstructor().newInstance();
                        List<Class<?>> dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<?> dependency : dependencies) {
                                if (!initialized.containsKey(dependency)) {
                                    // A failure in a dependency, including a cycle error, is
                                    // caught by the enclosing catch and rethrown wrapped in a
                                    // StartupException at each level up the chain.
                                    doInitialize(dependency, tracking);
                                }
                            }
                        }
                        // create runs only after every dependency exists, and the component leaves
                        // tracking before its result is cached.
                        Object result = initializer.create(context);
                        tracking.remove(component);
                        initialized.put(component, result);
                        return result;
                    } catch (Throwable t) {
                        throw new StartupException(t);
                    }
                }
                // The component was already created, so its cached result is returned without
                // building a new Initializer.
                return initialized.get(component);
            } else {
                throw new IllegalStateException("Cannot initialize " + component.getName() + ". Cycle detected.");
            }
        } finally {
            android.os.Trace.endSection();
        }
    }

    public final void discoverAndInitialize(Bundle bundle) {
        // Metadata entries whose value equals this string resource name an initializer class.
        String requiredValue = context.getString(R.string.androidx_startup);
        // A null bundle does nothing.
        if (bundle != null) {
            HashSet<Class<?>> initializing = new HashSet<>();
            try {
                for (String key : bundle.keySet()) {
                    String value = bundle.getString(key, null);
                    if (requiredValue.equals(value)) {
                        Class<?> clazz = Class.forName(key);
                        if (Initializer.class.isAssignableFrom(clazz)) {
                            // Keys whose class is not an Initializer are skipped; a key that names
                            // no loadable class ends the whole scan with a StartupException.
                            discovered.add(clazz);
                        }
                    }
                }
                // discovered is a field, so a later call revisits classes found earlier as well,
                // and those just return their cached results.
                for (Class<?> component : discovered) {
                    doInitialize(component, initializing);
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }
}
