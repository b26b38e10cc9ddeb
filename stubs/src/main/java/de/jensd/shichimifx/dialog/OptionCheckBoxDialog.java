// Stand-in for the maker's de.jensd.shichimifx option dialog: a YES/NO confirmation with one
// check box for an option such as "don't ask again".
package de.jensd.shichimifx.dialog;

import java.net.URL;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class OptionCheckBoxDialog extends Alert {

    private final CheckBox optionCheckBox;

    public OptionCheckBoxDialog(String optionMessage) {
        super(AlertType.CONFIRMATION, "", ButtonType.YES, ButtonType.NO);
        optionCheckBox = new CheckBox(optionMessage);
        // Setting own content hides the pane's content text, so a label shows it instead.
        Label contentLabel = new Label();
        contentLabel.setWrapText(true);
        contentLabel.setMaxWidth(Double.MAX_VALUE);
        contentLabel.setMinHeight(Region.USE_PREF_SIZE);
        contentLabel.textProperty().bind(contentTextProperty());
        contentLabel.visibleProperty().bind(contentTextProperty().isNotEmpty());
        contentLabel.managedProperty().bind(contentLabel.visibleProperty());
        VBox content = new VBox(10.0, contentLabel, optionCheckBox);
        getDialogPane().setContent(content);
    }

    public void setOptionSeleted(boolean selected) {
        optionCheckBox.setSelected(selected);
    }

    public boolean isOptionSelected() {
        return optionCheckBox.isSelected();
    }

    /**
     * Uses the image at the given class path location as the dialog's graphic. A missing image
     * leaves the graphic as it is.
     */
    public void setIcon(String imageResource) {
        URL url = imageResource == null ? null : OptionCheckBoxDialog.class.getResource(imageResource);
        if (url != null) {
            setGraphic(new ImageView(url.toExternalForm()));
        }
    }
}
