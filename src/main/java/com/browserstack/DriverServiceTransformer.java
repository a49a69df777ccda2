package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.Platform;
import com.browserstack.utils.UtilityMethods;

import java.io.ByteArrayInputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.LoaderClassPath;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites Selenium's RemoteWebDriver so that every driver session goes to the remote hub with the
 * account, the platform and the capabilities of the configuration.
 * <p>
 * Only the injected source names Selenium classes; this class handles capabilities as plain maps,
 * so the agent needs no Selenium at compile time.
 */
public class DriverServiceTransformer implements ClassFileTransformer {
    private static final Logger logger = LoggerFactory.getLogger(DriverServiceTransformer.class);
    private static final String REMOTE_WEB_DRIVER = "org/openqa/selenium/remote/RemoteWebDriver";
    /**
     * $1 and $2 are the constructor's executor and capabilities; javassist inserts this before the
     * super call, so super already sees the hub executor and the merged capabilities. Javassist
     * source has no imports, so every class name is written in full.
     */
    private static final String SESSION_SETUP =
            "$1 = new org.openqa.selenium.remote.HttpCommandExecutor(new java.net.URL(com.browserstack.DriverServiceTransformer.getHubUrl()));"
            + "$2 = new org.openqa.selenium.remote.DesiredCapabilities(com.browserstack.DriverServiceTransformer.mergeCapabilities($2.asMap()));";
    /**
     * Static state shared by every driver in the JVM; the injected code reaches it only through
     * static calls.
     */
    private static BrowserStackConfig config;
    private static String platformIndex;
    /**
     * Round-robin counter, read and advanced only inside the synchronized nextPlatform.
     */
    private static int nextPlatform = 0;

    /**
     * Keeps the configuration and the platformIndex of a child run for the sessions to come.
     *
     * @param config Configuration for BrowserStack
     */
    public void init(BrowserStackConfig config) {
        DriverServiceTransformer.config = config;
        // The environment variable wins over a system property of the same name.
        platformIndex = (System.getenv("platformIndex") != null) ? System.getenv("platformIndex") : System.getProperty("platformIndex");
    }

