/*
 * Names the selectable UI themes and where each one's stylesheet lives. LIGHT and DARK point at
 * classpath resources, while CUSTOM starts with an empty path that setCssResource can replace with
 * a file path. The stored path is turned into a URL string and checked for existence one way for
 * CUSTOM and another way for the other constants. The path is mutable state on an enum constant,
 * so one setting is shared by the whole application.
 */
package de.jensd.mqttfx.ui.theme;

import java.io.File;
import java.util.Optional;

public enum Style {
    LIGHT("/styles/mqttfx_theme_light.css"),
    DARK("/styles/mqttfx_theme_dark.css"),
    CUSTOM("");

    private String cssResource;

    Style(String cssResource) {
        this.cssResource = cssResource;
    }

    public String getCssResource() {
        return cssResource;
    }

    public void setCssResource(String cssResource) {
        this.cssResource = cssResource;
    }

    public String cssRessourceAsExternalForm() {
        if (this == CUSTOM)
            return new File(getCssResource()).toURI().toString();
        return Style.class.getResource(getCssResource()).toExternalForm();
    }

    public boolean isCssResourceValid() {
        // The bundled styles are classpath resources, not files.
        if (this != CUSTOM) {
            return Style.class.getResource(getCssResource()) != null;
        }
        String fileName = cssRessourceAsExternalForm();
        if (this == CUSTOM) {
            fileName = getCssResource();
        }
        File file = new File(fileName);
        return file.exists();
    }

    /**
     * Returns empty instead of throwing when the name is null or matches no constant; valueOf is
     * case-sensitive, so "light" gives empty.
     */
    public static Optional<Style> get(String name) {
        Style style = null;
        try {
            style = Style.valueOf(name);
        }catch (Exception e) {
        }
        return Optional.ofNullable(style);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Produces, for example, "DARK /styles/mqttfx_theme_dark.css", or "CUSTOM " with a
        // trailing space while no custom path is set.
        builder.append(name()).append(" ").append(getCssResource());
        return builder.toString();
    }
}
