package com.browserstack.utils;

import ch.qos.logback.classic.Level;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.maven.artifact.versioning.ComparableVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper methods used by the agent and its configuration.
 */
public class UtilityMethods {

    /**
     * The version in a jar's file name: the part after the first "-" that a digit follows, e.g.
     * "selenium-java-4.53.0.jar" gives "4.53.0".
     */
    private static final Pattern JAR_VERSION = Pattern.compile("^.*?-(\\d[^/\\\\]*)\\.jar$", Pattern.CASE_INSENSITIVE);

    /**
     * Tells whether one version orders before another, as Maven orders versions.
     *
     * @param version      The version to compare
     * @param otherVersion The version to compare it with
     * @return true when version orders before otherVersion; an empty version orders before any
     */
    public static boolean isComparableVersionSmall(String version, String otherVersion) {
        // "3.3.0" orders before "3.3.1", and "" orders before both.
        return new ComparableVersion(version).compareTo(new ComparableVersion(otherVersion)) < 0;
    }

    /**
     * Reads the version from a jar's file name.
     *
     * @param jarPath A jar's path, or an entry of a manifest Class-Path
     * @return The version, e.g. "4.53.0" for ".../selenium-java-4.53.0.jar", or "" when the name holds none
     */
    public static String getVersionNumber(String jarPath) {
        // Cuts at the last "/" or "\" so Unix and Windows paths both work; with neither,
        // lastIndexOf gives -1 and the whole string is kept.
        String fileName = jarPath.substring(Math.max(jarPath.lastIndexOf('/'), jarPath.lastIndexOf('\\')) + 1);
        Matcher matcher = JAR_VERSION.matcher(fileName);
        return matcher.matches() ? matcher.group(1) : "";
    }

    /**
     * @param value A Boolean that may be null
     * @return The value, with null taken as false
     */
    public static Boolean castNullToBoolean(Boolean value) {
        // null and false both give false.
        return value != null && value;
    }

    /**
     * Sets the level of logback's root logger.
     *
     * @param level A level name such as "debug" or "info"
     */
    public static void setLoggingLevel(String level) {
        // The cast holds only when logback is the SLF4J binding in use.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        root.setLevel(Level.toLevel(level));
    }
}
