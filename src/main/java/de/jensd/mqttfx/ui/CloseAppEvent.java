/*
 * Carries the object that asked to close the application, passed on unchanged.
 */
package de.jensd.mqttfx.ui;

public class CloseAppEvent {
    private final Object owner;
    
    public CloseAppEvent(final Object owner) {
        this.owner = owner;
    }

    public Object getOwner() {
        return owner;
    }
}
