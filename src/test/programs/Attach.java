import com.sun.tools.attach.VirtualMachine;

import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/** A test program that loads the agent jar given into its own running JVM, then creates a driver. */
public class Attach {
    public static void main(String[] args) throws Exception {
        // Attaching to its own pid needs -Djdk.attach.allowAttachSelf=true at launch; without it
        // attach throws an IOException.
        VirtualMachine.attach(String.valueOf(ProcessHandle.current().pid())).loadAgent(args[0]);
        new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions()).quit();
    }
}
