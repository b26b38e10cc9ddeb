/*
 * Wraps JavaFX file choosers so callers get an Optional file instead of null when a dialog is
 * cancelled. The open and save variants both go through selectLocation, which differs between them
 * only in which dialog it shows. existingDirectoryOrHome gives a starting directory that falls
 * back to the user's home when the given one is missing.
 */
package de.jensd.mqttfx.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import javafx.stage.FileChooser;
import javafx.stage.Window;

public class IOUtil {

    private enum DialogType {
        OPEN, SAVE
    }

    /**
     * The directory as a path to start a chooser at, or the user's home where it no longer exists.
     */
    public static Path existingDirectoryOrHome(String directory) {
        Path path = Paths.get(directory);
        // Files.notExists is false when existence cannot be determined, so such a path is returned
        // unchanged.
        return Files.notExists(path) ? Paths.get(System.getProperty("user.home")) : path;
    }

    public static Optional<File> selectOpenLocation(String chooserTitle, Window ownerWindow, Path initialPath) {
        return selectLocation(chooserTitle, ownerWindow, initialPath, DialogType.OPEN);
    }

    public static Optional<File> selectSaveLocation(String chooserTitle, Window ownerWindow, Path initialPath) {
        return selectLocation(chooserTitle, ownerWindow, initialPath, DialogType.SAVE);
    }

    public static Optional<File> selectLocation(String chooserTitle, Window ownerWindow, Path initialPath, DialogType dialogType) {
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        // initialPath must not be null, because toFile is called on it directly.
        chooser.setInitialDirectory(initialPath.toFile());
        File selectedFile = null;
        switch (dialogType) {
            case OPEN:
                selectedFile = chooser.showOpenDialog(ownerWindow);
                break;
            case SAVE:
                selectedFile = chooser.showSaveDialog(ownerWindow);
                break;
        }
        // Empty when the user cancels, since both show methods return null then.
        return Optional.ofNullable(selectedFile);
    }
}
