/*
 * Writes a message payload to a file in one of several renderings, and runs file and directory
 * choosers that remember the last folder used. The four text formats convert the payload through
 * PayloadConverterUtil and end in saveAsPlainText, while saveAsRaw writes the payload bytes
 * unchanged. The dialog methods start in the directory stored on the app model. After a selection
 * they store the chosen file's parent folder, or the chosen directory itself, back on the model,
 * so the next dialog opens there. Write failures reach the caller as RuntimeExceptions wrapping
 * the IOException.
 */
package de.jensd.mqttfx.util;

import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.model.MqttFXAppModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessagesDumpUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(MessagesDumpUtil.class.getName());

    public void saveAsText(Message message, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsString(message), saveToFile);
    }

    public void saveAsJSON(Message message, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsJSONFormatted(message), saveToFile);
    }

    public void saveAsBase64(Message message, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsBase64(message), saveToFile);
    }

    public void saveAsHex(Message message, File saveToFile) {
        saveAsPlainText(PayloadConverterUtil.getPayloadAsHexFormatted(message), saveToFile);
    }

    public void saveAsRaw(Message message, File saveToFile) {
        LOGGER.info("saveAsRaw(): attempt to save payload as hex to : " + saveToFile.getAbsolutePath());
        // Creates or truncates the file, then writes the payload bytes as received, with no
        // conversion and no trailing newline.
        try (FileOutputStream fos = new FileOutputStream(saveToFile)) {
            fos.write(message.getPayload());
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("saveAsRaw(): saved to : " + saveToFile.getAbsolutePath());
    }

    public void saveAsPlainText(String text, File saveToFile) {
        LOGGER.info("saveAsPlainText(): attempt to save payload as text to : " + saveToFile.getAbsolutePath());
        // PrintWriter uses the platform default charset, and only flags write errors, so the flag
        // is checked.
        try (PrintWriter out = new PrintWriter(saveToFile)) {
            // println appends the platform line separator, so the written file always ends with
            // one.
            out.println(text);
            if (out.checkError()) {
                // Thrown inside the try so the catch below wraps it like any other write failure.
                throw new IOException("Could not write " + saveToFile.getAbsolutePath());
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
        LOGGER.info("saveAsPlainText(): saved to : " + saveToFile.getAbsolutePath());
    }

    public File showOpenFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {
        Path initialPath = Paths.get(mqttFXAppModel.getLastChoosenDirectory());
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());
        File selectedFile = chooser.showOpenDialog(ownerWindow);
        // A null result means the dialog was cancelled, and the model keeps its previous
        // directory.
        if (selectedFile != null) {
            String absolutePathStr = selectedFile.getAbsolutePath();
            // Cuts the path at the last separator to get the parent folder; for example,
            // /home/u/dump.txt gives /home/u.
            String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(filePath);
        }
        return selectedFile;
    }

    public File showSaveFileDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {
        Path initialPath = Paths.get(mqttFXAppModel.getLastChoosenDirectory());
        final FileChooser chooser = new FileChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());
        File selectedFile = chooser.showSaveDialog(ownerWindow);
        if (selectedFile != null) {
            String absolutePathStr = selectedFile.getAbsolutePath();
            String filePath = absolutePathStr.substring(0, absolutePathStr.lastIndexOf(File.separator));
            mqttFXAppModel.setLastChoosenDirectory(filePath);
        }
        return selectedFile;
    }

    public File showDirectoryDialog(MqttFXAppModel mqttFXAppModel, String chooserTitle, Window ownerWindow) {
        Path initialPath = Paths.get(mqttFXAppModel.getLastChoosenDirectory());
        final DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(chooserTitle);
        chooser.setInitialDirectory(initialPath.toFile());
        File selectedFile = chooser.showDialog(ownerWindow);
        if (selectedFile != null) {
            // Stores the chosen directory itself rather than its parent, unlike the two file
            // dialogs.
            mqttFXAppModel.setLastChoosenDirectory(selectedFile.getAbsolutePath());
        }
        return selectedFile;
    }

}
