package com.browserstack.config;

/**
 * Reads properties of the running JVM.
 */
public class JavaProperties {

    /**
     * @return The class path of this JVM (java.class.path).
     */
    public static String getClassPath() {
        return System.getProperty("java.class.path");
    }

    /**
     * @return The working directory of this JVM (user.dir).
     */
    public static String getUserDir() {
        return System.getProperty("user.dir");
    }

    /**
     * Gives this JVM's whole command line, so that a child process started with it repeats the run.
     *
     * @return The java executable followed by every argument, -javaagent included.
     */
    public static String[] getProcessCommandLine() {
        ProcessHandle.Info info = ProcessHandle.current().info();
        // The executable path isn't reported on every system; the fallback is the java of this
        // JVM's own java.home.
        String command = info.command().orElse(System.getProperty("java.home") + "/bin/java");
        // When the arguments are unknown, the child gets only the executable.
        String[] arguments = info.arguments().orElse(new String[0]);
        // One slot more for the executable, e.g. two arguments give a command line of three.
        String[] commandLine = new String[arguments.length + 1];
        commandLine[0] = command;
        System.arraycopy(arguments, 0, commandLine, 1, arguments.length);
        return commandLine;
    }
}
