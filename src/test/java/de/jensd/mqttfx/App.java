package de.jensd.mqttfx;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;

/**
 * The program's beans, made by Weld as at start, over a fresh home folder.
 */
public class App implements AutoCloseable {

    public final Path home;
    private final WeldContainer weld;

    private App(Path home) {
        this.home = home;
        this.weld = new Weld().initialize();
    }

    public static App start() throws Exception {
        // The toolkit must be running before Weld makes views.
        Fx.start();
        Path home = Files.createTempDirectory("home");
        // Set before Weld starts, so beans that read user.home use the temporary folder, which
        // configFile also resolves against.
        System.setProperty("user.home", home.toString());
        return new App(home);
    }

    /**
     * Creates or finds a bean; views load their FXML, so call it on the FX thread.
     */
    public <T> T get(Class<T> type) {
        return weld.select(type).get();
    }

    public Path configFile() {
        return home.resolve("MQTT-FX").resolve("mqttfx-config.xml");
    }

    @Override
    public void close() {
        weld.shutdown();
    }
}
