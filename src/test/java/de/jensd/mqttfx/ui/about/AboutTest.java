/*
 * Opens the About window of a freshly started program through the Stages service and checks the
 * version label, the decoder table, the loaded release notes and both licence texts. All reads go
 * through Fx.call, so they run on the FX thread. Only when the desktop cannot browse does the test
 * go on: it fires the first hyperlink and the Donate button, and waits for the common pool to
 * settle. It then expects the Close button to hide the window.
 */
package de.jensd.mqttfx.ui.about;

import static de.jensd.mqttfx.ui.MainWindow.node;
import static de.jensd.mqttfx.ui.Views.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import de.jensd.addon.decoder.PayloadDecoder;
import de.jensd.mqttfx.App;
import de.jensd.mqttfx.Fx;
import de.jensd.mqttfx.ui.MainWindow;
import de.jensd.mqttfx.ui.Stages;

import java.awt.Desktop;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Worker;
import javafx.scene.Parent;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.web.WebView;

import org.junit.jupiter.api.Test;

class AboutTest {

    @Test
    void showsVersionDecodersReleaseNotesAndLicencesAndItsLinksFailQuietlyWithoutABrowser() throws Exception {
        // The port is only handed to MainWindow.start; no broker is started, since nothing in this
        // test connects.
        try (MainWindow window = MainWindow.start(App.start(), 1883)) {
            // Showing the stage and reading its root happen in one Fx.call so the window is built
            // on the FX thread; every lookup below reuses this root.
            Parent about = Fx.call(() -> {
                Stages stages = window.app.get(Stages.class);
                stages.showAbout();
                return stages.getAboutStage().getScene().getRoot();
            });
            assertEquals("1.7.1", Fx.call(() -> ((Label) node(about, "appVersionLabel")).getText()));
            // The table must list exactly one decoder, matched by name.
            assertEquals(List.of("Plain Text Decoder"), Fx.call(() -> ((TableView<PayloadDecoder>) node(about, "payloadDecodersTable"))
                    .getItems().stream().map(PayloadDecoder::getName).toList()));
            WebView notes = Fx.call(() -> node(about, "releaseNotesWebView"));
            // The WebView loads its page asynchronously, so the document is read only after the
            // load worker reports SUCCEEDED; read earlier, there may be no document yet.
            Fx.await("the release notes", () -> notes.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED);
            assertTrue(Fx.call(() -> notes.getEngine().getDocument().getDocumentElement().getTextContent()).contains("1.7.1"));
            assertFalse(Fx.call(() -> ((TextArea) node(about, "licenseArea")).getText()).isBlank());
            assertFalse(Fx.call(() -> ((TextArea) node(about, "thirdPartyLicensesArea")).getText()).isBlank());

            // no test may reach a web site: only where the desktop has no browser
            assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
            // lookup returns the first node carrying the hyperlink style class, so this fires the
            // first link in the About view's tree.
            Fx.run(() -> ((Hyperlink) about.lookup(".hyperlink")).fire());
            Fx.run(() -> button(about, "about.button.Donate").fire());
            // Gives any work the two clicks left in the common ForkJoinPool up to 20 seconds to
            // finish before the window is closed; the result of the wait is ignored.
            ForkJoinPool.commonPool().awaitQuiescence(20, TimeUnit.SECONDS);
            Fx.run(() -> button(about, "about.button.Close").fire());
            // Close must hide the About stage, reached through the root's scene window.
            assertFalse(Fx.call(() -> about.getScene().getWindow().isShowing()));
        }
    }
}
