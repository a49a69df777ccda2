package com.browserstack;

import com.browserstack.local.Local;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the Local tunnel for a run and stops it when the JVM exits.
 */
public class LocalFactory {
    private static final Logger logger = LoggerFactory.getLogger(LocalFactory.class);
    /**
     * Holds the tunnel started last; the hook reads it when the JVM exits.
     */
    private static Local local;

    /**
     * Starts the Local tunnel with the given options and registers a shutdown hook that stops it.
     *
     * @param options The Local options, the access key under "key" among them
     * @throws Exception if the tunnel can't be started
     */
    public static void createInstance(HashMap<String, String> options) throws Exception {
        local = new Local();
        local.start(options);
        // The hook runs on a normal exit and on System.exit; the isRunning check skips stopping a
        // tunnel that has already ended.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                if (local.isRunning()) local.stop();
            } catch (Exception e) {
                logger.error("Could not stop BrowserStack Local", e);
            }
        }));
    }
}
