/*
 * Builds the application's menu bar once after injection and routes its items to windows and
 * dialogs. App, Extras and Help menus call closeApp, the Stages editors and about view, and the
 * update check. closeApp asks for confirmation unless the stored UI configuration says not to ask,
 * then saves the configuration and exits the JavaFX platform. The update check asks an Updater for
 * the status of a fixed version against the appcast URL. It then either offers a download pane or
 * reports that the application is up to date.
 */
package de.jensd.mqttfx.ui;

import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.configuration.ConfigurationManager;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.shichimifx.dialog.Dialogs;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Optional;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationMenu {

    /**
     * Logs under the shared application logger name rather than this class's name.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(AppInfo.APPLICATION_LOGGER);

    @Inject
    private MqttFXAppModel mqttFXAppModel;

    @Inject
    private ConfigurationManager configurationManager;

    @Inject
    private Stages stages;

    @Inject
    Event<CloseAppEvent> closeAppEvent;

    /**
     * Created once in init; getMenuBar hands out this same instance each time.
     */
    private MenuBar menuBar;

    /**
     * Runs after CDI injection, so the handlers wired in createMenuBar can use the injected fields
     * when they are clicked.
     */
    @PostConstruct
    private void init() {
        menuBar = createMenuBar();
    }

    private MenuBar createMenuBar() {
        MenuBar bar = new MenuBar();

        // App menu
        MenuItem exitItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExitApp"));
        // Each item handler consumes its event so it goes no further, then delegates to a public
        // method that can also be called directly.
        exitItem.setOnAction((ActionEvent event) -> {
            event.consume();
            closeApp();
        });
        // META_DOWN maps to Command on macOS and to the Meta key elsewhere.
        exitItem.setAccelerator(new KeyCodeCombination(KeyCode.Q, KeyCombination.META_DOWN));

        // Extras menu

        MenuItem settingsItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.Settings"));
        settingsItem.setOnAction((ActionEvent event) -> {
            event.consume();
            onShowSettingsEditor();
        });
        // Shift+Meta+S; Connection Profiles below uses Shift+Meta+C.
        settingsItem.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.META_DOWN, KeyCodeCombination.SHIFT_DOWN));

        MenuItem connectionProfilesItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.OpenConectionPofilesEditor"));
        connectionProfilesItem.setOnAction((ActionEvent event) -> {
            event.consume();
            onShowConnectionProfilesEditor();

        });
        connectionProfilesItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.META_DOWN, KeyCodeCombination.SHIFT_DOWN));

        // Help menu

        MenuItem checkForUpdatesItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.CheckForUpdates"));
        checkForUpdatesItem.setOnAction((ActionEvent event) -> {
            event.consume();
            onCheckForUpdates();

        });

        MenuItem aboutItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.About"));
        aboutItem.setOnAction((ActionEvent event) -> {
            event.consume();
            onShowAbout();
        });

        // App menu
        Menu fileMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.App"));
        // About sits in the App menu above Exit, set apart by a separator.
        fileMenu.getItems().addAll(aboutItem, new SeparatorMenuItem(), exitItem);

        // Extras menu
        Menu extrasMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Extras"));
        extrasMenu.getItems().addAll(connectionProfilesItem, settingsItem);

        // Help menu
        Menu helpMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Help"));
        helpMenu.getItems().addAll(checkForUpdatesItem);

        bar.getMenus().addAll(fileMenu, extrasMenu, helpMenu);
        return bar;
    }

    /**
     * Shows a confirmation dialog with a "don't ask again" checkbox, persists the checkbox choice
     * and quits the JavaFX application.
     */
    public void closeApp() {
        LOGGER.info("closeApp()");

        String title = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.title");
        String messageLabel = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.message");
        String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.dontAskAgain");
        OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
        dialog.setTitle(title);
        // Pre-ticks the checkbox with the stored flag. When the flag is true the dialog is
        // skipped, and the line that stores isOptionSelected then writes the same true back. This
        // line must therefore come before that write.
        dialog.setOptionSeleted(configurationManager.getUiConfiguration().isDontAskOnExit());
        dialog.setHeaderText(messageLabel);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setIcon("/images/MQTT.fx-icon_48.png");
        if (!configurationManager.getUiConfiguration().isDontAskOnExit()) {
            ButtonType response = dialog.showAndWait().get();
            // Only NO cancels the exit; any other button falls through to saving and exiting.
            if (response == ButtonType.NO) {
                return;
            }
        }
        configurationManager.getUiConfiguration().setDontAskOnExit(dialog.isOptionSelected());
        // The configuration is saved before Platform.exit so the updated flag is written out.
        mqttFXAppModel.saveConfiguration();
        Platform.exit();
    }

    public void onShowConnectionProfilesEditor() {
        stages.showConnectionProfilesEditor();
    }

    public void onShowSettingsEditor() {
        stages.showSettingsEditor();
    }

    public void onShowAbout() {
        stages.showAbout();
    }

    public MenuBar getMenuBar() {
        return menuBar;
    }

    public void onCheckForUpdates() {
        Updater updater = new Updater();
        // This fixed version string is compared against the appcast and also passed to the
        // download pane.
        String currentVersion = "1.0.1";
        // Takes the appcast location from updateURL.
        final ApplicationStatus applicationStatus = updater.getApplicationStatus(currentVersion, updateURL().get());
        if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
            LOGGER.info("An update is availabe.");

            String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
            String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
            String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");
            OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
            dialog.setHeaderText(messageTitle);
            dialog.setContentText(message);
            dialog.setIcon("/images/MQTT.fx-icon_48.png");
            dialog.initModality(Modality.APPLICATION_MODAL);
            final Optional<ButtonType> response = dialog.showAndWait();
            // Only YES opens the download window; any other button just closes the dialog.
            if (response.get() == ButtonType.YES) {
                // The pane gets the current version and the appcast carried by the returned
                // status.
                UpdatePane updateDownloadPane = new UpdatePane(currentVersion, applicationStatus.getAppcast());
                Scene scene = new Scene(updateDownloadPane);
                String css = ThemeManager.APPLICATION_BASE_CSS;
                // Base theme CSS is added first, then the shichimifx sheet. For rules of equal
                // specificity the later sheet wins.
                scene.getStylesheets().addAll(css);
                scene.getStylesheets().add("/styles/shichimifx.css");
                Stage stage = new Stage(StageStyle.UNIFIED);
                stage.setScene(scene);
                stage.show();
            }
        } else {
            // Every status other than UPDATE_AVAILABLE is reported with the up-to-date message.
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setHeaderText(AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.uptodate.message"));
            alert.setGraphic(new ImageView("/images/MQTT.fx-icon_48.png"));
            alert.setTitle("");
            alert.showAndWait();
        }
    }

    /**
     * Wraps the fixed appcast address in an Optional. A MalformedURLException is logged and shown
     * in an exception dialog.
     */
    public Optional<URL> updateURL() {
        URL url = null;
        try {
            url = new URL("https://www.updates.example/apps/mqttfx/appcast.xml");
        } catch (MalformedURLException ex) {
            LOGGER.error(ex.toString());
            Dialogs.showException(ex);
        }
        return Optional.of(url);
    }
}
