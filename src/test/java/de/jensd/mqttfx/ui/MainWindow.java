package de.jensd.mqttfx.ui;

import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.configuration.AppResources;
import de.jensd.mqttfx.configuration.ConnectionProfile;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.model.MqttFXClientModel;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * The program's main window as StartApp builds it, its last profile pointed at a test broker, and
 * a user's ways to work it: clicking buttons and menu items of one view, answering dialogs.
 */
public class MainWindow implements AutoCloseable {

    public final App app;
    public final Stage stage;
    public final MqttFXClientModel client;
    public final MqttFXAppModel appModel;

    private MainWindow(App app, Stage stage) {
        this.app = app;
        this.stage = stage;
        this.client = app.get(MqttFXClientModel.class);
        this.appModel = app.get(MqttFXAppModel.class);
    }

    /**
     * Starts in a new app container.
     */
    public static MainWindow start(int brokerPort) throws Exception {
        return start(App.start(), brokerPort);
    }

    /** Starts the program in the given container (e.g. one over an earlier run's home). */
    public static MainWindow start(App app, int brokerPort) throws Exception {
        Stage stage = Fx.call(() -> {
            Stage primaryStage = new Stage();
            app.get(StartApp.class).start(primaryStage, null);
            return primaryStage;
        });
        MainWindow window = new MainWindow(app, stage);
        // Set after start, on the FX thread; the profile the window opens with now points at the
        // test broker.
        Fx.run(() -> {
            ConnectionProfile profile = window.appModel.getLastConnectionProfile();
            profile.setBrokerAddress("127.0.0.1");
            profile.setBrokerPort(String.valueOf(brokerPort));
        });
        return window;
    }

    /** The header with the connection bar. */
    public Parent connector() throws Exception {
        return Fx.call(() -> (Parent) stage.getScene().getRoot().lookup(".header-pane"));
    }

    /** The Publish tab, brought to the front. */
    public Parent publish() throws Exception {
        // Index 0 is the Publish tab; selecting it brings it to the front.
        return Fx.call(() -> (Parent) tab(0));
    }

    /** The upper part of the Messages tab, brought to the front. */
    public Parent subscribe() throws Exception {
        // The Messages tab is index 1; its first child is the upper part.
        return Fx.call(() -> (Parent) ((Parent) tab(1)).getChildrenUnmodifiable().get(0));
    }

    /** The lower part of the Messages tab, brought to the front. */
    public Parent received() throws Exception {
        return Fx.call(() -> (Parent) ((Parent) tab(1)).getChildrenUnmodifiable().get(1));
    }

    private Node tab(int index) {
        // The first TabPane in depth-first order.
        TabPane tabs = StartAppTest.find(stage.getScene().getRoot(), TabPane.class);
        tabs.getSelectionModel().select(index);
        return tabs.getTabs().get(index).getContent();
    }

    /** A node of the view by its fx:id; call on the FX thread. */
    @SuppressWarnings("unchecked")
    public static <T extends Node> T node(Parent view, String id) {
        // Unchecked: a wrong T fails with ClassCastException at the caller; an unknown id gives
        // null.
        return (T) view.lookup("#" + id);
    }

    /** Clicks a button of the view; it must be enabled. */
    public static void click(Parent view, String id) throws Exception {
        Fx.run(() -> {
            ButtonBase button = node(view, id);
            // Button.fire does nothing when disabled, so this turns a silent no-op into a failure.
            if (button.isDisabled()) {
                throw new AssertionError(id + " is disabled");
            }
            button.fire();
        });
    }

    /** Chooses the item with the given text key from the view's options menu. */
    public static void menu(Parent view, String textKey) throws Exception {
        Fx.run(() -> item(view, textKey).fire());
    }

    /** The enabled item with the given text key in the view's options menu; call on the FX thread. */
    public static MenuItem item(Parent view, String textKey) {
        MenuItem item = anyItem(view, textKey);
        // A disabled item fails the test rather than being chosen where a user could not choose
        // it.
        if (item.isDisable()) {
            throw new AssertionError(textKey + " is disabled");
        }
        return item;
    }

    /** The item with the given text key in the view's options menu, enabled or not; call on the FX thread. */
    public static MenuItem anyItem(Parent view, String textKey) {
        String text = AppResources.RESOURCE_BUNDLE.getString(textKey);
        MenuButton options = node(view, "optionsButton");
        // Throws NoSuchElementException when no item has that text.
        return options.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get();
    }

    /** Answers the open dialog with OK. */
    public static void ok(DialogPane pane) {
        ((Button) pane.lookupButton(ButtonType.OK)).fire();
    }

    /** Does what opens a dialog, then answers it as a user would (e.g. types a name, presses OK). */
    public static void dialog(Runnable opener, Consumer<DialogPane> answer) throws Exception {
        // Queued, not run and awaited, because the opener may block in showAndWait on the FX
        // thread.
        Platform.runLater(opener);
        Fx.await("a dialog", () -> openDialog() != null);
        // The answer runs on the FX thread against the dialog now showing.
        Fx.run(() -> answer.accept(openDialog()));
        // An empty pass queued after the answer, so work the answer queued runs before this
        // returns.
        Fx.run(() -> { });
    }

    private static DialogPane openDialog() {
        // With more than one dialog showing, whichever comes first in the window list is taken.
        return Window.getWindows().stream().filter(Window::isShowing)
                .map(w -> w.getScene().getRoot()).filter(DialogPane.class::isInstance)
                .map(DialogPane.class::cast).findFirst().orElse(null);
    }

    /** Connects with the selected profile through the Connect button. */
    public void connect() throws Exception {
        click(connector(), "brokerConnectButton");
        // The click returns at once; the connect finishes later.
        Fx.await("connected", client::isBrokerConnected);
    }

    @Override
    public void close() throws Exception {
        Fx.run(() -> {
            try {
                client.disconnect();
            } catch (Exception ignored) {
                // the broker may be gone already
            }
            // The stage is hidden even when the disconnect failed.
            stage.hide();
        });
        app.close();
    }
}
