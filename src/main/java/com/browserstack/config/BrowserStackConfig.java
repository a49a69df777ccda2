package com.browserstack.config;

import com.browserstack.BrowserStackJavaAgent;
import com.browserstack.utils.UtilityMethods;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * The BrowserStackConfig class encapsulates the configuration settings required for executing tests on the BrowserStack platform.
 * <p>
 * This class is responsible for loading the configuration from the provided YAML file, environment variables or system properties and
 * providing methods to access and modify these configurations.
 */
public class BrowserStackConfig {

    private static final Logger logger = LoggerFactory.getLogger(BrowserStackConfig.class);
    private static BrowserStackConfig instance = null;
    private String userName;
    private String accessKey;
    private Boolean browserstackLocal;
    private String logLevel;
    private String seleniumVersion;
    private String appiumVersion;
    private HashMap<String, String> browserStackLocalOptions;
    private Boolean useW3C;
    private HashMap<String, Object> capabilities;
    private ArrayList<Platform> platforms;
    private Integer numberOfParallels;
    private String framework;
    public Integer exitCode;
    private static HashMap<String,String> w3cCaps;
    private static HashMap<String,String> localOptionNames;
    public Integer getExitCode() {
        return exitCode;
    }
    public void setExitCode(Integer exitCode) {
        this.exitCode = exitCode;
    }

