/*
 * Builds the application's menu items once after injection and wires each one to a handler. Later
 * it arranges them into either a native macOS menu bar or an in-window menu bar. Most handlers
 * pass the work to the injected Stages to open editors and assistants. Closing the app and
 * checking for updates are handled here, with dialogs whose choices are written back into the app
 * model. init must run before either layout method. Because the layout methods add to shared menus
 * and to one lazily created MenuBar, one layout call per instance is expected.
 */
package de.jensd.mqttfx.ui;

import de.codecentric.centerdevice.platform.osx.NSMenuBarAdapter;
import de.dimaki.refuel.updater.boundary.Updater;
import de.dimaki.refuel.updater.entity.ApplicationStatus;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.configuration.OS;
import de.jensd.mqttfx.exchange.AppDataExchangeUtil;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.shichimifx.dialog.Dialogs;
import de.jensd.shichimifx.dialog.OptionCheckBoxDialog;
import de.jensd.shichimifx.refuel.UpdatePane;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Paths;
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
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import javax.annotation.PostConstruct;
import javax.enterprise.event.Event;
import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ApplicationMenuHandler {

    private static final Logger LOGGER = LoggerFactory.getLogger(AppInfo.APPLICATION_LOGGER);
    /**
     * Supplies the UI configuration, the last chosen directory and the update-on-start flag, and
     * saves the configuration on exit.
     */
    @Inject
    private MqttFXAppModel mqttFXAppModel;
    /**
     * Opens the editor and assistant windows that most menu handlers pass their work to.
     */
    @Inject
    private Stages stages;
    @Inject
    private AppDataExchangeUtil appDataExchangeUtil;
    @Inject
    Event<CloseAppEvent> closeAppEvent;

    /**
     * Created on first use by getMenuBar, so whichever layout runs fills this one bar.
     */
    private MenuBar menuBar;
    /**
     * Built in init; a menu item is placed into a menu only when a layout method runs.
     */
    private MenuItem settingsMenuItem;
    private MenuItem exitMenuItem;
    private MenuItem connectionProfilesMenuItem;
    private MenuItem checkForUpdatesMenuItem;
    private MenuItem aboutMenuItem;
    private MenuItem importTopicsMenuItem;
    private MenuItem exportTopicsMenuItem;
    private MenuItem createTopicsImportTemplateMenuItem;
    private MenuItem importConnectionProfilesMenuItem;
    private MenuItem exportConnectionProfilesMenuItem;
    /**
     * Both layouts fill these two submenus and place them in Extras after the connection profiles
     * item.
     */
    private Menu importMenu;
    private Menu exportMenu;

    /**
     * Runs after injection. Labels come from the resource bundle, and each action consumes its
     * event before calling the matching handler.
     */
    @PostConstruct
    public void init() {
        importMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Import"));
        exportMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Export"));

        importConnectionProfilesMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ImportConnectionProfiles"));
        importConnectionProfilesMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onImportConnectionProfiles();
        });
        exportConnectionProfilesMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExportConnectionProfiles"));
        exportConnectionProfilesMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onExportConnectionProfiles();
        });
        importTopicsMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ImportTopics"));
        importTopicsMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onImportAssistant();
        });
        exportTopicsMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExportTopics"));
        exportTopicsMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onExportAssistant();
        });

        createTopicsImportTemplateMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.CreateTopicsImportTemplate"));
        createTopicsImportTemplateMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            // The menu passes no parent window; onCreateTopicsConentImportTemplate hands that null
            // on unchanged.
            onCreateTopicsConentImportTemplate(null);
        });

        exitMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.ExitApp"));
        exitMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onCloseApp();
        });
        // SHORTCUT is Command on macOS and Ctrl on other platforms.
        exitMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.Q, KeyCombination.SHORTCUT_DOWN));

        settingsMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.Settings"));
        settingsMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onShowSettingsEditor();
        });
        // Unlike Exit, this item and the profiles editor also need Shift, giving Shortcut+Shift+S
        // here and Shortcut+Shift+C below.
        settingsMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN, KeyCodeCombination.SHIFT_DOWN));

        connectionProfilesMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.OpenConectionPofilesEditor"));
        connectionProfilesMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onShowConnectionProfilesEditor();
        });
        connectionProfilesMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.C, KeyCombination.SHORTCUT_DOWN, KeyCodeCombination.SHIFT_DOWN));

        checkForUpdatesMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.CheckForUpdates"));
        checkForUpdatesMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onCheckForUpdates();
        });

        aboutMenuItem = new MenuItem(AppResources.RESOURCE_BUNDLE.getString("menubar.menuitem.About"));
        aboutMenuItem.setOnAction((ActionEvent t) -> {
            t.consume();
            onShowAbout();
        });

    }

    /**
     * Puts About, Settings and Exit in a first menu named after the application. It then hands the
     * finished bar to NSMenuBarAdapter so it appears as the native macOS menu bar.
     */
    public void addOSXMenuBar() {

        importMenu.getItems().addAll(importConnectionProfilesMenuItem,
                                     importTopicsMenuItem,
                                     new SeparatorMenuItem(),
                                     createTopicsImportTemplateMenuItem);
        exportMenu.getItems().addAll(exportConnectionProfilesMenuItem,
                                     exportTopicsMenuItem);
        Menu appMenu = new Menu(AppInfo.APPLICATION_NAME);
        appMenu.getItems().addAll(aboutMenuItem,
                                  new SeparatorMenuItem(),
                                  settingsMenuItem,
                                  new SeparatorMenuItem(),
                                  exitMenuItem);
        Menu extrasMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Extras"));
        extrasMenu.getItems().addAll(connectionProfilesMenuItem,
                                     new SeparatorMenuItem(),
                                     importMenu,
                                     exportMenu);
        Menu helpMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Help"));
        helpMenu.getItems().addAll(checkForUpdatesMenuItem);
        getMenuBar().getMenus().addAll(appMenu, extrasMenu, helpMenu);

        // No pane is involved on this path; the bar is shown only through the adapter.
        new NSMenuBarAdapter().setMenuBar(getMenuBar());

    }

    /**
     * Non-macOS layout: About and Exit go into File, and Settings moves into Extras beside the
     * connection profiles editor.
     */
    public void addDefaultMenuBar(Pane pane) {

        importMenu.getItems().addAll(importConnectionProfilesMenuItem,
                                     importTopicsMenuItem,
                                     new SeparatorMenuItem(),
                                     createTopicsImportTemplateMenuItem);
        exportMenu.getItems().addAll(exportConnectionProfilesMenuItem,
                exportTopicsMenuItem);
        Menu fileMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.File"));
        fileMenu.getItems().addAll(aboutMenuItem,
                                   new SeparatorMenuItem(),
                                   exitMenuItem);
        Menu extrasMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Extras"));
        extrasMenu.getItems().addAll(connectionProfilesMenuItem,
                                     settingsMenuItem,
                                     new SeparatorMenuItem(),
                                      importMenu,
                                     exportMenu);
        Menu helpMenu = new Menu(AppResources.RESOURCE_BUNDLE.getString("menubar.menu.Help"));
        helpMenu.getItems().addAll(checkForUpdatesMenuItem);
        getMenuBar().getMenus().addAll(fileMenu,
                                       extrasMenu,
                                       helpMenu);
        // Index 0 makes the bar the pane's first child, ahead of any children already added.
        pane.getChildren().add(0, getMenuBar());

    }

    /**
     * Asks for confirmation unless the user chose not to be asked. It then stores that choice,
     * saves the configuration and ends the process.
     */
    public void onCloseApp() {
        LOGGER.info("closeApp()");
        String title = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.title");
        String messageLabel = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.message");
        final String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.confirm.exitapp.dontAskAgain");
        final OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
        dialog.setTitle(title);
        // The checkbox starts from the stored flag. When the dialog is skipped, isOptionSelected
        // therefore still returns true, and the flag stays set when it is written back below.
        dialog.setOptionSeleted(mqttFXAppModel.getUIConfiguration().isDontAskOnExit());
        dialog.setHeaderText(messageLabel);
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        dialog.initModality(Modality.APPLICATION_MODAL);
        ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
        image.setFitHeight(128);
        image.setFitWidth(128);
        dialog.setGraphic(image);
        if (!mqttFXAppModel.getUIConfiguration().isDontAskOnExit()) {
            ButtonType response = dialog.showAndWait().get();
            // Only NO cancels; any other button goes on to exit.
            if (response == ButtonType.NO) {
                return;
            }
        }
        mqttFXAppModel.getUIConfiguration().setDontAskOnExit(dialog.isOptionSelected());
        mqttFXAppModel.saveConfiguration();
        // Platform.exit stops the FX toolkit; System.exit(0) then ends the JVM even if non-daemon
        // threads are still running.
        Platform.exit();
        System.exit(0);
    }

    public void onShowConnectionProfilesEditor() {
        stages.showConnectionProfilesEditor();
    }

    public void onExportAssistant() {
        stages.showExportAssistant();
    }

    public void onImportAssistant() {
        stages.showImportAssistant();
    }

    public void onImportConnectionProfiles() {
        stages.showImportConnectionProfilesAssistant();
    }

    public void onExportConnectionProfiles() {
        stages.showExportConnectionProfilesAssistant();
    }

    /**
     * Starts from the model's last chosen directory. An IOException is rethrown unchecked, so
     * callers see a RuntimeException.
     */
    public void onCreateTopicsConentImportTemplate(Window parentWindow) {
        try {
            appDataExchangeUtil.createExchangeTemplate(AppResources.RESOURCE_BUNDLE.getString("importassistant.filechooser.title.CreateTopicsImportTemplate"), parentWindow, Paths.get(mqttFXAppModel.getLastChoosenDirectory()));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public void onShowSettingsEditor() {
        stages.showSettingsEditor();
    }

    public void onShowAbout() {
        stages.showAbout();
    }

    /**
     * Picks the layout by operating system; on macOS the pane argument is ignored.
     */
    public void addAppMenuBar(final Pane pane) {
        if (OS.isMac()) {
            addOSXMenuBar();
        } else {
            addDefaultMenuBar(pane);
        }
    }

    /**
     * Lazy, so every layout call works on the same single bar.
     */
    private MenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = new MenuBar();
        }
        return menuBar;
    }

    /**
     * Runs on the calling thread, normally the FX thread, so the UI waits while the appcast is
     * fetched. A check that fails shows no dialog.
     */
    public void onCheckForUpdates() {
        Updater updater = new Updater();
        String currentVersion = AppInfo.APPLICATION_VERSION;
        // Compares the running version with the appcast. Only UPDATE_AVAILABLE and OK lead to a
        // dialog; any other status returns with nothing shown.
        ApplicationStatus applicationStatus = updater.getApplicationStatus(currentVersion, updateURL().get());
        if (ApplicationStatus.UPDATE_AVAILABLE.equals(applicationStatus)) {
            LOGGER.info("An update is availabe.");
            String messageTitle = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.messageTitle");
            String message = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.message");
            final String optionMessage = AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.available.checkForUpdateOnAppStart");
            final OptionCheckBoxDialog dialog = new OptionCheckBoxDialog(optionMessage);
            // The checkbox starts from the stored flag for checking at application start.
            dialog.setOptionSeleted(mqttFXAppModel.isCheckForUpdatesOnAppStart());
            dialog.setHeaderText(messageTitle);
            dialog.setContentText(message);
            ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
            image.setFitHeight(128);
            image.setFitWidth(128);
            dialog.setGraphic(image);
            dialog.initModality(Modality.APPLICATION_MODAL);
            dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            Optional<ButtonType> response = dialog.showAndWait();
            // The flag is taken from the checkbox whichever button closed the dialog.
            mqttFXAppModel.setCheckForUpdatesOnAppStart(dialog.isOptionSelected());
            // Only YES opens the download window.
            if (response.get() == ButtonType.YES) {
                // The download pane gets the appcast from the status and opens in its own stage
                // with no owner. It is styled by the shichimifx sheet, not the theme styles.
                UpdatePane updateDownloadPane = new UpdatePane(currentVersion, applicationStatus.getAppcast());
                Scene scene = new Scene(updateDownloadPane);
                scene.getStylesheets().add("/styles/shichimifx.css"); //NOI18N
                Stage stage = new Stage(StageStyle.UNIFIED);
                stage.setScene(scene);
                stage.show();
            }
        } else if (ApplicationStatus.OK.equals(applicationStatus)) {

            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            alert.setHeaderText(AppResources.RESOURCE_BUNDLE.getString("app.dialog.update.uptodate.message"));
            ImageView image = new ImageView("/images/MQTTfx_icon_256.png");
            image.setFitHeight(128);
            image.setFitWidth(128);
            alert.setGraphic(image);
            // An empty title leaves the header message as the only text.
            alert.setTitle("");
            alert.showAndWait();
        }
    }

    /**
     * Falls back to the default appcast when the property is unset. A malformed value is logged
     * and shown in an exception dialog.
     */
    public Optional<URL> updateURL() {
        URL url = null;
        try {
            // The system property de.jensd.mqttfx.updateURL may point the check at another appcast.
            url = new URL(System.getProperty("de.jensd.mqttfx.updateURL", "https://www.updates.example/apps/mqttfx/appcast.xml"));
        } catch (MalformedURLException ex) {
            LOGGER.error(ex.toString());
            Dialogs.showException(ex);
        }
        return Optional.of(url);
    }

}
