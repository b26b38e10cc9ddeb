/*
 * Builds and caches the application's secondary windows. Each getter creates its Stage once from
 * the injected view's Pane, sized to the pane's preferred size and styled with the theme's
 * application stylesheets, then returns that same Stage on later calls. The show and hide methods,
 * usable as FXML handlers, go through those getters, so the first show of a window is what builds
 * it. The import assistant is also offered as a fresh Alert built on each call.
 */
package de.jensd.mqttfx.ui;

import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.ui.about.About;
import de.jensd.mqttfx.ui.exportprofiles.ExportProfilesAssistant;
import de.jensd.mqttfx.ui.exporttopics.ExportAssistant;
import de.jensd.mqttfx.ui.importprofiles.ImportProfilesAssistant;
import de.jensd.mqttfx.ui.importtopics.ImportAssistant;
import de.jensd.mqttfx.ui.profileeditor.ConnectionProfilesEditor;
import de.jensd.mqttfx.ui.profileeditor.ConnectionProfilesEditorController;
import de.jensd.mqttfx.ui.settingseditor.SettingsEditor;
import de.jensd.mqttfx.ui.theme.ThemeManager;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class Stages {

    @Inject
    private ConnectionProfilesEditor connectionProfilesEditor;
    /**
     * Null until getConnectionProfilesEditorStage first runs. Each Stage field below follows the
     * same lazy pattern with the injected view beside it.
     */
    private Stage connectionProfilesEditorStage;

    @Inject
    private SettingsEditor settingsEditor;
    private Stage settingsEditorStage;

    @Inject
    private About about;
    private Stage aboutStage;

    @Inject
    private ImportAssistant importAssistant;
    private Stage importAssistantStage;
    @Inject
    private ExportAssistant exportAssistant;
    private Stage exportAssistantStage;

    @Inject
    private ImportProfilesAssistant importProfilesAssistant;
    private Stage importProfilesAssistantStage;
    @Inject
    private ExportProfilesAssistant exportProfilesAssistant;
    private Stage exportProfilesAssistantStage;

    public Stage getConnectionProfilesEditorStage() {
        if (connectionProfilesEditorStage == null) {
            Pane pane = (Pane) connectionProfilesEditor.getView();
            // Size comes from the view's preferred width and height, which is why the view is cast
            // to Pane; a view of another type would make the cast fail.
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            // Copies the theme's application stylesheets into the new scene once, when the stage
            // is built.
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            connectionProfilesEditorStage = new Stage();
            connectionProfilesEditorStage.setScene(scene);
            connectionProfilesEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("connectionprofile.editor.window.title"));
            // Modality and style can only be set before a stage is first shown, so they are set
            // here, once, while the stage is new.
            connectionProfilesEditorStage.initModality(Modality.APPLICATION_MODAL);
            connectionProfilesEditorStage.initStyle(StageStyle.DECORATED);
            // Closing through the window decoration goes through the same hide method as the FXML
            // handler, so both paths behave alike.
            connectionProfilesEditorStage.setOnCloseRequest(event -> hideConnectionProfilesEditor());
        }
        return connectionProfilesEditorStage;
    }

    public Stage getSettingsEditorStage() {
        if (settingsEditorStage == null) {
            Pane pane = (Pane) settingsEditor.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            settingsEditorStage = new Stage();
            // The settings editor is explicitly resizable, while the four assistant stages below
            // are fixed. The profile editor and about stages keep the Stage default, which is
            // resizable.
            settingsEditorStage.setResizable(true);
            settingsEditorStage.setScene(scene);
            settingsEditorStage.setTitle(AppResources.RESOURCE_BUNDLE.getString("settings.editor.window.Title"));
            settingsEditorStage.initModality(Modality.APPLICATION_MODAL);
            settingsEditorStage.initStyle(StageStyle.DECORATED);
            settingsEditorStage.setOnCloseRequest(event -> {
                hideSettingsEditor();
            });
        }
        return settingsEditorStage;
    }

    /**
     * No title is set and the style is undecorated, so this window has no title bar or close
     * button of its own; hideAbout closes it from code.
     */
    public Stage getAboutStage() {
        if (aboutStage == null) {
            Pane pane = (Pane) about.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            aboutStage = new Stage();
            aboutStage.setScene(scene);
            aboutStage.initModality(Modality.APPLICATION_MODAL);
            aboutStage.initStyle(StageStyle.UNDECORATED);
        }
        return aboutStage;
    }

    public Stage getImportAssistantStage() {
        if (importAssistantStage == null) {
            Pane pane = (Pane) importAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            importAssistantStage = new Stage();
            importAssistantStage.setScene(scene);
            importAssistantStage.initModality(Modality.APPLICATION_MODAL);
            // The four assistant stages are fixed-size and otherwise built like the editor stages.
            importAssistantStage.setResizable(false);
            importAssistantStage.initStyle(StageStyle.DECORATED);
        }
        return importAssistantStage;
    }

    /**
     * Not cached: every call returns a new Alert with only a Cancel button and the import
     * assistant view as its content. AlertType.NONE adds no icon or default buttons, and the
     * UTILITY style is set before the dialog is shown.
     */
    public Dialog getImportAssistantDialog() {
        Alert dialog = new Alert(Alert.AlertType.NONE);
        dialog.getButtonTypes().add(ButtonType.CANCEL);
        dialog.getDialogPane().setContent(importAssistant.getView());
        dialog.getDialogPane().getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
        dialog.initStyle(StageStyle.UTILITY);
        return dialog;
    }

    public Stage getExportAssistantStage() {
        if (exportAssistantStage == null) {
            Pane pane = (Pane) exportAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            exportAssistantStage = new Stage();
            exportAssistantStage.setScene(scene);
            exportAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportAssistantStage.setResizable(false);
            exportAssistantStage.initStyle(StageStyle.DECORATED);
        }
        return exportAssistantStage;
    }

    public Stage getImportProfileAssistantStage() {
        if (importProfilesAssistantStage == null) {
            Pane pane = (Pane) importProfilesAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            importProfilesAssistantStage = new Stage();
            importProfilesAssistantStage.setScene(scene);
            importProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            importProfilesAssistantStage.setResizable(false);
            importProfilesAssistantStage.initStyle(StageStyle.DECORATED);
        }
        return importProfilesAssistantStage;
    }

    public Stage getExportProfileAssistantStage() {
        if (exportProfilesAssistantStage == null) {
            Pane pane = (Pane) exportProfilesAssistant.getView();
            Scene scene = new Scene(pane, pane.getPrefWidth(), pane.getPrefHeight());
            scene.getStylesheets().addAll(ThemeManager.get().getApplicationStyles());
            exportProfilesAssistantStage = new Stage();
            exportProfilesAssistantStage.setScene(scene);
            exportProfilesAssistantStage.initModality(Modality.APPLICATION_MODAL);
            exportProfilesAssistantStage.setResizable(false);
            exportProfilesAssistantStage.initStyle(StageStyle.DECORATED);
        }
        return exportProfilesAssistantStage;
    }

    @FXML
    public void showConnectionProfilesEditor() {
        // The stage is reused, so the form is reloaded from its profile as that is now, topic
        // histories gained since the last load included.
        ((ConnectionProfilesEditorController) connectionProfilesEditor.getController()).onRevert();
        getConnectionProfilesEditorStage().show();
    }

    @FXML
    public void hideConnectionProfilesEditor() {
        // Hiding keeps the cached Stage and its view, so the next show reopens the same window
        // with the state it had.
        getConnectionProfilesEditorStage().hide();
    }

    @FXML
    public void showSettingsEditor() {
        getSettingsEditorStage().show();
    }

    @FXML
    public void hideSettingsEditor() {
        getSettingsEditorStage().hide();
    }

    @FXML
    public void showAbout() {
        getAboutStage().show();
    }

    @FXML
    public void hideAbout() {
        getAboutStage().hide();
    }

    @FXML
    public void showImportAssistant() {
        // Unlike the other show methods, this blocks the caller until the import assistant stage
        // is hidden. showAndWait must be called on the FX application thread.
        getImportAssistantStage().showAndWait();
    }

    @FXML
    public void hideImportAssistant() {
        getImportAssistantStage().hide();
    }

    @FXML
    public void showExportAssistant() {
        // Returns as soon as the window is open. Because the stage is application modal, the other
        // windows stay blocked until it is hidden.
        getExportAssistantStage().show();
    }

    @FXML
    public void hideExportAssistant() {
        getExportAssistantStage().hide();
    }

    @FXML
    public void showImportConnectionProfilesAssistant() {
        getImportProfileAssistantStage().show();
    }

    @FXML
    public void hideImportProfilesAssistant() {
        getImportProfileAssistantStage().hide();
    }

    @FXML
    public void showExportConnectionProfilesAssistant() {
        getExportProfileAssistantStage().show();
    }

    @FXML
    public void hideExportProfilesAssistant() {
        getExportProfileAssistantStage().hide();
    }
}
