/*
 * Checks what the configuration singleton reads from the test yml and the environment: the
 * account, the Local options, the platforms, the capabilities, the framework, and the proxy
 * settings it copies into system properties.
 */
package com.browserstack.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class BrowserStackConfigTest {

    @Test
    void readsTheYamlThenTheEnvironment() {
        BrowserStackConfig config = BrowserStackConfig.getInstance();

        // The account holds the environment's values.
        assertEquals("env-user", config.getUserName());
        assertEquals("env-key", config.getAccessKey());
        assertEquals(Map.of("forcelocal", "true", "localIdentifier", "unit-tunnel"), config.getBrowserStackLocalOptions());
        // Platform strings skip null fields, so with no browser version set the first one is
        // "Windows 11 chrome".
        assertEquals(List.of("Windows 11 chrome", "OS X Sonoma safari"),
                config.getPlatforms().stream().map(Platform::getPlatformString).collect(Collectors.toList()));
        assertEquals(Map.of("deviceOrientation", "landscape"), config.getPlatforms().get(1).getCapabilities());
        assertEquals("unit-session", config.getCapabilities().get("name"));
        assertEquals("java", config.getFramework());

        assertEquals("proxy.local", System.getProperty("http.proxyHost"));
        assertEquals("3128", System.getProperty("http.proxyPort"));
        assertEquals("proxyuser", System.getProperty("http.proxyUser"));
        assertEquals("proxypass", System.getProperty("http.proxyPassword"));
        assertEquals("secure.proxy", System.getProperty("https.proxyHost"));
        // No HTTPS proxy port is set, so the property stays null.
        assertEquals(null, System.getProperty("https.proxyPort"));
    }
}
