// Stand-in for the maker's de.jensd.fx.glyphs icon factory: puts a FontAwesome glyph (the font
// bundled with ControlsFX) as the graphic of a labeled control.
package de.jensd.fx.glyphs;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Labeled;
import javafx.scene.text.Font;

import org.controlsfx.glyphfont.FontAwesome;
import org.controlsfx.glyphfont.Glyph;
import org.controlsfx.glyphfont.GlyphFont;

public class GlyphsFactory {

    private static final String DEFAULT_ICON_SIZE = "1em";

    private GlyphFont font;

    public void setIcon(Labeled labeled, FontAwesomeIcon icon) {
        setIcon(labeled, icon, DEFAULT_ICON_SIZE);
    }

    public void setIcon(Labeled labeled, FontAwesomeIcon icon, String iconSize) {
        setIcon(labeled, icon, iconSize, ContentDisplay.LEFT);
    }

    public void setIcon(Labeled labeled, FontAwesomeIcon icon, String iconSize, ContentDisplay contentDisplay) {
        labeled.setGraphic(createIcon(icon, iconSize));
        labeled.setContentDisplay(contentDisplay);
    }

    private Glyph createIcon(FontAwesomeIcon icon, String iconSize) {
        GlyphFont glyphFont = getFont();
        Glyph glyph = glyphFont.create(icon.getChar());
        String size = iconSize == null || iconSize.isBlank() ? DEFAULT_ICON_SIZE : iconSize.trim();
        // The size as a font value before any CSS is applied ...
        glyph.setFontSize(toPixels(size));
        // ... and inline, so that stylesheet rules for labels (the glyph is a Label) cannot replace
        // the icon font. An em size is relative to the font of the control the icon sits in.
        glyph.setStyle(String.format("-fx-font-family: '%s'; -fx-font-size: %s;", glyphFont.getName(), size));
        return glyph;
    }

    private synchronized GlyphFont getFont() {
        if (font == null) {
            font = new FontAwesome();
        }
        return font;
    }

    /**
     * "1.5em" gives 1.5 times the default font size; "12px" or "12" gives 12; anything that does
     * not parse gives the default font size.
     */
    private static double toPixels(String size) {
        double defaultSize = Font.getDefault().getSize();
        try {
            if (size.endsWith("em")) {
                return Double.parseDouble(size.substring(0, size.length() - 2).trim()) * defaultSize;
            }
            if (size.endsWith("px")) {
                return Double.parseDouble(size.substring(0, size.length() - 2).trim());
            }
            return Double.parseDouble(size);
        } catch (NumberFormatException ex) {
            return defaultSize;
        }
    }
}
