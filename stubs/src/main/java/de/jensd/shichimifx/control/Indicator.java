// Stand-in for the maker's de.jensd.shichimifx status indicator: a round lamp whose colour
// shows a result (green pass, red fail, grey undecided).
package de.jensd.shichimifx.control;

import javafx.beans.binding.Bindings;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;

public class Indicator extends StackPane {

    public enum Result {
        PASS, FAIL, INDETERMINDED
    }

    private static final double DEFAULT_SIZE = 16.0;

    private final Circle lamp;

    public Indicator() {
        getStyleClass().add("indicator");
        lamp = new Circle(DEFAULT_SIZE / 2);
        lamp.getStyleClass().add("indicator-lamp");
        lamp.setStroke(Color.rgb(0, 0, 0, 0.3));
        // The lamp fills the smaller side of the space it is given.
        lamp.radiusProperty().bind(Bindings.createDoubleBinding(() -> {
            double side = Math.min(getWidth() - snappedLeftInset() - snappedRightInset(),
                    getHeight() - snappedTopInset() - snappedBottomInset());
            return side > 0 ? side / 2 - 1 : DEFAULT_SIZE / 2;
        }, widthProperty(), heightProperty(), insetsProperty()));
        getChildren().add(lamp);
        setMinSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setPrefSize(DEFAULT_SIZE, DEFAULT_SIZE);
        setMaxSize(USE_PREF_SIZE, USE_PREF_SIZE);
        setResult(Result.INDETERMINDED);
    }

    public void setResult(Result result) {
        Result shown = result == null ? Result.INDETERMINDED : result;
        getStyleClass().removeAll("pass", "fail", "indeterminded");
        getStyleClass().add(shown.name().toLowerCase());
        switch (shown) {
            case PASS:
                lamp.setFill(Color.LIMEGREEN);
                break;
            case FAIL:
                lamp.setFill(Color.RED);
                break;
            default:
                lamp.setFill(Color.LIGHTGRAY);
                break;
        }
    }
}
