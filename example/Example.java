import java.net.URL;

import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * A user's test as it stands: it asks a local grid for a Chrome session. Run with the agent, the
 * session goes to the hub with the account, platform and capabilities of browserstack.yml.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        // The agent rewrites the RemoteWebDriver constructor, so this grid URL gives way to the
        // hub URL and these options are merged with the configuration's.
        RemoteWebDriver driver = new RemoteWebDriver(new URL("http://localhost:4444/wd/hub"), new ChromeOptions());
        try {
            driver.get("https://www.example.com/");
            System.out.println("Current URL: " + driver.getCurrentUrl());
            System.out.println("Capabilities: " + driver.getCapabilities());
        } finally {
            // Quit runs in finally so the session is closed even when a step above throws.
            driver.quit();
        }
    }
}
