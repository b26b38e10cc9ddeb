// Stand-in for the maker's de.jensd.shichimifx update pane for the refuel updater: shows the
// running and the offered version and downloads the offered package on request.
package de.jensd.shichimifx.refuel;

import de.dimaki.refuel.appcast.entity.Appcast;
import de.dimaki.refuel.appcast.entity.Enclosure;
import de.dimaki.refuel.updater.boundary.Updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UpdatePane extends VBox {

    private final Appcast appcast;
    private final Button downloadButton;
    private final ProgressIndicator progressIndicator;
    private final Label resultLabel;

    public UpdatePane(String currentVersion, Appcast appcast) {
        this.appcast = appcast;
        getStyleClass().add("update-pane");
        setSpacing(10.0);
        setPadding(new Insets(15.0));

        String title = appcast == null ? null : appcast.getTitle();
        Label titleLabel = new Label(title == null || title.isBlank() ? "Update" : title);
        titleLabel.getStyleClass().add("update-title");

        GridPane versionGrid = new GridPane();
        versionGrid.setHgap(10.0);
        versionGrid.setVgap(5.0);
        versionGrid.addRow(0, new Label("Installed version:"), new Label(textOrUnknown(currentVersion)));
        versionGrid.addRow(1, new Label("Available version:"), new Label(textOrUnknown(latestVersion())));
        String url = downloadUrl();
        if (url != null) {
            Label urlValue = new Label(url);
            urlValue.setWrapText(true);
            versionGrid.addRow(2, new Label("Download:"), urlValue);
        }

        downloadButton = new Button("Download");
        downloadButton.setDisable(appcast == null || url == null);
        downloadButton.setOnAction(event -> download());
        progressIndicator = new ProgressIndicator();
        progressIndicator.setPrefSize(20.0, 20.0);
        progressIndicator.setVisible(false);
        HBox buttonBox = new HBox(10.0, downloadButton, progressIndicator);

        resultLabel = new Label();
        resultLabel.getStyleClass().add("update-result");
        resultLabel.setWrapText(true);
        resultLabel.setMaxWidth(480.0);

        getChildren().addAll(titleLabel, versionGrid, buttonBox, resultLabel);
    }

    private String latestVersion() {
        if (appcast == null) {
            return null;
        }
        String version = appcast.getLatestVersion();
        return version != null ? version : appcast.getVersion();
    }

    private String downloadUrl() {
        if (appcast == null) {
            return null;
        }
        Enclosure enclosure = appcast.getLatestEnclosure();
        return enclosure == null ? null : enclosure.getUrl();
    }

    private static String textOrUnknown(String text) {
        return text == null || text.isBlank() ? "unknown" : text;
    }

    /**
     * Downloads (and unpacks) the offered package off the FX thread into a folder under the
     * user's downloads folder, or a temporary folder when there is none.
     */
    private void download() {
        Task<Path> task = new Task<Path>() {
            @Override
            protected Path call() throws Exception {
                Path targetDir = createTargetDirectory();
                Set<Path> files = new Updater().update(appcast, targetDir);
                updateMessage(files == null ? "" : String.valueOf(files.size()));
                return targetDir;
            }
        };
        task.setOnSucceeded(event -> {
            progressIndicator.setVisible(false);
            resultLabel.setText(String.format("Downloaded %s file(s) to %s", task.getMessage(), task.getValue()));
        });
        task.setOnFailed(event -> {
            progressIndicator.setVisible(false);
            downloadButton.setDisable(false);
            Throwable ex = task.getException();
            resultLabel.setText("Download failed: " + (ex == null ? "unknown error" : ex.getMessage()));
        });
        downloadButton.setDisable(true);
        progressIndicator.setVisible(true);
        resultLabel.setText("Downloading " + textOrUnknown(downloadUrl()) + " ...");
        Thread thread = new Thread(task, "update-download");
        thread.setDaemon(true);
        thread.start();
    }

    private Path createTargetDirectory() throws IOException {
        String folderName = "update-" + textOrUnknown(latestVersion()).replaceAll("[^A-Za-z0-9._-]", "_");
        Path downloads = Paths.get(System.getProperty("user.home"), "Downloads");
        if (Files.isDirectory(downloads) && Files.isWritable(downloads)) {
            return Files.createDirectories(downloads.resolve(folderName));
        }
        return Files.createTempDirectory(folderName + "-");
    }
}
