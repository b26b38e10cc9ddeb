/*
 * Boots the JavaFX application. A static block registers the bundled fonts and selects the logging
 * provider, and init adds logging setup and an English default locale. start then hands the
 * primary stage and launch parameters to a StartApp bean taken from the Weld container.
 */
package de.jensd.mqttfx.ui;

import de.jensd.mqttfx.configuration.Logging;
import de.jensd.shichimifx.dialog.Dialogs;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.text.Font;
import javafx.stage.Stage;

public class MQTTFX extends WeldEnabledApplication {

    static {
        // All five fonts share one try, so an IOException from any of them skips the fonts after
        // it. The size 10 only serves the load call.
        try {
            // Pre-load custom fonts
            Font.loadFont(MQTTFX.class.getResource("/fonts/Lato-Bold.ttf").openStream(), 10);
            Font.loadFont(MQTTFX.class.getResource("/fonts/Lato-Regular.ttf").openStream(), 10);
            Font.loadFont(MQTTFX.class.getResource("/fonts/Roboto-Medium.ttf").openStream(), 10);
            Font.loadFont(MQTTFX.class.getResource("/fonts/FiraMono-Regular.otf").openStream(), 10);
            Font.loadFont(MQTTFX.class.getResource("/fonts/FiraMono-Bold.otf").openStream(), 10);

        } catch (IOException ex) {
            Logger.getLogger(MQTTFX.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Set in the static block, which runs before init and start, so the property is in place
        // before the Weld container boots.
        System.setProperty("org.jboss.logging.provider", "slf4j");
    }

    @Override
    public void init() throws Exception {
        // The superclass creates the Weld instance here, so this call must stay before anything
        // that uses weld.
        super.init();
        Logging.get().initLogging();
        Locale.setDefault(Locale.ENGLISH);
    }

    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
            // initialize boots the container, and StartApp is then resolved as a managed bean, so
            // its injected fields are filled before start runs.
            weld.initialize().instance().select(StartApp.class).get().start(primaryStage, getParameters());
        } catch (Exception ex) {
            Dialogs.showException(ex);
            // Without a started application there is no usable window, so the process ends with
            // status 1 after the exception is handed to the dialog.
            System.exit(1);
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
