/*
 * Holds one script-backed action: its display name, the file it came from, the Script to run and a
 * CommandResult that the script writes into. execute hands the action itself to the script, then
 * reads the exit code, result text and any recorded throwable back from the result to log the
 * outcome and report isOk. isOk, getExitCode and getResultText tolerate a null result; the setters
 * need one, and both constructors create it.
 */
package de.jensd.mqttfx.scripts;

import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScriptAction {

    /**
     * isSeparator compares the name with this case-insensitively, so an action named "separator"
     * or "SEPARATOR" also counts.
     */
    private static final String ACTION_NAME_SEPARATOR = "Separator";
    private static final Logger LOGGER = Logger.getLogger(ScriptAction.class.getName());
    /**
     * Returned by getExitCode when there is no result to ask.
     */
    public static final int EXIT_CODE_ERROR = -1;

    private String name;
    private Path scriptPath;
    private Script script;
    private CommandResult result;

    public ScriptAction() {
        result = new CommandResult();
    }

    public ScriptAction(String name, Path scriptPath, Script script) {
        this.name = name;
        this.scriptPath = scriptPath;
        this.script = script;
        this.result = new CommandResult();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Path getScriptPath() {
        return scriptPath;
    }

    public void setScriptPath(Path scriptPath) {
        this.scriptPath = scriptPath;
    }

    public Script getScript() {
        return script;
    }

    public void setScript(Script script) {
        this.script = script;
    }

    public CommandResult getResult() {
        return result;
    }

    public void setResult(CommandResult result) {
        this.result = result;
    }

    public Boolean isOk() {
        if(result == null) {
            return null;
        }
        return result.isOk();
    }

    public void setExitCodeOk() {
        result.setExitCodeOk();
    }

    /**
     * Returns null when no Script is set, as is the case for the actions ScriptingManager builds;
     * otherwise returns the result's isOk after the run.
     */
    public Boolean execute() {
        if(script == null) {
            return null;
        }
        try {
            // The script reports through this action's setters; the ScriptAction it returns is
            // ignored.
            script.execute(this);
            String throwableText = getThrowableText();
            if (throwableText != null) {
                LOGGER.log(Level.WARNING, "Script error for database action ''{0}'' ({1}) was: ({2}) {3}", new Object[]{getName(), getScriptPath(), getExitCode(), throwableText});
            } else {
                LOGGER.log(Level.INFO, "Result of script ''{0}'' ({1}) was: ({2}) {3}", new Object[]{getName(), getScriptPath(), getExitCode(), getResultText()});
            }
        } catch (Exception e) {
            // An exception from the script is only logged; the method still returns isOk, which
            // reflects whatever the script set before failing.
            LOGGER.log(Level.SEVERE, "Script execution exception for database action ''{0}'' ({1}): ({2}) {3}", new Object[]{name, scriptPath, getExitCode(), e});
        }
        return isOk();
    }

    public int getExitCode() {
        if(result == null) {
            return EXIT_CODE_ERROR;
        }
        return result.getExitCode();
    }

    public void setExitCode(int exitCode) {
        result.setExitCode(exitCode);
    }

    public String getResultText() {
        if(result == null) {
            return null;
        }
        // A recorded throwable takes precedence over the plain result text.
        String throwableText = getThrowableText();
        if(throwableText != null) {
            return throwableText;
        }
        return result.getResult();
    }

    public void setResultText(String resultText) {
        result.setResult(resultText);
    }

    public String getThrowableText() {
        Throwable throwable = result.getThrowable();
        if(throwable == null) {
            return null;
        }
        // For an exception with no cause this gives its toString followed by "\ncaused by: null".
        return throwable.toString() + "\ncaused by: " + throwable.getCause();
    }

    public boolean isSeparator () {
        if (ACTION_NAME_SEPARATOR.equalsIgnoreCase(name)) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return "ScriptAction{" +
               "name=" + name +
               ", scriptPath=" + scriptPath +
               ", result=" + result +
               '}';
    }
}
