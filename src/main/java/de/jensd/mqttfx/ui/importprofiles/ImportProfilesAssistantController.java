package de.jensd.mqttfx.ui.importprofiles;

public class ImportProfilesAssistantController {

}
