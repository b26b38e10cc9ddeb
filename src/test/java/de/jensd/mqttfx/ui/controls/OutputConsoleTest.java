/*
 * Appends three pieces to an OutputConsole limited to 10 characters, on the FX thread, and checks
 * that only the newest 10 stay. The pieces total 7+5+2=14 characters, so the first 4, "0123", are
 * dropped, leaving "456789abcd".
 */
package de.jensd.mqttfx.ui.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.mqttfx.Fx;

import org.junit.jupiter.api.Test;

class OutputConsoleTest {

    @Test
    void keepsTheNewestMaxChars() throws Exception {
        String text = Fx.call(() -> {
            OutputConsole console = new OutputConsole(10);
            console.appendText("0123456");
            console.appendText("789ab");
            console.appendText("cd");
            return console.getText();
        });
        assertEquals("456789abcd", text);
    }
}