    static {
        w3cCaps = new HashMap<>();
        localOptionNames = new HashMap<>();
        try (InputStream w3cJson = ClassLoader.getSystemResourceAsStream("w3CCaps.json");
            InputStreamReader w3cJsonStream = new InputStreamReader(w3cJson, StandardCharsets.UTF_8);
            InputStream localOptionJson = ClassLoader.getSystemResourceAsStream("localOptions.json");
            InputStreamReader localOptionJsonStream = new InputStreamReader(localOptionJson, StandardCharsets.UTF_8)) {

            JSONParser parser = new JSONParser();
            JSONObject w3cCapsObject = (JSONObject)parser.parse(w3cJsonStream);
            w3cCaps = new ObjectMapper().convertValue(w3cCapsObject, HashMap.class);
            JSONObject localOptionObject = (JSONObject) parser.parse(localOptionJsonStream);
            localOptionNames = new ObjectMapper().convertValue(localOptionObject, HashMap.class);
        } catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Private constructor to enforce singleton pattern.
     */
    private BrowserStackConfig() {
    }

    /**
     * Get the singleton instance of the configuration.
     *
     * @return The BrowserStackConfig instance.
     */
    public static synchronized BrowserStackConfig getInstance() {
        // The first caller builds and fills the shared instance, and every later call waits for it
        // and gets it back with no re-read.
        if (instance == null) {
            instance = new BrowserStackConfig();
        } else {
            return instance;
        }
        // browserstack.yaml in the working directory takes precedence over browserstack.yml; if
        // neither exists, readYamlFile logs an error and the map stays empty.
        File configYaml = new File(JavaProperties.getUserDir() + "/browserstack.yaml");
        if (!configYaml.exists()) {
            configYaml = new File(JavaProperties.getUserDir() + "/browserstack.yml");
        }

        Map<String, Object> configProps = new HashMap<>();
        configProps = readYamlFile(configYaml, configProps);

        HashMap<String, Object> customBrowserStackCapabilities = new HashMap<>();
        // These defaults come before the YAML loop so that the useW3C and parallelsPerPlatform
        // keys can override them.
        instance.setUseW3C(true);
        instance.setNumberOfParallels(1);

        String testngVersion = null;
        try {
            String classpath = JavaProperties.getClassPath();

            String fileSeparator = System.getProperty("file.separator");
            // Outside surefire the path pattern uses the platform file separator; a surefire
            // booter manifest always uses "/", hence the fixed "org/testng/".
            if(fileSeparator!=null && !classpath.contains("surefirebooter")){
                testngVersion = BrowserStackJavaAgent.getDependencyJarVersion(classpath, "org" + fileSeparator + "testng" + fileSeparator);
            } else{
                testngVersion = BrowserStackJavaAgent.getDependencyJarVersion(classpath, "org/testng/");
            }
        } catch (Exception ignore) {
        }

        // A non-empty TestNG version selects "testng", otherwise "java"; a "framework" key in the
        // YAML overrides either.
        if (testngVersion != null && !testngVersion.isEmpty()) {
            instance.setFramework("testng");
            logger.info("Detected Framework {}", instance.getFramework());
        } else {
            instance.setFramework("java");
        }

        for (Map.Entry<String, Object> node : configProps.entrySet()) {
            String property = node.getKey();
            Object value = node.getValue();

            if (property.equalsIgnoreCase("userName") || property.equalsIgnoreCase("browserstack.user")) {
                instance.setUserName(String.valueOf(value));
            } else if (property.equalsIgnoreCase("accessKey") || property.equalsIgnoreCase("browserstack.key")) {
                instance.setAccessKey(String.valueOf(value));
            } else if (property.equalsIgnoreCase("browserstackLocal") || property.equalsIgnoreCase("local")) {
                // A non-Boolean value (e.g. the string "true") throws ClassCastException and stops
                // the whole configuration load.
                instance.setBrowserstackLocal((Boolean) value);
            } else if (property.equalsIgnoreCase("browserStackLocalOptions") || property.equalsIgnoreCase("localOptions")) {
                // Reads the raw YAML keys rather than the instance field, so local options are
                // kept whatever order the keys come in.
                Boolean browserstackLocalYaml = UtilityMethods.castNullToBoolean((Boolean) configProps.get("browserstackLocal"));
                Boolean localYaml = UtilityMethods.castNullToBoolean((Boolean) configProps.get("local"));

                // Options are dropped unless local is switched on in the YAML itself; turning
                // local on through the environment alone does not bring them back.
                if (browserstackLocalYaml || localYaml) {
                    HashMap<String,String> browserStackLocalOptions = new HashMap<>();
                    if(value instanceof ArrayList) {
                        ((ArrayList<?>) value).forEach(item -> {
                            ((Map<String, Object>)item).forEach((k,v)->{
                                // Renames keys through localOptions.json, keeps unknown keys as
                                // they are, and stringifies values, e.g. an int 5 becomes "5".
                                browserStackLocalOptions.put(localOptionNames.getOrDefault(k, k),String.valueOf(v));
                            });
                        });
                    } else if(value instanceof LinkedHashMap){
                        HashMap<String, Object> map = new ObjectMapper().convertValue(value,HashMap.class);
                        map.forEach((k,v)->{
                            browserStackLocalOptions.put(localOptionNames.getOrDefault(k, k),String.valueOf(v));
                        });
                    }
                    instance.setBrowserStackLocalOptions(browserStackLocalOptions);
                }
            } else if (property.equalsIgnoreCase("useW3C")) {
                instance.setUseW3C((Boolean) value);
            } else if (property.equalsIgnoreCase("platforms")) {
                ArrayList<Platform> platformList = new ArrayList<>();
                ArrayList<?> allPlatforms = (ArrayList<?>) value;
                allPlatforms.forEach(item -> {
                    Platform platform = new Platform();
                    HashMap<String, Object> platformSpecificCaps = new HashMap<>();
                    ((Map<String, Object>) item).forEach((k, v) -> {
                        if (k.equalsIgnoreCase("os")) {
                            platform.setOs(String.valueOf(v));
                        } else if (k.equalsIgnoreCase("os_version") || k.equalsIgnoreCase("osVersion")) {
                            platform.setOsVersion(String.valueOf(v));
                        } else if (k.equalsIgnoreCase("browser") || k.equalsIgnoreCase("browserName")) {
                            platform.setBrowser(String.valueOf(v));
                        } else if (k.equalsIgnoreCase("browser_version") || k.equalsIgnoreCase("browserVersion")) {
                            platform.setBrowserVersion(String.valueOf(v));
                        } else if (k.equalsIgnoreCase("device")) {
                            platform.setDevice(String.valueOf(v));
                            platformSpecificCaps.put(k, v);
                        } else {
                            platformSpecificCaps.put(k, v);
                        }
                        // Runs after every key so the platform string reflects the fields set so
                        // far; the final call sees them all.
                        platform.setPlatformString();
                    });
                    platform.setCapabilities(platformSpecificCaps);
                    platformList.add(platform);
                });
                // This only logs; the parallel count keeps its default of 1 set above.
                if ((configProps.get("parallelsPerPlatform")==null) && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(s -> instance.getFramework() != null && instance.getFramework().contains(s))) {
                    logger.info("parallelsPerPlatform was not defined and has been set to 1 (Default)");
                }
                instance.setPlatforms(platformList);
            } else if (property.equalsIgnoreCase("httpProxy") || property.equalsIgnoreCase("httpsProxy")) {
                setProxy(value.toString());
            } else if (property.equalsIgnoreCase("logLevel")) {
                instance.setLogLevel(String.valueOf(value));
            } else if (property.equalsIgnoreCase("parallelsPerPlatform")) {
                // Tested on the raw YAML keys, so the key order in the file does not matter.
                if ((configProps.containsKey("platforms"))) {
                    instance.setNumberOfParallels(Integer.valueOf(value.toString()));
                } else {
                    logger.warn("parallelsPerPlatform was ignored as platforms object was not defined");
                }
            } else if (property.equalsIgnoreCase("framework")) {
                // Warns only when the given value names a supported framework that differs from
                // the detected one; the given value is applied either way.
                if (!instance.getFramework().equalsIgnoreCase(String.valueOf(value)) && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).anyMatch(s -> String.valueOf(value).contains(s)))
                    logger.warn("Framework Detected Mismatch, Framework Detected - {} but Framework provided in browserstack.yml - {}", instance.getFramework(), value);
                instance.setFramework(value == null ? null : value.toString());
            } else {
                // Any key not handled above is passed through unchanged as a capability.
                customBrowserStackCapabilities.put(property, value);
            }
        }
        if (!configProps.containsKey("platforms") && !configProps.containsKey("parallelsPerPlatform")) {
            logger.info("Few SDK features were not activated as platforms object was not defined");
        }
        instance.setCapabilities(customBrowserStackCapabilities);

        // Runs last so environment and system properties fill only what the YAML left unset or as
        // placeholders.
        setPropertiesFromEnvVariables(instance);
        return instance;
    }