    /**
     * Injects the session set-up at the start of each RemoteWebDriver constructor that calls super
     * with (CommandExecutor, Capabilities, ...) parameters; every other constructor delegates to one
     * of these.
     *
     * @return The changed RemoteWebDriver class, or null to leave any other class, or a class that
     * could not be changed, as it was
     */
    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        // className is in internal form, with slashes; returning null tells the JVM to keep the
        // original bytes.
        if (!REMOTE_WEB_DRIVER.equals(className)) return null;
        try {
            ClassPool pool = new ClassPool(true);
            // The defining loader is added so the Selenium types in the parameters and the
            // injected source resolve to the ones loaded beside RemoteWebDriver.
            pool.appendClassPath(new LoaderClassPath(loader));
            // The class is built from the bytes being loaded rather than looked up on a class
            // path.
            CtClass driver = pool.makeClass(new ByteArrayInputStream(classfileBuffer));
            for (CtConstructor constructor : driver.getDeclaredConstructors()) {
                CtClass[] parameters = constructor.getParameterTypes();
                // Constructors that call this(...) end up in one that calls super, so injecting
                // into them too would merge twice and use up two platforms for one driver.
                if (constructor.callsSuper() && parameters.length >= 2
                        && parameters[0].getName().equals("org.openqa.selenium.remote.CommandExecutor")
                        && parameters[1].getName().equals("org.openqa.selenium.Capabilities")) {
                    constructor.insertBefore(SESSION_SETUP);
                }
            }
            byte[] bytecode = driver.toBytecode();
            driver.detach();
            return bytecode;
        } catch (Exception e) {
            // On any failure the class loads unchanged and sessions go wherever the test itself
            // points them.
            logger.error("Could not transform {}", className, e);
            return null;
        }
    }

    /**
     * @return The hub URL: the BROWSERSTACK_HUB_URL system property, else the environment variable,
     * else {@link Constants#HUB_URL}
     */
    public static String getHubUrl() {
        String hubUrl = (System.getProperty("BROWSERSTACK_HUB_URL") != null) ? System.getProperty("BROWSERSTACK_HUB_URL") : System.getenv("BROWSERSTACK_HUB_URL");
        return (hubUrl != null) ? hubUrl : Constants.HUB_URL;
    }

    /**
     * Merges a new driver's capabilities with the account, the platform and the capabilities of the
     * configuration: under "bstack:options" when W3C is used, else under the legacy names.
     *
     * @param driverCapabilities The capabilities the driver was created with
     * @return A new map holding the capabilities for the session
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> mergeCapabilities(Map<String, ?> driverCapabilities) {
        // A copy, because the driver's map may be immutable, as Map.of is in the tests.
        HashMap<String, Object> capabilities = new HashMap<>(driverCapabilities);
        // Every call takes a platform, so in round-robin mode each new driver moves the turn on by
        // one.
        Platform platform = nextPlatform();
        if (platform != null) logger.info("Platform {}", platform.getPlatformString());
        // A missing browserstackLocal counts as off.
        boolean local = UtilityMethods.castNullToBoolean(config.getBrowserstackLocal());
        String localIdentifier = (config.getBrowserStackLocalOptions() != null) ? config.getBrowserStackLocalOptions().get("localIdentifier") : null;

        if (config.getUseW3C()) {
            HashMap<String, Object> options = new HashMap<>();
            // The driver's own bstack:options are the base, so entries like seleniumVersion
            // survive; a value there that isn't a map is dropped.
            if (capabilities.get("bstack:options") instanceof Map) options.putAll((Map<String, Object>) capabilities.get("bstack:options"));
            options.put("userName", config.getUserName());
            options.put("accessKey", config.getAccessKey());
            if (platform != null) {
                putIfSet(capabilities, "browserName", platform.getBrowser());
                putIfSet(capabilities, "browserVersion", platform.getBrowserVersion());
                putIfSet(options, "os", platform.getOs());
                putIfSet(options, "osVersion", platform.getOsVersion());
            }
            // Later puts win: shared capabilities override the platform fields, platform
            // capabilities override shared ones, and the Local settings come last. Keys without a
            // W3C name are kept as they are.
            config.getCapabilities().forEach((k, v) -> options.put(BrowserStackConfig.getW3CHashMap().getOrDefault(k, k), v));
            if (platform != null) platform.getCapabilities().forEach((k, v) -> options.put(BrowserStackConfig.getW3CHashMap().getOrDefault(k, k), v));
            if (local) {
                options.put("local", true);
                putIfSet(options, "localIdentifier", localIdentifier);
            }
            capabilities.put("bstack:options", options);
        } else {
            capabilities.put("browserstack.user", config.getUserName());
            capabilities.put("browserstack.key", config.getAccessKey());
            if (platform != null) {
                putIfSet(capabilities, "os", platform.getOs());
                putIfSet(capabilities, "os_version", platform.getOsVersion());
                putIfSet(capabilities, "browser", platform.getBrowser());
                putIfSet(capabilities, "browser_version", platform.getBrowserVersion());
            }
            capabilities.putAll(config.getCapabilities());
            if (platform != null) capabilities.putAll(platform.getCapabilities());
            if (local) {
                // A string here but a boolean true under W3C; the tests check each form.
                capabilities.put("browserstack.local", "true");
                putIfSet(capabilities, "browserstack.localIdentifier", localIdentifier);
            }
        }
        return capabilities;
    }

    /**
     * The platform of this session: the one at platformIndex in a child run, else the next in turn.
     */
    private static synchronized Platform nextPlatform() {
        ArrayList<Platform> platforms = config.getPlatforms();
        if (platforms == null || platforms.isEmpty()) return null;
        // In a child run every session gets the same platform; a non-numeric index or one past the
        // list throws.
        if (platformIndex != null) return platforms.get(Integer.parseInt(platformIndex));
        // With two platforms, calls 1, 2 and 3 get indexes 0, 1 and 0.
        return platforms.get(nextPlatform++ % platforms.size());
    }

    /**
     * A null leaves any value already there, e.g. the driver's own browserName when the platform
     * names no browser.
     */
    private static void putIfSet(Map<String, Object> map, String key, Object value) {
        if (value != null) map.put(key, value);
    }
}
