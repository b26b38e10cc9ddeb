package de.jensd.mqttfx.ui.about;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.mqttfx.configuration.AppInfo;
import de.jensd.mqttfx.model.MqttFXAddOnRegistry;

import java.awt.Desktop;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutController {

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutController.class.getName());
    @FXML
    private ResourceBundle resources;
    @FXML
    private Label appCopyrightLabel;
    @FXML
    private Label appNameLabel;
    @FXML
    private Label appVersionLabel;
    @FXML
    private Label javaVersionLabel;
    @FXML
    private TableView<PayloadDecoder> payloadDecodersTable;
    @FXML
    private TextArea licenseArea;
    @FXML
    private WebView releaseNotesWebView;
    @FXML
    private TextArea thirdPartyLicensesArea;
    @FXML
    private TableColumn<PayloadDecoder, String> nameColumn;
    @FXML
    private TableColumn<PayloadDecoder, String> versionColumn;
    @FXML
    private TableColumn<PayloadDecoder, String> descriptionColumn;
    @Inject
    private MqttFXAddOnRegistry addOnRegistry;

    @FXML
    public void initialize() {
        // sorted() returns a live SortedList view in natural order, so decoders added to the
        // registry's list later still appear here.
        payloadDecodersTable.setItems(addOnRegistry.getPayloadConverters().sorted());
        // PropertyValueFactory looks up a nameProperty() or getName() method on each
        // PayloadDecoder by reflection; the version and description columns work the same way.
        nameColumn.setCellValueFactory(new PropertyValueFactory<>("name"));
        versionColumn.setCellValueFactory(new PropertyValueFactory<>("version"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<>("description"));
        // The three fractions add up to 0.97, so at a width of 1000 px the columns get 300, 100
        // and 570 px, leaving 30 px unused.
        nameColumn.prefWidthProperty().bind(payloadDecodersTable.widthProperty().multiply(0.3));
        versionColumn.prefWidthProperty().bind(payloadDecodersTable.widthProperty().multiply(0.10));
        descriptionColumn.prefWidthProperty().bind(payloadDecodersTable.widthProperty().multiply(0.57));
        appNameLabel.setText(AppInfo.APPLICATION_NAME);
        appVersionLabel.setText(AppInfo.APPLICATION_VERSION);
        appCopyrightLabel.setText("(c) copyright 2014-2018 Alex Sample");
        // If either system property is unset, String.format prints "null" in its place.
        javaVersionLabel.setText(
                String.format("Java Runtime Version %s (%sbit)", System.getProperty("java.runtime.version"), System.getProperty("sun.arch.data.model")));

        // These three loads run after the table and labels are set, so a slow or failing load
        // leaves those already filled.
        loadReleaseNotesToWebView();
        loadLicenseFileToTextArea();
        loadThirdPartyLicensesFileToTextArea();
    }

    private void loadReleaseNotesToWebView() {
        WebEngine engine = releaseNotesWebView.getEngine();

        // With a null directory, WebEngine picks its own system-dependent user data directory.
        engine.setUserDataDirectory(null);
        // A null URL means the release notes resource is missing, and the web view then stays
        // blank.
        URL url = getClass().getResource(AppInfo.APPLICATION_RELEASE_NOTES_FILE);
        if (url != null) {
            engine.load(url.toExternalForm());
        }
    }

    private void loadLicenseFileToTextArea() {
        // try-with-resources closes the stream; IOUtils.toString reads it with the platform
        // default charset. FileNotFoundException is a subtype of IOException, so both catches log
        // in the same way.
        try (InputStream in = getClass().getResourceAsStream(AppInfo.APPLICATION_LICENSE_FILE)) {
            licenseArea.setText(IOUtils.toString(in));
        } catch (FileNotFoundException ex) {
            LOGGER.error(null, ex);
        } catch (IOException ex) {
            LOGGER.error(null, ex);
        }
    }

    /**
     * Same steps as the main license load, applied to the third-party license resource and its
     * text area.
     */
    private void loadThirdPartyLicensesFileToTextArea() {
        try (InputStream in = getClass().getResourceAsStream(AppInfo.THIRD_PARTY_LICENSE_FILE)) {
            thirdPartyLicensesArea.setText(IOUtils.toString(in));
        } catch (FileNotFoundException ex) {
            LOGGER.error(null, ex);
        } catch (IOException ex) {
            LOGGER.error(null, ex);
        }
    }

    @FXML
    public void onClose() {
        appCopyrightLabel.getScene().getWindow().hide();
    }

    /**
     * The desktop is called off the FX thread: on it, the call can block the GTK loop that JavaFX
     * runs on, and the whole program with it. The same holds for openHomepage.
     */
    @FXML
    public void onDonate() {
        // runAsync uses the common ForkJoinPool. UnsupportedOperationException covers platforms
        // without browse support, and each failure is only logged.
        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().browse(new URI(AppInfo.DONATION_PAYPAL_URL));
            } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
                LOGGER.error(null, ex);
            }
        });
    }

    @FXML
    public void openHomepage() {
        // Runs the same background browse call as onDonate, pointed at the homepage.
        CompletableFuture.runAsync(() -> {
            try {
                Desktop.getDesktop().browse(new URI("http://www.app-author.example"));
            } catch (URISyntaxException | IOException | UnsupportedOperationException ex) {
                LOGGER.error(null, ex);
            }
        });
    }

}
