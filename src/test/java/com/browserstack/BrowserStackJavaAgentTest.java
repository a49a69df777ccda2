/*
 * Checks parts of the agent's start-up without starting a child JVM. It reads dependency versions
 * from jar names and from a Surefire booter's manifest Class-Path, adds the SDK capability without
 * overriding one the user gave, and applies the Maven version order that decides W3C.
 */
package com.browserstack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.utils.UtilityMethods;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrowserStackJavaAgentTest {

    /**
     * Writes an empty jar whose manifest carries an optional Class-Path; closing the stream on
     * return finishes the jar before its path is used.
     */
    private static String jar(Path dir, String name, String manifestClassPath) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (manifestClassPath != null) manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, manifestClassPath);
        Path jar = dir.resolve(name);
        try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            return jar.toString();
        }
    }

    @Test
    void findsDependencyVersionsInJarNamesAndSurefireManifests(@TempDir Path dir) throws Exception {
        String selenium = jar(dir, "selenium-java-4.53.0.jar", null);
        // Surefire puts the test class path in a booter jar's manifest, so the TestNG version has
        // to be found there, e.g. "testng-7.10.2.jar" gives "7.10.2".
        String booter = jar(dir, "surefirebooter123.jar",
                "file:/repo/org/testng/testng/7.10.2/testng-7.10.2.jar file:/repo/target/test-classes/");

        assertEquals("4.53.0", BrowserStackJavaAgent.getDependencyJarVersion(selenium, "selenium-java"));
        assertEquals("7.10.2", BrowserStackJavaAgent.getDependencyJarVersion(booter, "org/testng/"));
        // Neither the jars nor any manifest entry match, so the result is empty.
        assertEquals("", BrowserStackJavaAgent.getDependencyJarVersion(selenium + File.pathSeparator + booter, "java-client"));
    }

    @Test
    void addsTheSdkCapabilityUnlessTheUserGaveOne() {
        // The configuration is a shared singleton, so the framework and the capability are put
        // back for the other tests.
        BrowserStackConfig config = BrowserStackConfig.getInstance();
        String framework = config.getFramework();
        try {
            config.setFramework("testng");
            config.getCapabilities().remove("browserstackSDK");
            BrowserStackJavaAgent.addBrowserstackSDKCap(config);
            assertEquals("testng-javaagent/" + Constants.JAVAAGENT_VERSION, config.getCapabilities().get("browserstackSDK"));

            config.getCapabilities().put("browserstackSDK", "users-sdk");
            BrowserStackJavaAgent.addBrowserstackSDKCap(config);
            assertEquals("users-sdk", config.getCapabilities().get("browserstackSDK"));
        } finally {
            config.setFramework(framework);
            config.getCapabilities().remove("browserstackSDK");
        }
    }

    @Test
    void w3cIsSwitchedOffBelowSelenium331AndWithoutSelenium() {
        // An empty version, as read when no Selenium jar is found, orders before 3.3.1, so W3C is
        // switched off; an equal version does not count as smaller.
        assertTrue(UtilityMethods.isComparableVersionSmall("", "3.3.1"));
        assertTrue(UtilityMethods.isComparableVersionSmall("3.3.0", "3.3.1"));
        assertFalse(UtilityMethods.isComparableVersionSmall("3.3.1", "3.3.1"));
        assertFalse(UtilityMethods.isComparableVersionSmall("4.53.0", "3.3.1"));
    }
}
