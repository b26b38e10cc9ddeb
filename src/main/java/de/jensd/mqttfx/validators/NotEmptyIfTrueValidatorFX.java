/*
 * ControlsFX form check that flags a control as an error when its text is empty while the given
 * toggle is selected, reading the toggle's state each time apply runs.
 */
package de.jensd.mqttfx.validators;

import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;

import org.controlsfx.validation.ValidationResult;
import org.controlsfx.validation.Validator;

public class NotEmptyIfTrueValidatorFX  implements Validator<String> {

    private final ToggleButton toggleButton;

    public NotEmptyIfTrueValidatorFX(ToggleButton toggleButton) {
        this.toggleButton = toggleButton;
    }

    @Override
    public ValidationResult apply(Control c, String t) {
        return ValidationResult
                .fromErrorIf(c, "Must not be empty",
                        t.isEmpty() && toggleButton.isSelected());
    }
}
