package com.browserstack;

import com.browserstack.config.BrowserStackConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the test command once for one platform, as a child process.
 */
public class CustomRunner implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(CustomRunner.class);
    private final String[] processCommandLine;
    private final String platformIndex;

    /**
     * @param processCommandLine The command line of the run to repeat
     * @param platformIndex      The index of the platform in the configuration, e.g. "0"
     */
    public CustomRunner(String[] processCommandLine, String platformIndex) {
        this.processCommandLine = processCommandLine;
        this.platformIndex = platformIndex;
    }

    /**
     * Starts the command in the same working directory with the environment variable platformIndex
     * set, passes its output through and waits for it. A non-zero exit code is stored in the
     * configuration; a child that can't be started counts as 1.
     */
    @Override
    public void run() {
        try {
            // inheritIO shows the child's output in this console and leaves no pipe that could
            // fill up and stall the child.
            ProcessBuilder processBuilder = new ProcessBuilder(processCommandLine).inheritIO();
            // The child's agent reads this variable and sends every session of that run to the one
            // platform at this index.
            processBuilder.environment().put("platformIndex", platformIndex);
            int exitCode = processBuilder.start().waitFor();
            // Only failures are stored, so a passing platform never overwrites a failed platform's
            // code with zero.
            if (exitCode != 0) {
                BrowserStackConfig.getInstance().setExitCode(exitCode);
            }
        } catch (Exception e) {
            logger.error("Could not run platform {}", platformIndex, e);
            // Start and wait errors also end the run as a failure.
            BrowserStackConfig.getInstance().setExitCode(1);
        }
    }
}
