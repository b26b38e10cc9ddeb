// Stand-in for the maker's de.jensd.shichimifx dialog helpers: shows an exception in the
// ControlsFX exception dialog.
package de.jensd.shichimifx.dialog;

import javafx.application.Platform;

import org.controlsfx.dialog.ExceptionDialog;

public class Dialogs {

    private Dialogs() {
    }

    /**
     * Shows the exception with its stack trace and waits until the dialog is closed. Called off
     * the FX thread, the dialog is shown later on the FX thread and the call returns at once;
     * without a running FX toolkit the stack trace goes to System.err.
     */
    public static void showException(Throwable throwable) {
        if (Platform.isFxApplicationThread()) {
            new ExceptionDialog(throwable).showAndWait();
        } else {
            try {
                Platform.runLater(() -> new ExceptionDialog(throwable).showAndWait());
            } catch (IllegalStateException ex) {
                throwable.printStackTrace();
            }
        }
    }
}
