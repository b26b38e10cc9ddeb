/*
 * Process-wide holder, created on the first call to get, for UI settings and the ids of expanded
 * messages. ConfigurationManager installs its UI settings here, and other code reaches them
 * through get without needing the manager.
 */
package de.jensd.mqttfx.configuration;

import java.util.Set;
import java.util.TreeSet;

public class ConfigurationTransferManager {

    private UIConfiguration uiConfiguration = new UIConfiguration();
    /**
     * A TreeSet, so ids stay sorted and duplicates collapse; a null id throws NullPointerException
     * on add or lookup.
     */
    private final Set<String> expandedMessagesIds = new TreeSet<>();
    private static ConfigurationTransferManager me;

    private ConfigurationTransferManager() {
    }

    public static ConfigurationTransferManager get() {
        if (me == null) {
            me = new ConfigurationTransferManager();
        }
        return me;
    }

    public UIConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    public void setUiConfiguration(UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    /**
     * Returns the live set; changes made through it are seen by isMessageExpanded.
     */
    public Set<String> getExpandedMessagesIds() {
        return expandedMessagesIds;
    }

    public boolean isMessageExpanded(String id) {
        return expandedMessagesIds.contains(id);
    }

    public void addExpandedMessage(String id) {
        expandedMessagesIds.add(id);
    }

    public void removeExpandedMessage(String id) {
        expandedMessagesIds.remove(id);
    }

}
