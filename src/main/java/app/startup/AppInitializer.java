package app.startup;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds one shared instance per process and caches each initializer's result by its class, so each
 * component's create() runs at most once.
 */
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

    /**
     * The unlocked check is safe to read because sInstance is volatile. Only the first caller's
     * context is kept; later contexts are ignored.
     */
    public static AppInitializer getInstance(Context context) {
        if (sInstance == null) {
            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new AppInitializer(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * tracking holds the components still being built on the current path. Meeting one again
     * before it finishes means a dependency cycle, reported as IllegalStateException.
     */
    public final Object doInitialize(Class<?> component, HashSet<Class<?>> tracking) {
        HashMap<Class<?>, Object> localMap = initialized;
        boolean tracing = androidx.tracing.Trace.isEnabled();
        try {
            if (tracing) {
                String simpleName = component.getSimpleName();
                androidx.tracing.Trace.beginSection(simpleName);
            }
            if (!tracking.contains(component)) {
                if (!localMap.containsKey(component)) {
                    tracking.add(component);
                    try {
                        Constructor<?> defaultConstructor = component.getDeclaredConstructor();
                        Object newInstance = defaultConstructor.newInstance();
                        Initializer initializer = (Initializer) newInstance;
                        List<Class<?>> dependencies = initializer.dependencies();
                        if (!dependencies.isEmpty()) {
                            for (Class<?> dependency : dependencies) {
                                // Dependencies not yet cached are built first, so create() always
                                // sees its dependencies already initialized.
                                if (!localMap.containsKey(dependency)) {
                                    doInitialize(dependency, tracking);
                                }
                            }
                        }
                        Object result = initializer.create(context);
                        // The component leaves tracking only on success; any failure in
                        // construction, dependencies or create() is wrapped in StartupException.
                        tracking.remove(component);
                        localMap.put(component, result);
                        return result;
                    } catch (Throwable t) {
                        throw new StartupException(t);
                    }
                }
                return localMap.get(component);
            } else {
                String msg = "Cannot initialize " + component.getName() + ". Cycle detected.";
                throw new IllegalStateException(msg);
            }
        } finally {
            android.os.Trace.endSection();
        }
    }

    public final void discoverAndInitialize(Bundle bundle) {
        // Metadata entries whose value equals this string resource name an initializer class.
        String requiredValue = context.getString(2131755035);
        // With a null bundle nothing is discovered or initialized.
        if (bundle != null) {
            HashSet<Class<?>> initializing = new HashSet<>();
            try {
                Set<String> keys = bundle.keySet();
                Iterator<String> iterator = keys.iterator();
                while (true) {
                    boolean hasNext = iterator.hasNext();
                    HashSet<Class<?>> discovered = this.discovered;
                    if (hasNext) {
                        String key = iterator.next();
                        // Missing or non-string values read as null and never match.
                        String value = bundle.getString(key, null);
                        if (requiredValue.equals(value)) {
                            Class<?> clazz = Class.forName(key);
                            if (Initializer.class.isAssignableFrom(clazz)) {
                                discovered.add(clazz);
                            }
                        }
                    } else {
                        // Every metadata entry is scanned before any initializer runs. All roots
                        // share one tracking set.
                        Iterator<Class<?>> iterator2 = discovered.iterator();
                        while (true) {
                            if (iterator2.hasNext()) {
                                Class<?> component = iterator2.next();
                                doInitialize(component, initializing);
                                continue;
                            }
                            return;
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                throw new StartupException(e);
            }
        }
    }
}
