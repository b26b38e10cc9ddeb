// Stand-in for the macOS menu bar adapter of the nsmenufx library: lets JavaFX put the menu bar
// into the system (native) menu bar.
package de.codecentric.centerdevice.platform.osx;

import javafx.scene.control.MenuBar;

public class NSMenuBarAdapter {

    public void setMenuBar(MenuBar menuBar) {
        menuBar.setUseSystemMenuBar(true);
    }
}
