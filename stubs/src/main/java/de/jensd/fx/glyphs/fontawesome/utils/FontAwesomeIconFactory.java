// Stand-in for the maker's de.jensd.fx.glyphs FontAwesome factory: hands out one shared
// GlyphsFactory that draws FontAwesome icons.
package de.jensd.fx.glyphs.fontawesome.utils;

import de.jensd.fx.glyphs.GlyphsFactory;

public class FontAwesomeIconFactory {

    private static GlyphsFactory instance;

    private FontAwesomeIconFactory() {
    }

    public static synchronized GlyphsFactory get() {
        if (instance == null) {
            instance = new GlyphsFactory();
        }
        return instance;
    }
}