    /**
     * @return The BrowserStack username.
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName The BrowserStack username to set.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return The BrowserStack access key.
     */
    public String getAccessKey() {
        return accessKey;
    }

    /**
     * @param accessKey The BrowserStack access key to set.
     */
    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    /**
     * @return Whether BrowserStack Local is enabled.
     */
    public Boolean getBrowserstackLocal() {
        return browserstackLocal;
    }

    /**
     * @param browserstackLocal Set whether BrowserStack Local is enabled or not.
     */
    public void setBrowserstackLocal(Boolean browserstackLocal) {
        this.browserstackLocal = browserstackLocal;
    }

    /**
     * @return A map containing options for BrowserStack Local.
     */
    public HashMap<String, String> getBrowserStackLocalOptions() {
        return browserStackLocalOptions;
    }

    /**
     * @param browserStackLocalOptions Map containing options for BrowserStack Local.
     */
    public void setBrowserStackLocalOptions(HashMap<String, String> browserStackLocalOptions) {
        this.browserStackLocalOptions = browserStackLocalOptions;
    }

    /**
     * @return Whether to use W3C or OSS protocol.
     */
    public Boolean getUseW3C() {
        return useW3C;
    }

    /**
     * @param useW3C Set whether to use W3C or OSS protocol.
     */
    public void setUseW3C(Boolean useW3C) {
        this.useW3C = useW3C;
    }

    /**
     * @return A map of custom BrowserStack capabilities.
     */
    public HashMap<String, Object> getCapabilities() {
        return capabilities;
    }

    /**
     * @param capabilities Map of custom BrowserStack capabilities to set.
     */
    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * @return List of platform configurations.
     */
    public ArrayList<Platform> getPlatforms() {
        return platforms;
    }

    /**
     * @param platforms List of platform configurations to set.
     */
    public void setPlatforms(ArrayList<Platform> platforms) {
        this.platforms = platforms;
    }

    /**
     * @return The log level for BrowserStack.
     */
    public String getLogLevel() {
        return logLevel;
    }

    /**
     * @param logLevel Set the log level for BrowserStack.
     */
    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * @return The Selenium version.
     */
    public String getSeleniumVersion() {
        return seleniumVersion;
    }

