/*
 * Root object of the settings XML, holding the working directory, the UI settings, the profile
 * list and the ad-hoc profile, which JAXB writes in that order. ConfigurationManager keeps one
 * instance and delegates to these accessors, which store and return references without copying.
 */
package de.jensd.mqttfx.configuration;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
    "workingDir",
    "uiConfiguration",
    "connectionProfiles",
    "adHocConnectionProfile"
})
public class Configuration implements Serializable {

    private final static long serialVersionUID = 1L;
    private String workingDir;
    private UIConfiguration uiConfiguration;
    private ConnectionProfile adHocConnectionProfile;

    // Wraps the list in a connectionProfiles element that holds one connectionProfile element per
    // entry.
    @XmlElementWrapper(name = "connectionProfiles")
    @XmlElement(name = "connectionProfile")
    private List<ConnectionProfile> connectionProfiles;

    public ConnectionProfile getAdHocConnectionProfile() {
        return adHocConnectionProfile;
    }

    public void setAdHocConnectionProfile(ConnectionProfile adHocConnectionProfile) {
        this.adHocConnectionProfile = adHocConnectionProfile;
    }

    public UIConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    public void setUiConfiguration(UIConfiguration uiConfiguration) {
        this.uiConfiguration = uiConfiguration;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    // Returns the stored list itself, so callers that add or remove profiles change what is saved
    // next.
    public List<ConnectionProfile> getConnectionProfiles() {
        return connectionProfiles;
    }

    public void setConnectionProfiles(List<ConnectionProfile> connectionProfiles) {
        this.connectionProfiles = connectionProfiles;
    }

}
