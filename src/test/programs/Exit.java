/** A trivial test program for the end-to-end runs: it exits with the code given. */
public class Exit {
    public static void main(String[] args) {
        // A missing or non-numeric argument throws instead, so the JVM exits with status 1.
        System.exit(Integer.parseInt(args[0]));
    }
}
