/*
 * Holds the application's theme choice in a lazily created singleton and gives out the stylesheet
 * list for scenes, with the theme sheet first and the shared base sheet after it. Switching to
 * CUSTOM is refused unless the path stored on Style.CUSTOM names an existing file. A copy of the
 * light theme can be written out as a starting point for such a file.
 */
package de.jensd.mqttfx.ui.theme;

import de.jensd.mqttfx.configuration.AppResources;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;

public class ThemeManager {

    public static final String APPLICATION_BASE_CSS = AppResources.class.getResource("/styles/mqttfx_style.css").toExternalForm();


    public Style style;

    public static ThemeManager me;

    private ThemeManager() {
    }

    public static ThemeManager get() {
        if (me == null) {
            me = new ThemeManager();
        }
        return me;
    }

    public String[] getApplicationStyles() {
        return new String[]{getStyle().cssRessourceAsExternalForm(), APPLICATION_BASE_CSS};
    }

    public Style getStyle() {
        // Defaults to LIGHT until setStyle assigns another style.
        if (style == null) {
            style = Style.LIGHT;
        }
        return style;
    }


    public void setStyle(Style style) {
        // Throws before assigning, so a refused switch leaves the previous style in place.
        if (style == Style.CUSTOM && !Style.CUSTOM.isCssResourceValid())
            throw new RuntimeException("Error loading external css resource '" + Style.CUSTOM.cssRessourceAsExternalForm() + "': not a valid file!");
        this.style = style;
    }

    public void createCustomCssResourceTemplate(String targetDirectory) {
        try {
            URL srcFile = ThemeManager.class.getResource(Style.LIGHT.getCssResource());
            // The template name is fixed, and commons-io copyURLToFile creates missing parent
            // directories and overwrites an existing file.
            File destFile = Paths.get(targetDirectory, "mqttfx_custom_theme.css.template").toFile();
            FileUtils.copyURLToFile(srcFile, destFile);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }

    }

}
