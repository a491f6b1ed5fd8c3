/*
 * Checks that the configuration service reads keys from the app's configuration source and that
 * the services registry keeps a single instance of it. The getAs accessors must throw
 * Resources.NotFoundException for a missing key, while the tryAs accessors give false or null. A
 * source that cannot be reached must leave the service with no keys at all.
 */
package nl.solleria.jimbo.services;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.solleria.jimbo.application.JimboApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationServiceTest {

    @Test
    public void readsTheConfigurationAssetThroughTheRegistry() {
        ServicesRegistry registry = ((JimboApplication) RuntimeEnvironment.getApplication()).getServicesRegistry();
        ConfigurationService config = registry.getOrCreateService("ConfigurationService", ConfigurationService.class);

        // A second lookup under the same name must return the cached instance rather than build a
        // new one.
        assertSame(config, registry.getOrCreateService("ConfigurationService", ConfigurationService.class));
        assertEquals("routes.sqlite", config.getAsString("ROUTE_DB"));
        assertFalse(config.getAsBoolean("USER_LOGIN_SUPPORTED"));
        assertFalse(config.tryAsBoolean("NO_SUCH_KEY"));
        assertNull(config.tryAsString("NO_SUCH_KEY"));
    }

    @Test(expected = Resources.NotFoundException.class)
    public void aMissingRequiredKeyThrows() {
        // Built and initialized by hand, outside the registry, so the strict accessor is tested on
        // a fresh instance.
        ConfigurationService config = new ConfigurationService();
        config.initialize(RuntimeEnvironment.getApplication());
        config.getAsString("NO_SUCH_KEY");
    }

    @Test
    public void anUnreachableSourceLeavesNoKeys() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ConfigurationService config = new ConfigurationService();
        // Only getResources is overridden, and its getString answers every id with the same local
        // address. Whichever string resource names the source, it therefore points at that
        // unreachable address.
        config.initialize(new Application() {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return "http://127.0.0.1:9/config.json";
                    }
                };
            }
        });
        // A failed fetch must leave the key set empty instead of throwing from initialize.
        assertFalse(config.hasKey("ROUTE_DB"));
        assertNull(config.tryAsString("ROUTE_DB"));
    }
}