    /**
     * @param seleniumVersion Set the Selenium version.
     */
    public void setSeleniumVersion(String seleniumVersion) {
        this.seleniumVersion = seleniumVersion;
    }

    /**
     * @return The Appium version.
     */
    public String getAppiumVersion() {
        return appiumVersion;
    }

    /**
     * @param appiumVersion Set the Appium version.
     */
    public void setAppiumVersion(String appiumVersion) {
        this.appiumVersion = appiumVersion;
    }

    /**
     * @return A map containing W3C capabilities.
     */
    public static HashMap<String, String> getW3CHashMap() {
        return w3cCaps;
    }

    /**
     * @param w3cCaps Map containing W3C capabilities to set.
     */
    public static void setW3CHashMap(HashMap<String, String> w3cCaps) {
        BrowserStackConfig.w3cCaps = w3cCaps;
    }

    /**
     * @return Number of parallel tests to run.
     */
    public Integer getNumberOfParallels() {
        return numberOfParallels;
    }

    /**
     * @param numberOfParallels Number of parallel tests to run.
     */
    public void setNumberOfParallels(Integer numberOfParallels) {
        this.numberOfParallels = numberOfParallels;
    }

    /**
     * @return The testing framework in use.
     */
    public String getFramework() {
        return framework;
    }

    /**
     * @param framework The testing framework to set.
     */
    public void setFramework(String framework) {
        this.framework = framework;
    }


    /**
     * Reads the contents of a YAML file and populates the provided config map.
     * <p>
     * This method uses the SnakeYAML library to parse the YAML file.
     * <p>
     * If there is an error reading the file or parsing its contents, an error message will be logged.
     *
     * @param configYaml The YAML file to be read.
     * @param config     The map to populate with configuration settings from the YAML file.
     * @return Populated configuration map.
     */
    private static Map<String, Object> readYamlFile(File configYaml, Map<String, Object> config) {
        try (InputStream inputStream = Files.newInputStream(configYaml.toPath())) {
            Yaml yaml = new Yaml();
            // An empty file loads as null, and putAll then throws; this is caught and logged,
            // leaving the map empty.
            Map<String, Object> data = yaml.load(inputStream);
            config.putAll(data);
        } catch (Exception ex) {
            logger.error(String.format("Malformed browserstack.yml file - %s.", ex));
        }
        return config;
    }

