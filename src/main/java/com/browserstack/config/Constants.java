package com.browserstack.config;

/**
 * Constants shared by the agent.
 */
public class Constants {

    /**
     * The agent's version, the same as the version in pom.xml.
     */
    public static final String JAVAAGENT_VERSION = "1.0.0";

    /**
     * Frameworks that run every platform inside the test JVM; for any other framework the agent
     * starts one child run per platform.
     */
    public static final String[] SUPPORTED_FRAMEWORKS = {"testng"};

    /**
     * The remote hub that receives every driver session, unless BROWSERSTACK_HUB_URL names another.
     */
    public static final String HUB_URL = "https://hub.browserstack.com/wd/hub";
}
