/*
 * Builds the primary window once the Weld container is up. It loads the stored configuration,
 * installs a close handler that defers to the menu handler, turns off implicit exit, closes the
 * AWT splash screen and then picks the scene. A failed load shows the configuration issues view.
 * Otherwise the configured theme is applied, the main pane is shown, and an optional update check
 * may replace that scene with an update download pane. Last, it loads script actions, restores the
 * window geometry from the UI configuration, shows the stage and adds a menu bar when OS.isMac()
 * is true.
 */
package de.jensd.mqttfx.ui;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.configuration.OS;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;
import de.jensd.mqttfx.ui.configuration.ConfigurationSetup;
import de.jensd.mqttfx.ui.main.MainPane;
import de.jensd.mqttfx.ui.main.MainPaneController;
import de.jensd.mqttfx.ui.theme.Style;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;

import java.awt.SplashScreen;
import java.util.Optional;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StartApp {

    private static final Logger LOGGER = LoggerFactory.getLogger("Start App");

    @Inject
    private MainPane mainPane;

    @Inject
    private ConfigurationSetup configurationIssues;

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private MqttFXClientModel mqttFXClientModel;

    @Inject
    Event<CloseAppEvent> closeAppEvent;
    @Inject

    private ApplicationMenuHandler applicationMenuHandler;

    public void start(final Stage primaryStage, final Application.Parameters parameters) {

        // The result decides which of the two scenes is built below.
        boolean configurationLoaded = mqttFXAppModel.loadConfiguration();
        Scene scene;

        mqttFXAppModel.setPrimaryStage(primaryStage);
        // With implicit exit off, closing the last window no longer ends the JavaFX runtime, so
        // exit must come from a close handler or an explicit Platform.exit.
        Platform.setImplicitExit(false);
        primaryStage.setOnCloseRequest(event -> {
            event.consume();     // Consume the event since the menu handler takes care of closing the app
            applicationMenuHandler.onCloseApp();
        });

        // getSplashScreen returns null when the JVM started without a splash image, hence the
        // check before closing it.
        if (SplashScreen.getSplashScreen() != null) {
            SplashScreen.getSplashScreen().close();
        }

        if (!configurationLoaded) {
            // Closing this window leaves without saving, so the unread file is kept as it is.
            primaryStage.setOnCloseRequest(event -> Platform.exit());
            scene = new Scene(configurationIssues.getView());
            // The geometry set further down from the UI configuration is still applied to this
            // fixed-size window.
            primaryStage.setResizable(false);
        } else {
            // Set before setStyle, so the custom style already carries the configured CSS file
            // when it is the one chosen.
            Style.CUSTOM.setCssResource(mqttFXAppModel.getCustomStyleCssFile());
            LOGGER.info("Style: " + mqttFXAppModel.getStyle());
            ThemeManager.get().setStyle(mqttFXAppModel.getStyle());
            scene = new Scene(mainPane.getView());

            if (mqttFXAppModel.isCheckForUpdatesOnAppStart()) {
                Updater updater = new Updater();
                // The check runs synchronously on the FX thread before the window is shown,
                // comparing the running version with what the menu handler's update URL reports.
                ApplicationStatus applicationStatus = updater.getApplicationStatus(AppInfo.APPLICATION_VERSION, applicationMenuHandler.updateURL().get());
                if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
                    LOGGER.info("An update is availabe.");
                    String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
                    String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
                    String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");
                    OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
                    // The checkbox starts from the current setting, which is always true on this
                    // path. Its final state is stored back whichever button is pressed.
                    dialog.setOptionSeleted(mqttFXAppModel.isCheckForUpdatesOnAppStart());
                    dialog.setHeaderText(messageTitle);
                    dialog.setContentText(message);
                    dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                    ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
                    image.setFitHeight(128);
                    image.setFitWidth(128);
                    dialog.setGraphic(image);
                    dialog.initOwner(scene.getWindow());
                    dialog.initModality(Modality.APPLICATION_MODAL);
                    Optional<ButtonType> response = dialog.showAndWait();
                    mqttFXAppModel.setCheckForUpdatesOnAppStart(dialog.isOptionSelected());
                    // Choosing Yes swaps the main pane scene for the update pane, so the main pane
                    // is not shown in this window.
                    if (response.get() == ButtonType.YES) {
                        UpdatePane updateDownloadPane = new UpdatePane(AppInfo.APPLICATION_VERSION, applicationStatus.getAppcast());
                        scene = new Scene(updateDownloadPane);
                        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
                        scene.getStylesheets().add("/styles/shichimifx.css");
                    }
                }
            }
        }
        // Runs on both branches, after the scene is chosen and before the window is shown.
        mqttFXClientModel.loadScriptActions();
        scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        ((MainPaneController) mainPane.getController()).getTabPaneDetacher().stylesheets(ThemeManager.get().getApplicationStyles());
        primaryStage.setScene(scene);
        primaryStage.setTitle(AppInfo.APPLICATION_NAME + " - " + AppInfo.APPLICATION_VERSION);
        primaryStage.getIcons().add(new Image(getClass().getResourceAsStream(AppInfo.APPLICATION_ICON)));
        // Size and position come from the stored UI configuration and are set before show, so the
        // window opens at the stored place.
        primaryStage.setWidth(mqttFXAppModel.getUIConfiguration().getMainWindowWidth());
        primaryStage.setHeight(mqttFXAppModel.getUIConfiguration().getMainWindowHeight());
        primaryStage.setX(mqttFXAppModel.getUIConfiguration().getMainWindowPosX());
        primaryStage.setY(mqttFXAppModel.getUIConfiguration().getMainWindowPosY());

        primaryStage.show();
        // Runs after the stage is shown; on other systems it adds nothing.
        addApplicationMenu();
    }


    private void addApplicationMenu() {
        if (OS.isMac()) {
            applicationMenuHandler.addOSXMenuBar();
        }
    }
}