    /**
     * Fills in configuration settings from system properties or environment variables
     * where the YAML file left them unset or as placeholders.
     * <p>
     * A system property takes precedence over the environment variable of the same name.
     *
     * @param config The instance to be set with properties from env variables.
     */
    private static void setPropertiesFromEnvVariables(BrowserStackConfig config) {

        Map<String, String> env = System.getenv();
        if (env == null) {
            return;
        }

        String username = System.getProperty("BROWSERSTACK_USERNAME");
        // A system property wins over the environment variable; a username is replaced only when
        // null or left as a placeholder.
        if ((config.getUserName() == null || config.getUserName().equalsIgnoreCase("YOUR_USERNAME") || config.getUserName().equalsIgnoreCase("BROWSERSTACK_USERNAME")) && (username != null || env.containsKey("BROWSERSTACK_USERNAME"))) {
            config.setUserName(((username != null) ? username : env.get("BROWSERSTACK_USERNAME")));
        }

        String accessKey = System.getProperty("BROWSERSTACK_ACCESS_KEY");
        if ((config.getAccessKey() == null || config.getAccessKey().equalsIgnoreCase("YOUR_ACCESS_KEY") || config.getAccessKey().equalsIgnoreCase("BROWSERSTACK_ACCESS_KEY")) && (accessKey != null || env.containsKey("BROWSERSTACK_ACCESS_KEY"))) {
            config.setAccessKey(((accessKey != null) ? accessKey : env.get("BROWSERSTACK_ACCESS_KEY")));
        }
        if (config.getCapabilities() != null) {
            String buildName = System.getProperty("BROWSERSTACK_BUILD_NAME");
            if ((config.getCapabilities().get("buildName") == null) && (config.getCapabilities().get("build") == null) && (buildName != null || env.containsKey("BROWSERSTACK_BUILD_NAME"))) {
                buildName = ((buildName != null) ? buildName : env.get("BROWSERSTACK_BUILD_NAME"));
                // The key follows the protocol: "buildName" for W3C and "build" otherwise. A build
                // set under either key is never overwritten.
                if(config.getUseW3C()) config.getCapabilities().put("buildName", buildName);
                else config.getCapabilities().put("build", buildName);
            }
        }

        String browserstackLocal = System.getProperty("BROWSERSTACK_LOCAL");
        if ((config.getBrowserstackLocal() == null) && (browserstackLocal != null || env.containsKey("BROWSERSTACK_LOCAL"))) {
            browserstackLocal = ((browserstackLocal != null) ? browserstackLocal : env.get("BROWSERSTACK_LOCAL"));
            config.setBrowserstackLocal(Boolean.valueOf(browserstackLocal));
        }

        if (config.getBrowserStackLocalOptions() != null) {
            String localIdentifier = System.getProperty("BROWSERSTACK_LOCAL_IDENTIFIER");
            if (!config.getBrowserStackLocalOptions().containsKey("localIdentifier") && (localIdentifier != null || env.containsKey("BROWSERSTACK_LOCAL_IDENTIFIER"))) {
                localIdentifier = ((localIdentifier != null) ? localIdentifier : env.get("BROWSERSTACK_LOCAL_IDENTIFIER"));
                config.getBrowserStackLocalOptions().put("localIdentifier", localIdentifier);
            }
        }

        String httpProxy = System.getProperty("HTTP_PROXY");
        String httpProxyHost = System.getProperty("http.proxyHost");
        String httpsProxy = System.getProperty("HTTPS_PROXY");
        String httpsProxyHost = System.getProperty("https.proxyHost");

        // Only one proxy is set from the environment, HTTP before HTTPS, and none when the
        // matching JVM proxyHost property is already set.
        if (httpProxyHost == null && (httpProxy != null || env.containsKey("HTTP_PROXY"))) {
            httpProxy = ((httpProxy != null) ? httpProxy : env.get("HTTP_PROXY"));
            setProxy(httpProxy);
        } else if (httpsProxyHost == null && (httpsProxy != null || env.containsKey("HTTPS_PROXY"))) {
            httpsProxy = ((httpsProxy != null) ? httpsProxy : env.get("HTTPS_PROXY"));
            setProxy(httpsProxy);
        }
    }

    /**
     * Sets proxy properties in the system based on the given proxy URL.
     * <p>
     * This method parses the provided proxy URL to extract relevant proxy details including the protocol,
     * host, port, username, and password. It then sets these details as system properties.
     *
     * @param proxyURL The URL with proxy details.
     */
    private static void setProxy(String proxyURL) {
        String[] schemeParts = proxyURL.split("://");
        // A URL with no scheme is taken as an HTTP proxy.
        String proxyType = (schemeParts.length > 1) ? schemeParts[0] : "http";
        String withoutProtocol = schemeParts[schemeParts.length - 1];
        String[] atParts = withoutProtocol.split("@");
        // Splitting on "@" and taking the last part lets the password itself contain "@".
        String hostAndPort = atParts[atParts.length - 1].split("/")[0];
        String[] hostParts = hostAndPort.split(":");
        String host = hostParts[0];
        String port = (hostParts.length > 1) ? hostParts[1] : null;
        System.getProperties().put(proxyType + ".proxyHost", host);
        // Without a port the JVM's default proxy port for the scheme applies.
        if (port != null) System.getProperties().put(proxyType + ".proxyPort", port);
        // Credentials are only present when the URL has a "user:password@" part
        if (atParts.length > 1) {
            // Rejoins the earlier parts so an "@" inside the credentials survives; only the first
            // ":" separates user from password, so the password may hold ":" too.
            String userDetails = String.join("@", ArrayUtils.remove(atParts, atParts.length - 1));
            String[] userParts = userDetails.split(":", 2);
            String username = userParts[0];
            String password = (userParts.length > 1) ? userParts[1] : "";
            System.getProperties().put(proxyType + ".proxyUser", username);
            System.getProperties().put(proxyType + ".proxyPassword", password);
        }
    }
}
