/*
 * Demo script: switches the garden fountain of the default "local mosquitto" connection
 * profile on and off.
 *
 * Runs in the Nashorn engine (ECMAScript 5.1). The Scripts tab provides these bindings:
 *   mqttManager - publish(topic, payload[, qos[, retained]]), subscribe(topic[, qos]), unsubscribe(topic)
 *   action      - this script's entry (setResultText(text), setExitCodeOk(), setExitCode(code))
 *   output      - the console of the Scripts tab: output.print(text)
 *   logger      - the application log: logger.info(text)
 * The application calls execute(action) and reads the result from the action it returns.
 * The broker must be connected.
 */
var Thread = Java.type("java.lang.Thread");

var TOPIC = "home/garden/fountain";
var PAUSE_MILLIS = 1000;

function switchFountain(payload) {
    output.print("Publishing '" + payload + "' to " + TOPIC);
    mqttManager.publish(TOPIC, payload);
}

function execute(action) {
    output.print("Fountain test started.");
    logger.info("Fountain test started.");
    try {
        switchFountain("ON");
        Thread.sleep(PAUSE_MILLIS);
        switchFountain("OFF");
        action.setResultText("Fountain switched ON and OFF.");
        action.setExitCodeOk();
        output.print("Fountain test finished.");
        logger.info("Fountain test finished.");
    } catch (e) {
        action.setResultText("Fountain test failed: " + e);
        action.setExitCode(-1);
        output.print("Fountain test failed: " + e);
        logger.error("Fountain test failed: " + e);
    }
    return action;
}
