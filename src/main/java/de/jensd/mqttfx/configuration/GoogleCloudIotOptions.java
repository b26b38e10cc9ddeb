/*
 * Holds the eight settings for reaching the Google Cloud IoT MQTT bridge: project, registry,
 * device, region, private key file, algorithm, bridge host and bridge port. Every new instance,
 * whether built by the constructor, by create or by JAXB, first takes the defaults held in
 * GoogleCloudIotUtils. dublicate, equals and hashCode each walk the same eight fields, so a field
 * added to the class must also be added to all three and to the propOrder list.
 */
package de.jensd.mqttfx.configuration;

import de.jensd.mqttfx.util.GoogleCloudIotUtils;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * FIELD access makes JAXB read and write the private fields directly rather than through the
 * accessors, and propOrder fixes the order of the elements in the XML, so each name listed there
 * must match a field.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = {
    "projectId",
    "registryId",
    "deviceId",
    "cloudRegion",
    "privateKeyFile",
    "algorithm",
    "mqttBridgeHostname",
    "mqttBridgePort"})
public class GoogleCloudIotOptions implements Serializable {

  private String projectId;
  private String registryId;
  private String deviceId;
  private String cloudRegion;
  private String privateKeyFile;
  private String algorithm;
  private String mqttBridgeHostname;
  private int mqttBridgePort;

  public static final GoogleCloudIotOptions create(){
    return new GoogleCloudIotOptions();
  }

  // JAXB also builds instances through this no-arg constructor, so a setting missing from a stored
  // file keeps its default value instead of staying null or zero.
  public GoogleCloudIotOptions() {
      init();
  }

  private void init() {
    projectId = GoogleCloudIotUtils.DEFAULT_PROJECT_ID;
    registryId = GoogleCloudIotUtils.DEFAULT_REGISTRY_ID;
    deviceId = GoogleCloudIotUtils.DEFAULT_DEVICE_ID;
    cloudRegion = GoogleCloudIotUtils.DEFAULT_CLOUD_REGION;
    mqttBridgeHostname = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_HOSTNAME;
    mqttBridgePort = GoogleCloudIotUtils.DEFAULT_MQTT_BRIDGE_PORT;
    privateKeyFile = GoogleCloudIotUtils.DEFAULT_PRIVATE_KEY_FILE;
    algorithm = GoogleCloudIotUtils.DEFAULT_ALGORITHM;
  }


  public void setCloudRegion(String cloudRegion) {
    this.cloudRegion = cloudRegion;
  }

  public void setMqttBridgeHostname(String mqttBridgeHostname) {
    this.mqttBridgeHostname = mqttBridgeHostname;
  }

  public String getCloudRegion() {
    return cloudRegion;
  }

  public String getMqttBridgeHostname() {
    return mqttBridgeHostname;
  }

  public String getProjectId() {
    return projectId;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public String getRegistryId() {
    return registryId;
  }

  public void setRegistryId(String registryId) {
    this.registryId = registryId;
  }

  public String getDeviceId() {
    return deviceId;
  }

  public void setDeviceId(String deviceId) {
    this.deviceId = deviceId;
  }

  public String getPrivateKeyFile() {
    return privateKeyFile;
  }

  public void setPrivateKeyFile(String privateKeyFile) {
    this.privateKeyFile = privateKeyFile;
  }

  public String getAlgorithm() {
    return algorithm;
  }

  public void setAlgorithm(String algorithm) {
    this.algorithm = algorithm;
  }

  public int getMqttBridgePort() {
    return mqttBridgePort;
  }

  public void setMqttBridgePort(int mqttBridgePort) {
    this.mqttBridgePort = mqttBridgePort;
  }

  // Built from the current device id on every call, so a later setDeviceId changes the result; a
  // device id of sensor-1 gives /devices/sensor-1/.
  public String topicPrefix(){
    return String.format("/devices/%s/", getDeviceId());
  }

  // Starts from a fresh default instance and overwrites all eight settings through the setters, so
  // the copy holds the same values, but later changes to either object do not reach the other.
  public GoogleCloudIotOptions dublicate() {
    GoogleCloudIotOptions googleCloudIoTOptionsNew = GoogleCloudIotOptions.create();
    googleCloudIoTOptionsNew.setProjectId(getProjectId());
    googleCloudIoTOptionsNew.setRegistryId(getRegistryId());
    googleCloudIoTOptionsNew.setDeviceId(getDeviceId());
    googleCloudIoTOptionsNew.setPrivateKeyFile(getPrivateKeyFile());
    googleCloudIoTOptionsNew.setAlgorithm(getAlgorithm());
    googleCloudIoTOptionsNew.setMqttBridgePort(getMqttBridgePort());
    googleCloudIoTOptionsNew.setCloudRegion(getCloudRegion());
    googleCloudIoTOptionsNew.setMqttBridgeHostname(getMqttBridgeHostname());
    return googleCloudIoTOptionsNew;
  }

    @Override
    public boolean equals(Object otherObject) {
        // A null argument also fails the instanceof test, so it returns false here before the cast
        // is reached.
        if (!(otherObject instanceof GoogleCloudIotOptions) && otherObject != this) {
            return false;
        }
        GoogleCloudIotOptions otherOptions = (GoogleCloudIotOptions) otherObject;
        return projectId.equals(otherOptions.projectId)
                && registryId.equals(otherOptions.registryId)
                && deviceId.equals(otherOptions.deviceId)
                && cloudRegion.equals(otherOptions.cloudRegion)
                && privateKeyFile.equals(otherOptions.privateKeyFile)
                && algorithm.equals(otherOptions.algorithm)
                && mqttBridgeHostname.equals(otherOptions.mqttBridgeHostname)
                && mqttBridgePort == otherOptions.mqttBridgePort;
    }

    @Override
    public int hashCode() {
        // Mixes the same eight fields that equals compares, so equal objects get equal hashes;
        // each step is hash = 41 * hash + next field hash, starting from 5, with null strings
        // counting as 0 through Objects.hashCode and int overflow simply wrapping.
        int hash = 5;
        hash = 41 * hash + Objects.hashCode(this.projectId);
        hash = 41 * hash + Objects.hashCode(this.registryId);
        hash = 41 * hash + Objects.hashCode(this.deviceId);
        hash = 41 * hash + Objects.hashCode(this.cloudRegion);
        hash = 41 * hash + Objects.hashCode(this.privateKeyFile);
        hash = 41 * hash + Objects.hashCode(this.algorithm);
        hash = 41 * hash + Objects.hashCode(this.mqttBridgeHostname);
        hash = 41 * hash + this.mqttBridgePort;
        return hash;
    }

}
