// Stand-in for the maker's de.jensd.fx.glyphs FontAwesome icon enum: the icons this program uses,
// each mapped to the same glyph of the FontAwesome font that ships with ControlsFX.
package de.jensd.fx.glyphs.fontawesome;

import org.controlsfx.glyphfont.FontAwesome;

public enum FontAwesomeIcon {

    ANGLE_DOUBLE_LEFT(FontAwesome.Glyph.ANGLE_DOUBLE_LEFT),
    ANGLE_DOUBLE_RIGHT(FontAwesome.Glyph.ANGLE_DOUBLE_RIGHT),
    BOLT(FontAwesome.Glyph.BOLT),
    EDIT(FontAwesome.Glyph.EDIT),
    EXCLAMATION_TRIANGLE(FontAwesome.Glyph.EXCLAMATION_TRIANGLE),
    FILE(FontAwesome.Glyph.FILE),
    FROWN_ALT(FontAwesome.Glyph.FROWN_ALT),
    GEAR(FontAwesome.Glyph.GEAR),
    GEARS(FontAwesome.Glyph.GEARS),
    LOCK(FontAwesome.Glyph.LOCK),
    MINUS(FontAwesome.Glyph.MINUS),
    PLUS(FontAwesome.Glyph.PLUS),
    SAVE(FontAwesome.Glyph.SAVE),
    TRASH(FontAwesome.Glyph.TRASH),
    TRASH_ALT(FontAwesome.Glyph.TRASH_ALT),
    UNLOCK(FontAwesome.Glyph.UNLOCK);

    private final FontAwesome.Glyph glyph;

    FontAwesomeIcon(FontAwesome.Glyph glyph) {
        this.glyph = glyph;
    }

    /**
     * The character of this icon in the FontAwesome font.
     */
    public char getChar() {
        return glyph.getChar();
    }
}
