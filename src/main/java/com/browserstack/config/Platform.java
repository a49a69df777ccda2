package com.browserstack.config;

import java.util.HashMap;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * One entry of the platforms list in browserstack.yml: the operating system, browser or device a
 * run's sessions ask for, and the capabilities given for that platform alone.
 */
public class Platform {
    private String os;
    private String osVersion;
    private String browser;
    private String browserVersion;
    /**
     * Has no getter; it only shows up in the platform string.
     */
    private String device;
    private HashMap<String, Object> capabilities;
    /**
     * Not refreshed by the setters; setPlatformString has to be called after all fields are set.
     */
    private String platformString;

    /**
     * @return The operating system.
     */
    public String getOs() {
        return os;
    }

    /**
     * @param os The operating system to set.
     */
    public void setOs(String os) {
        this.os = os;
    }

    /**
     * @return The operating system version.
     */
    public String getOsVersion() {
        return osVersion;
    }

    /**
     * @param osVersion The operating system version to set.
     */
    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * @return The browser name.
     */
    public String getBrowser() {
        return browser;
    }

    /**
     * @param browser The browser name to set.
     */
    public void setBrowser(String browser) {
        this.browser = browser;
    }

    /**
     * @return The browser version.
     */
    public String getBrowserVersion() {
        return browserVersion;
    }

    /**
     * @param browserVersion The browser version to set.
     */
    public void setBrowserVersion(String browserVersion) {
        this.browserVersion = browserVersion;
    }

    /**
     * @param device The device name to set.
     */
    public void setDevice(String device) {
        this.device = device;
    }

    /**
     * @return The capabilities given for this platform alone.
     */
    public HashMap<String, Object> getCapabilities() {
        // The map is returned as held, so changing it changes this platform.
        return capabilities;
    }

    /**
     * @param capabilities The capabilities given for this platform alone.
     */
    public void setCapabilities(HashMap<String, Object> capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * Builds a readable name from the fields set so far, e.g. "Windows 11 chrome latest".
     */
    public void setPlatformString() {
        // Null fields are skipped and the device sits between OS and browser; os "OS X", osVersion
        // "Sonoma" and browser "safari" give "OS X Sonoma safari".
        platformString = Stream.of(os, osVersion, device, browser, browserVersion)
                .filter(Objects::nonNull).collect(Collectors.joining(" "));
    }

    /**
     * @return The readable name built by {@link #setPlatformString()}.
     */
    public String getPlatformString() {
        return platformString;
    }
}
