// Stand-in for the maker's de.jensd.shichimifx desktop helpers: opens a file in the desktop's
// default editor through java.awt.Desktop.
package de.jensd.shichimifx.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Desktop {

    private static final Logger LOGGER = LoggerFactory.getLogger(Desktop.class);

    private Desktop() {
    }

    /**
     * Opens the file for editing in the desktop's default editor, or with the default
     * application when the desktop cannot edit. It runs on its own thread, since the AWT desktop
     * calls can block; a failure is logged, not thrown.
     */
    public static void edit(String absolutePath) {
        File file = new File(absolutePath);
        Thread thread = new Thread(() -> {
            try {
                if (!java.awt.Desktop.isDesktopSupported()) {
                    LOGGER.error("No desktop support to edit " + file);
                    return;
                }
                java.awt.Desktop desktop = java.awt.Desktop.getDesktop();
                if (desktop.isSupported(java.awt.Desktop.Action.EDIT)) {
                    desktop.edit(file);
                } else if (desktop.isSupported(java.awt.Desktop.Action.OPEN)) {
                    desktop.open(file);
                } else {
                    LOGGER.error("The desktop can neither edit nor open " + file);
                }
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Could not edit " + file, ex);
            }
        }, "desktop-edit");
        thread.setDaemon(true);
        thread.start();
    }
}
