package de.jensd.mqttfx.cdi;

import de.jensd.mqttfx.configuration.AppResources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

import javax.annotation.PostConstruct;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

/**
 * Base of the views: a view class loads the FXML file named after it in lower case from its own
 * package (e.g. MainPane loads mainpane.fxml), with the application's resource bundle. The
 * controller named in the FXML is created by CDI, so it can have its dependencies injected.
 */
public abstract class FXMLView {

    @Inject
    private Instance<Object> beans;

    private Parent view;
    private Object controller;

    /**
     * Loads when the view is created, so its controller is in place before anything else runs.
     */
    @PostConstruct
    public void load() {
        // getClass() is the runtime subclass, and a relative name resolves in that class's
        // package, so a subclass of a view looks for its own file rather than its parent's.
        URL fxml = getClass().getResource(getClass().getSimpleName().toLowerCase() + ".fxml");
        FXMLLoader loader = new FXMLLoader(fxml, AppResources.RESOURCE_BUNDLE);
        // Each controller type the FXML names is obtained as a CDI bean; a type with no matching
        // bean makes the load fail.
        loader.setControllerFactory(type -> beans.select(type).get());
        try {
            view = loader.load();
        } catch (IOException ex) {
            // A @PostConstruct method may not throw checked exceptions, so the IOException is
            // wrapped.
            throw new UncheckedIOException("Cannot load " + fxml, ex);
        }
        // Null when the FXML names no controller.
        controller = loader.getController();
    }

    public Parent getView() {
        return view;
    }

    public Object getController() {
        return controller;
    }
}
