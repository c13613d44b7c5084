/*
 * Checks AppInitializer against a meta-data bundle like the provider's. Only keys whose value is
 * the "androidx.startup" marker and that name an Initializer class are run. Each runs after its
 * dependencies and only once. A dependency cycle or an unknown class surfaces as a
 * StartupException.
 */
package app.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import androidx.startup.Initializer;
import androidx.startup.StartupException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Discovery from the provider's meta-data, dependency order, caching, cycles and failures. */
@RunWith(RobolectricTestRunner.class)
public class AppInitializerTest {
    /**
     * Static and shared by every test. The ordering test clears it first and then reads the create
     * order from it.
     */
    static final List<String> created = new ArrayList<>();

    public static class Leaf implements Initializer<String> {
        @Override public String create(Context context) { created.add("leaf"); return "leaf"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.emptyList(); }
    }

    public static class Root implements Initializer<String> {
        @Override public String create(Context context) { created.add("root"); return "root"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(Leaf.class); }
    }

    public static class CycleA implements Initializer<String> {
        @Override public String create(Context context) { return "a"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(CycleB.class); }
    }

    public static class CycleB implements Initializer<String> {
        @Override public String create(Context context) { return "b"; }
        @Override public List<Class<? extends Initializer<?>>> dependencies() { return Collections.singletonList(CycleA.class); }
    }

    /**
     * JUnit builds a new instance for each test, so each test starts from empty discovered and
     * initialized state.
     */
    private final AppInitializer initializer = new AppInitializer(RuntimeEnvironment.getApplication());

    private static Bundle metaData(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    @Test
    public void markedInitializersRunOnceAfterTheirDependencies() {
        created.clear();
        // Only the Root entry both carries the marker and names an Initializer. String is not an
        // Initializer, CycleA has another value, and CycleB's value is an int, so all three are
        // ignored.
        Bundle bundle = metaData(Root.class.getName(), "androidx.startup");
        bundle.putString(String.class.getName(), "androidx.startup");
        bundle.putString(CycleA.class.getName(), "something else");
        bundle.putInt(CycleB.class.getName(), 1);
        initializer.discoverAndInitialize(bundle);
        // A null bundle, which the provider passes when no meta-data is declared, is accepted and
        // adds nothing.
        initializer.discoverAndInitialize(null);
        assertEquals(Collections.singleton(Root.class), initializer.discovered);
        assertEquals(List.of("leaf", "root"), created);
        // A later doInitialize returns the cached instance without creating it again, so created
        // stays at two entries.
        assertSame(initializer.initialized.get(Root.class), initializer.doInitialize(Root.class, new HashSet<>()));
        assertEquals(2, created.size());
    }

    @Test
    public void cyclesAndMissingClassesFailWithStartupException() {
        StartupException cycle = assertThrows(StartupException.class,
                () -> initializer.discoverAndInitialize(metaData(CycleA.class.getName(), "androidx.startup")));
        // The cycle error can be wrapped more than once, so the test walks down to the innermost
        // cause.
        Throwable cause = cycle;
        while (cause.getCause() != null) cause = cause.getCause();
        assertTrue(cause instanceof IllegalStateException);
        assertEquals("Cannot initialize " + CycleA.class.getName() + ". Cycle detected.", cause.getMessage());
        StartupException missing = assertThrows(StartupException.class,
                () -> initializer.discoverAndInitialize(metaData("app.startup.NoSuchInitializer", "androidx.startup")));
        assertTrue(missing.getCause() instanceof ClassNotFoundException);
    }
}
