/*
 * Discovers script actions in the scripts folder under the configured working directory, and when
 * that folder is missing creates it and seeds it with one bundled demo script. getActions first
 * calls verifyScriptDirectory, then lists the .js files whose names match the action pattern and
 * turns each into a ScriptAction whose display name comes from the file name. The actions are
 * built with a null Script, so executing one does nothing until a Script is set.
 */
package de.jensd.mqttfx.scripts;

import de.jensd.mqttfx.configuration.ConfigurationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ScriptingManager {

    private static final String SCRIPT_FILE_EXTENSION = ".js";
    public static final String BINDING_NAME_MQTT_CLIENT = "client";
    /**
     * Group 1 is the letter-or-digit prefix before the double underscore and group 2 the action
     * name; "01__Switch_Fountain_Test.js" gives group 2 "Switch_Fountain_Test".
     */
    private static final Pattern FILENAME_ACTION_PATTERN = Pattern.compile("([0-9a-zA-Z]*)__(.+).js");
    public static final String DEFAULT_SCRIPTS_DIRECTORY = "scripts";
    public static final String DEMO_SCRIPTS_DIRECTORY = "/scripts";
    private final static Logger LOGGER = LoggerFactory.getLogger("ScriptingManager");

    @Inject
    private ConfigurationManager configurationManager;

    public List<ScriptAction> getActions() {
        verifyScriptDirectory();
        List<ScriptAction> actions = new ArrayList<>();
        Path workingDir = Paths.get(configurationManager.getWorkingDir());
        Path scriptsDir = workingDir.resolve(DEFAULT_SCRIPTS_DIRECTORY);
        // The glob filters by extension, and the pattern then drops names without the prefix form;
        // the actions come in whatever order the directory stream yields, so the numeric prefix
        // does not sort them.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(scriptsDir, "*" + SCRIPT_FILE_EXTENSION)) {
            for (final Path entry : stream) {
                Matcher matcher = FILENAME_ACTION_PATTERN.matcher(entry.getFileName().toString());
                if (matcher.matches()) {
                    String actionName = matcher.group(2);
                    // Underscores become spaces, so the demo file shows as "Switch Fountain Test".
                    actionName = actionName.replaceAll("_", " ");
                    LOGGER.info("Found action with name: " + actionName);
                    ScriptAction scriptAction = new ScriptAction(firstCharUpper(actionName), entry, null);
                    actions.add(scriptAction);
                }
            }
        } catch (IOException ex) {
            // A listing failure is logged, and the actions found so far, possibly none, are
            // returned.
            LOGGER.error("Could not read scripts from directory " + scriptsDir, ex);
        }

        return actions;
    }

    /**
     * Throws StringIndexOutOfBoundsException on an empty string; the file name pattern gives no
     * empty action name, so a file named "01__.js" is skipped.
     */
    protected String firstCharUpper(String value) {
        // For example, "lamp on" becomes "Lamp on"; when the first character is already upper case
        // or has no upper-case form, as in "1st", the same string is returned.
        char firstChar = value.charAt(0);
        char firstCharUpper = Character.toUpperCase(firstChar);
        if (firstChar != firstCharUpper) {
            char[] chars = value.toCharArray();
            chars[0] = firstCharUpper;
            return new String(chars);
        }
        return value;
    }

    /**
     * Acts only when the folder is missing, so an existing folder, even an empty one, is never
     * reseeded.
     */
    public boolean verifyScriptDirectory() {
        Path workingPath = Paths.get(configurationManager.getWorkingDir());
        Path scriptPath = workingPath.resolve(DEFAULT_SCRIPTS_DIRECTORY);
        File scriptsDir = scriptPath.toFile();
        if (!scriptsDir.exists()) {
            LOGGER.info("Scripts directory does not exists.");
            try {
                // mkdir creates only the final directory level, so the working directory itself
                // must already exist.
                scriptsDir.mkdir();
                // The demo script is copied only if the /scripts resource folder is on the class
                // path.
                URL scriptsResources = ScriptingManager.class.getResource(DEMO_SCRIPTS_DIRECTORY);
                if (null != scriptsResources) {
                    LOGGER.info("Creating directoy with demo scripts at: " + scriptsDir.getAbsolutePath());
                    Path demoScriptDest = workingPath.resolve(DEFAULT_SCRIPTS_DIRECTORY).resolve("01__Switch_Fountain_Test" + SCRIPT_FILE_EXTENSION);
                    try (InputStream in = ScriptingManager.class.getResourceAsStream(DEMO_SCRIPTS_DIRECTORY +"/01__Switch_Fountain_Test" + SCRIPT_FILE_EXTENSION); OutputStream out = new FileOutputStream(demoScriptDest.toFile());) {
                        // Copies in 2048-byte chunks until read reports end of stream;
                        // try-with-resources closes both streams.
                        byte[] buffer = new byte[2048];
                        int length;
                        while ((length = in.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                    }
                }
            } catch (IOException ex) {
                // A copy failure is logged and reported as false; getActions ignores the return
                // value and still lists the folder.
                LOGGER.error("Error verifying Scripts Directory", ex);
                return false;
            }
        }
        return false;
    }
}
