/*
 * Stand-in for the Local tunnel binding (com.browserstack.local.Local). The real binding downloads
 * and runs a binary that connects this machine to the remote service; neither can be had here. This
 * class only checks the access key, keeps the running state and logs what it was given.
 */
package com.browserstack.local;

import java.util.Map;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the Local tunnel: no tunnel is opened.
 */
public class Local {
    private static final Logger logger = LoggerFactory.getLogger(Local.class);
    private boolean running;

    /**
     * Starts the stand-in tunnel.
     *
     * @param options The Local options; "key" holds the access key
     * @throws Exception when "key" is missing or empty
     */
    public void start(Map<String, String> options) throws Exception {
        String key = options.get("key");
        if (key == null || key.isEmpty()) {
            throw new Exception("BrowserStack Local needs an access key");
        }
        running = true;
        logger.info("Local stand-in started with options {} and localIdentifier {}",
                new TreeSet<>(options.keySet()), options.get("localIdentifier"));
    }

    /**
     * @return Whether the stand-in tunnel is running.
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Stops the stand-in tunnel.
     */
    public void stop() {
        running = false;
        logger.info("Local stand-in stopped");
    }
}
