/*
 * Calls mergeCapabilities directly on the shared configuration loaded for tests, which holds the
 * account from the environment, two platforms, a name capability and a Local identifier. It checks
 * both the legacy shape and the W3C shape of the result.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Platform;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DriverServiceTransformerTest {
    private final BrowserStackConfig config = BrowserStackConfig.getInstance();

    /**
     * JUnit creates a new instance for each test method, so init runs before every test and the
     * transformer reads this same configuration.
     */
    DriverServiceTransformerTest() {
        new DriverServiceTransformer().init(config);
    }

    @Test
    void usesTheLegacyNamesWhenW3CIsOff() {
        // Restored in finally because the singleton is shared with the other tests.
        config.setUseW3C(false);
        try {
            Map<String, Object> capabilities = DriverServiceTransformer.mergeCapabilities(Map.of("browserName", "chrome"));
            // The platform counter is static and earlier calls advance it, so the test finds the
            // platform by the os it received instead of assuming the first one.
            Platform platform = config.getPlatforms().stream()
                    .filter(p -> p.getOs().equals(capabilities.get("os"))).findFirst().orElseThrow();

            assertEquals("env-user", capabilities.get("browserstack.user"));
            assertEquals("env-key", capabilities.get("browserstack.key"));
            assertEquals(platform.getOsVersion(), capabilities.get("os_version"));
            assertEquals(platform.getBrowser(), capabilities.get("browser"));
            assertEquals("unit-session", capabilities.get("name"));
            // Legacy mode sets Local as the string "true"; W3C mode sets it as a boolean.
            assertEquals("true", capabilities.get("browserstack.local"));
            assertEquals("unit-tunnel", capabilities.get("browserstack.localIdentifier"));
            assertFalse(capabilities.containsKey("bstack:options"));
        } finally {
            config.setUseW3C(true);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void givesEachNewDriverTheNextPlatformUnderBstackOptions() {
        Map<String, Object> driver = Map.of("bstack:options", Map.of("seleniumVersion", "4.53.0"));
        // Two calls in a row take the two platforms in turn; which comes first depends on the
        // shared counter, hence the sets.
        Map<String, Object> first = DriverServiceTransformer.mergeCapabilities(driver);
        Map<String, Object> second = DriverServiceTransformer.mergeCapabilities(driver);
        Map<String, Object> options = (Map<String, Object>) first.get("bstack:options");

        assertEquals(Set.of("chrome", "safari"), Set.of(first.get("browserName"), second.get("browserName")));
        assertEquals(Set.of("Windows", "OS X"),
                Set.of(options.get("os"), ((Map<String, Object>) second.get("bstack:options")).get("os")));
        assertEquals("env-user", options.get("userName"));
        assertEquals("env-key", options.get("accessKey"));
        assertEquals("4.53.0", options.get("seleniumVersion"));
        // The config's "name" capability is renamed through the W3C map, so "unit-session" appears
        // here as sessionName and in legacy mode as name.
        assertEquals("unit-session", options.get("sessionName"));
        assertEquals(true, options.get("local"));
        assertEquals("unit-tunnel", options.get("localIdentifier"));
    }
}
