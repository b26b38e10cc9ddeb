/*
 * Contract a loaded script fulfils: execute receives and returns a ScriptAction.
 */
package de.jensd.mqttfx.scripts;

@FunctionalInterface
public interface Script {
    ScriptAction execute(ScriptAction scriptAction);
}
