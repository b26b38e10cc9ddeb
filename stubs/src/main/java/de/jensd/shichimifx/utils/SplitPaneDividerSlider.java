// Stand-in for the maker's de.jensd.shichimifx split pane helper: slides a divider of a
// SplitPane to hide or show the content on one side of it.
package de.jensd.shichimifx.utils;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Orientation;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

public class SplitPaneDividerSlider {

    /**
     * The side of the divider whose content is hidden: LEFT and UP move the divider to 0, RIGHT
     * and DOWN move it to 1.
     */
    public enum Direction {
        LEFT, RIGHT, UP, DOWN
    }

    private static final Duration SLIDE_DURATION = Duration.millis(300);

    private final SplitPane splitPane;
    private final int dividerIndex;
    private final Direction direction;
    private final double hiddenPosition;
    private double lastVisiblePosition;
    private double aimContentMinSize = Region.USE_COMPUTED_SIZE;
    private boolean aimContentMinSizeReleased;
    private Timeline timeline;

    public SplitPaneDividerSlider(SplitPane splitPane, int dividerIndex, Direction direction) {
        this.splitPane = splitPane;
        this.dividerIndex = dividerIndex;
        this.direction = direction;
        this.hiddenPosition = direction == Direction.LEFT || direction == Direction.UP ? 0.0 : 1.0;
        double position = getDivider().getPosition();
        // A divider that starts on the hidden side gets a third of the pane when it is shown.
        this.lastVisiblePosition = isHiddenPosition(position) ? defaultVisiblePosition() : position;
    }

    /**
     * Slides the divider to show the aimed content at the divider's last shown position, or to
     * hide it.
     */
    public void setAimContentVisible(boolean visible) {
        SplitPane.Divider divider = getDivider();
        boolean wasSliding = timeline != null && timeline.getStatus() == Animation.Status.RUNNING;
        if (timeline != null) {
            timeline.stop();
        }
        double current = divider.getPosition();
        double target;
        if (visible) {
            target = lastVisiblePosition;
        } else {
            // A position in the middle of a slide is not one the user chose.
            if (!wasSliding && !isHiddenPosition(current)) {
                lastVisiblePosition = current;
            }
            target = hiddenPosition;
            releaseAimContentMinSize();
        }
        timeline = new Timeline(new KeyFrame(SLIDE_DURATION, new KeyValue(divider.positionProperty(), target)));
        if (visible) {
            timeline.setOnFinished(event -> restoreAimContentMinSize());
        }
        timeline.play();
    }

    /**
     * The split pane keeps every item at least at its minimum size, so the aimed content may
     * shrink to nothing only while it is hidden.
     */
    private void releaseAimContentMinSize() {
        Region content = getAimContent();
        if (content == null || aimContentMinSizeReleased) {
            return;
        }
        if (splitPane.getOrientation() == Orientation.HORIZONTAL) {
            aimContentMinSize = content.getMinWidth();
            content.setMinWidth(0.0);
        } else {
            aimContentMinSize = content.getMinHeight();
            content.setMinHeight(0.0);
        }
        aimContentMinSizeReleased = true;
    }

    private void restoreAimContentMinSize() {
        Region content = getAimContent();
        if (content == null || !aimContentMinSizeReleased) {
            return;
        }
        if (splitPane.getOrientation() == Orientation.HORIZONTAL) {
            content.setMinWidth(aimContentMinSize);
        } else {
            content.setMinHeight(aimContentMinSize);
        }
        aimContentMinSizeReleased = false;
    }

    /**
     * The item on the hidden side of the divider, if it is a Region.
     */
    private Region getAimContent() {
        int index = direction == Direction.LEFT || direction == Direction.UP ? dividerIndex : dividerIndex + 1;
        if (index < splitPane.getItems().size() && splitPane.getItems().get(index) instanceof Region) {
            return (Region) splitPane.getItems().get(index);
        }
        return null;
    }

    private SplitPane.Divider getDivider() {
        return splitPane.getDividers().get(dividerIndex);
    }

    private boolean isHiddenPosition(double position) {
        return Math.abs(position - hiddenPosition) < 0.01;
    }

    private double defaultVisiblePosition() {
        return direction == Direction.LEFT || direction == Direction.UP ? 1.0 / 3.0 : 2.0 / 3.0;
    }
}
