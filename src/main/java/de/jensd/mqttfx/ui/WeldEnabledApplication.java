/*
 * Owns the Weld CDI container for the application: init only creates it, start in a subclass boots
 * it, and stop shuts it down.
 */
package de.jensd.mqttfx.ui;

import javafx.application.Application;

import org.jboss.weld.environment.se.Weld;

public abstract class WeldEnabledApplication extends Application {

    Weld weld;

    @Override
    public void init() throws Exception {
        weld = new Weld();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        weld.shutdown();
    }
}
