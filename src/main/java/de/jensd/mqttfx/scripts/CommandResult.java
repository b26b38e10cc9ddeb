package de.jensd.mqttfx.scripts;

/**
 * The exit code, the result text and an optional throwable of one script run. A run counts as
 * failed until its script sets the exit code to ok.
 */
public class CommandResult {

    public static final int EXIT_CODE_OK = 0;

    private int exitCode = ScriptAction.EXIT_CODE_ERROR;
    private String result;
    private Throwable throwable;

    /**
     * Only EXIT_CODE_OK counts as success. Any other code set through setExitCode means failure.
     */
    public boolean isOk() {
        return exitCode == EXIT_CODE_OK;
    }

    public void setExitCodeOk() {
        exitCode = EXIT_CODE_OK;
    }

    public int getExitCode() {
        return exitCode;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    @Override
    public String toString() {
        return "CommandResult{" + "exitCode=" + exitCode + ", result=" + result + ", throwable=" + throwable + '}';
    }
}
