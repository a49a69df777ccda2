package com.browserstack;

import com.browserstack.config.BrowserStackConfig;
import com.browserstack.config.Constants;
import com.browserstack.config.JavaProperties;
import com.browserstack.utils.UtilityMethods;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BrowserStackJavaAgent is the entry point for a Java agent in the BrowserStack system.
 * It is responsible for initializing the agent in both premain and agentmain methods.
 * The agent is used to manipulate the running Java behavior and inject BrowserStack specific behavior.
 */
public class BrowserStackJavaAgent {
    private static final Logger logger = LoggerFactory.getLogger(BrowserStackJavaAgent.class);
    private static final String javaagentVersion = Constants.JAVAAGENT_VERSION;

    /**
     * The Java agent's premain method to initialize BrowserStack specific behaviors.
     * This method is called before the application's main method.
     *
     * @param agentArgs       Agent arguments passed to the Java agent
     * @param instrumentation Instance of Instrumentation to manipulate the JVM
     * @throws Exception if there's an issue during agent initialization
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) throws Exception {
        initAgent(instrumentation);
    }

    /**
     * The Java agent's agentmain method to initialize BrowserStack specific behaviors.
     * This method is called when the agent is attached to an already running program.
     *
     * @param agentArgs       Agent arguments passed to the Java agent
     * @param instrumentation Instance of Instrumentation to manipulate the JVM
     * @throws Exception if there's an issue during agent initialization
     */
    public static void agentmain(String agentArgs, Instrumentation instrumentation) throws Exception {
        initAgent(instrumentation);
    }

    /**
     * Initializes the agent with BrowserStack specific configuration.
     * This method sets up the transformer to process driver creation.
     *
     * @param instrumentation Instance of Instrumentation to manipulate the JVM
     * @throws Exception if there's an issue during agent initialization
     */
    private static void initAgent(Instrumentation instrumentation) throws Exception {
        String classPath = JavaProperties.getClassPath();
        // Also appends every classpath jar to the system class loader search, so it must run
        // before the transformer is registered and before any class from those jars is needed.
        String seleniumVersion = getSeleniumJarVersion(classPath,instrumentation);
        // Matches any jar path containing "java-client"; an empty string means no such jar was
        // found.
        String appiumVersion = getDependencyJarVersion(classPath,"java-client");

        BrowserStackConfig config = loadConfig();
        config.setSeleniumVersion(seleniumVersion);
        config.setAppiumVersion(appiumVersion);
        // Runs after the versions are set but before the W3C check; putIfAbsent keeps a
        // "browserstackSDK" value the user already gave.
        addBrowserstackSDKCap(config);

        // An empty Selenium version (no selenium-java jar found) is passed as is; the outcome then
        // depends on how isComparableVersionSmall orders an empty string.
        if (UtilityMethods.isComparableVersionSmall(config.getSeleniumVersion(), "3.3.1")) {
            config.setUseW3C(false);
        }

        // When this launches child runs it ends the JVM with System.exit, so the transformer below
        // is only installed in runs that return from here.
        runPlatformsInParallel(config);

        DriverServiceTransformer transformer = new DriverServiceTransformer();
        transformer.init(config);
        instrumentation.addTransformer(transformer);
    }

