/*
 * Label that shows a font glyph set through GlyphsDude; the string constructors take a
 * FontAwesomeIcon constant name, and their named arguments let FXML create them.
 */
package mp3tag.controls;

import de.jensd.fx.glyphs.GlyphIcons;
import de.jensd.fx.glyphs.GlyphsDude;
import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import javafx.beans.NamedArg;
import javafx.scene.control.Label;

public class Icon extends Label {

    public Icon(GlyphIcons icon) {
        GlyphsDude.setIcon(this, icon);
    }

    public Icon(GlyphIcons icon, String size) {
        GlyphsDude.setIcon(this, icon, size);
    }

    /**
     * FontAwesomeIcon.valueOf throws IllegalArgumentException for a name that is not a constant.
     */
    public Icon(@NamedArg("awesomeIcon") String awesomeIcon) {
        this(FontAwesomeIcon.valueOf(awesomeIcon));
    }

    public Icon(@NamedArg("awesomeIcon") String awesomeIcon, @NamedArg("size") String size) {
        this(FontAwesomeIcon.valueOf(awesomeIcon), size);
    }
}
