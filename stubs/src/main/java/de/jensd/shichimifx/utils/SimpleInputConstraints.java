// Stand-in for the maker's de.jensd.shichimifx input constraints: text field filters built on
// JavaFX TextFormatter.
package de.jensd.shichimifx.utils;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class SimpleInputConstraints {

    private SimpleInputConstraints() {
    }

    /**
     * Rejects every change that would leave anything other than digits in the field.
     */
    public static void numbersOnly(TextField textField) {
        textField.setTextFormatter(new TextFormatter<String>(change
                -> change.getControlNewText().chars().allMatch(Character::isDigit) ? change : null));
    }

    /**
     * Rejects every change that would make the text start with white space.
     */
    public static void noLeadingBlanks(TextField textField) {
        textField.setTextFormatter(new TextFormatter<String>(change -> {
            String newText = change.getControlNewText();
            return !newText.isEmpty() && Character.isWhitespace(newText.charAt(0)) ? null : change;
        }));
    }
}