    /**
     * Runs the platforms specified in the configuration in parallel.
     * Executes the tests in separate threads, then exits with the collected exit code.

     * @param config Configuration for BrowserStack
     */
    private static void runPlatformsInParallel(BrowserStackConfig config) {

        String processCommandLine[] = JavaProperties.getProcessCommandLine();
        ArrayList<Thread> threads = new ArrayList<>();
        int exitCode = 0;
        String platformIndex = (System.getenv("platformIndex")!=null)? System.getenv("platformIndex"): System.getProperty("platformIndex");

        // A set platformIndex marks a child run started for one platform; it must not fan out
        // again or the runs would spawn without end.
        if (platformIndex != null) return;

        // Fans out only when platforms are defined and the framework matches none of
        // SUPPORTED_FRAMEWORKS; those frameworks run in this process instead. Each thread gets the
        // platform's list index as a string, e.g. three platforms give "0", "1", "2".
        if ((config.getPlatforms() != null) && Arrays.stream(Constants.SUPPORTED_FRAMEWORKS).noneMatch(s -> config.getFramework() != null && config.getFramework().contains(s))) for (int i = 0; i < config.getPlatforms().size(); i++) {
            Thread thread = new Thread(new CustomRunner(processCommandLine, String.valueOf(i)));
            thread.start();
            threads.add(thread);
        }
        else return;
        // Waits for every child run before reading the exit code; an interrupt is rethrown
        // unchecked and leaves the remaining threads unjoined.
        threads.forEach(t -> {
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // Children may store an exit code in the shared config; if none does, the process exits
        // with 0.
        if (config.getExitCode()!=null){
            exitCode = config.getExitCode();
        }
        System.exit(exitCode);
    }

    /**
     * Loads and returns the BrowserStack configuration from the environment and YAML file.
     * Ensures that all required fields are set (like userName and accessKey).
     *
     * @return BrowserStackConfig instance with loaded configuration
     * @throws Exception if configuration loading fails or is incomplete
     */
    private static BrowserStackConfig loadConfig() throws Exception {
        // getInstance builds the config only on its first call; later calls return the same
        // object, so the checks below apply to the first load.
        BrowserStackConfig config = BrowserStackConfig.getInstance();

        // Only null is rejected; placeholder values the environment could not replace, such as
        // "YOUR_USERNAME", pass this check.
        if (config.getUserName() == null || config.getAccessKey() == null) {
            throw new Exception("Empty userName or accessKey");
        }
        // Logging level is applied before the first debug line so that line respects the
        // configured level.
        if (config.getLogLevel() != null) UtilityMethods.setLoggingLevel(config.getLogLevel());
        logger.debug("JavaAgent Version {}", javaagentVersion);

        String platformIndex = (System.getenv("platformIndex")!=null)? System.getenv("platformIndex"): System.getProperty("platformIndex");

        // Local is started only in the parent run; child runs carrying platformIndex reuse it. A
        // null browserstackLocal counts as false.
        if (UtilityMethods.castNullToBoolean(config.getBrowserstackLocal()) && (platformIndex == null)) {
            logger.info("Starting BrowserStack Local......");
            // An empty or missing map is replaced so the access key can always be added.
            if (config.getBrowserStackLocalOptions() == null || (config.getBrowserStackLocalOptions().size() <= 0))
                config.setBrowserStackLocalOptions(new HashMap<>());
            // Overwrites any "key" given in the YAML options with the account access key.
            config.getBrowserStackLocalOptions().put("key", config.getAccessKey());
            LocalFactory.createInstance(config.getBrowserStackLocalOptions());
        }
        return config;
    }


    /**
     * Appends every jar of the classpath to the system class loader search and
     * returns the version of selenium-java found among them.
     *
     * @param classpath The user's class path
     * @param instrumentation Instance of Instrumentation to manipulate the JVM
     * @return The selenium-java version, or an empty string if none was found
     * @throws IOException if a jar on the classpath can't be opened
     */
    private static String getSeleniumJarVersion(String classpath, Instrumentation instrumentation) throws IOException {

        // Splits on the platform separator, ":" on Unix and ";" on Windows.
        String[] classpathElementArray = classpath.split(File.pathSeparator);
        String installedSeleniumJarVersion = "";

        for (String classpathElement : classpathElementArray) {
            // Only entries ending in ".jar" (any case) are opened; directories and other files are
            // skipped.
            if(Files.getFileExtension(classpathElement).equalsIgnoreCase("jar")) {

                // A jar path that can't be opened throws IOException and aborts agent start-up.
                JarFile loadedJar = new JarFile(classpathElement);
                instrumentation.appendToSystemClassLoaderSearch(loadedJar);

                // The version is carried through the loop, so with several matching jars the last
                // one on the classpath wins.
                installedSeleniumJarVersion = extractClassPathJarVersion(loadedJar, "selenium-java", classpathElement, installedSeleniumJarVersion);
            }
        }
        return installedSeleniumJarVersion;
    }

    /**
     * Retrieves the version of a specific dependency JAR from the classpath.
     *
     * @param classpath The user's class path
     * @param dependencyName The name of the dependency whose version is to be fetched
     * @return The version of the specified dependency
     * @throws IOException if there's an error accessing the classpath
     */
    public static String getDependencyJarVersion(String classpath,String dependencyName) throws IOException {

        // Unlike getSeleniumJarVersion, this only reads the jars and adds nothing to the class
        // loader search.
        String[] classpathElementArray = classpath.split(File.pathSeparator);
        String installedJarVersion = "";

        for (String classpathElement : classpathElementArray) {
            if(Files.getFileExtension(classpathElement).equalsIgnoreCase("jar")) {
                // Every jar entry is opened, even when its path can't match, since a
                // surefirebooter jar may list the dependency in its manifest.
                JarFile loadedJar = new JarFile(classpathElement);

                installedJarVersion = extractClassPathJarVersion(loadedJar, dependencyName, classpathElement, installedJarVersion);
                loadedJar.close();
            }
        }
        return installedJarVersion;
    }

    /**
     * Extracts the version of the given dependency from the classpath.
     *
     * @param loadedJar Jar file item
     * @param dependencyName The name of the dependency
     * @param classpathElement The class path of the dependency
     * @param installedJarVersion The version of the dependency
     * @return The version of the specified dependency
     */
    public static String extractClassPathJarVersion(JarFile loadedJar, String dependencyName, String classpathElement, String installedJarVersion){
        // Matches on a substring of the path, so a name like "java-client" also matches any path
        // that contains it.
        if(classpathElement.contains(dependencyName)){
            installedJarVersion = UtilityMethods.getVersionNumber(classpathElement);
        }
        else if(classpathElement.contains("surefirebooter")){
            try {
                Manifest mf = loadedJar.getManifest();
                Attributes mainAttributes = mf.getMainAttributes();
                String cp = mainAttributes.getValue("Class-Path");

                if (cp != null) {
                    for (String classFile : cp.split(" ")) {
                        if(Files.getFileExtension(classFile).equalsIgnoreCase("jar")) {
                            if (classFile.contains(dependencyName)) {
                                installedJarVersion = UtilityMethods.getVersionNumber(classFile);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Error encountered while retrieving Dependency {} Version { }", dependencyName, e);
            }
        }
        return installedJarVersion;
    }

    /**
     * Appends Browserstack SDK capabilities to the given BrowserStackConfig.
     *
     * @param config The configuration to modify
     */
    public static void addBrowserstackSDKCap(BrowserStackConfig config) {
        if(config.getCapabilities()!=null && config.getFramework()!=null) {
            // Example: framework "testng" and JAVAAGENT_VERSION "1.0" give "testng-javaagent/1.0".
            String browserstackSDKCap = config.getFramework() + "-javaagent/" + javaagentVersion;
            config.getCapabilities().putIfAbsent("browserstackSDK", browserstackSDKCap);
        }
    }
}
