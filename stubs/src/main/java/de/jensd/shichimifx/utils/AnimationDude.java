// Stand-in for the maker's de.jensd.shichimifx animation helpers: fades a node in while the
// mouse is over another node.
package de.jensd.shichimifx.utils;

import javafx.animation.FadeTransition;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.util.Duration;

public class AnimationDude {

    private AnimationDude() {
    }

    /**
     * The fading node starts transparent, fades in when the mouse enters the hover node and fades
     * out again when the mouse leaves it. Each fade starts from the current opacity.
     */
    public static void addInOutFadeTransition(Duration duration, Node fadingNode, Node hoverNode) {
        fadingNode.setOpacity(0.0);
        FadeTransition fade = new FadeTransition(duration, fadingNode);
        hoverNode.addEventHandler(MouseEvent.MOUSE_ENTERED, event -> play(fade, 1.0));
        hoverNode.addEventHandler(MouseEvent.MOUSE_EXITED, event -> play(fade, 0.0));
    }

    private static void play(FadeTransition fade, double toValue) {
        fade.stop();
        fade.setFromValue(fade.getNode().getOpacity());
        fade.setToValue(toValue);
        fade.playFromStart();
    }
}
