/*
 * Assembles the main window: a header holding the injected broker connector view, a separator, and
 * a tab pane whose five tabs host other injected views. initialize needs resources, mainPane and
 * every injected view to be set before it runs, because it reads all of them. The TabPaneDetacher
 * it creates is the shared state for the detach handlers and the getter, so calling those before
 * initialize finds the detacher null.
 */
package de.jensd.mqttfx.ui.main;

import de.jensd.mqttfx.configuration.OS;
import de.jensd.mqttfx.model.MqttFXAppModel;
import de.jensd.mqttfx.ui.ApplicationMenuHandler;
import de.jensd.mqttfx.ui.CloseAppEvent;
import de.jensd.mqttfx.ui.brokerstatus.BrokerStatus;
import de.jensd.mqttfx.ui.connector.BrokerConnector;
import de.jensd.mqttfx.ui.logviewer.LogViewer;
import de.jensd.mqttfx.ui.publish.Publish;
import de.jensd.mqttfx.ui.receive.ReceivedMessages;
import de.jensd.mqttfx.ui.scripts.Scripts;
import de.jensd.mqttfx.ui.subscribe.Subscribe;
import de.jensd.mqttfx.ui.theme.ThemeManager;
import de.jensd.shichimifx.utils.TabPaneDetacher;

import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.enterprise.event.Event;
import javax.inject.Inject;

public class MainPaneController {
  @FXML
  private ResourceBundle resources;

  @FXML
  private VBox mainPane;

  @Inject
  private BrokerConnector brokerConnector;

  @Inject
  private Subscribe subscribe;

  @Inject
  private ReceivedMessages receivedMessages;

  @Inject
  private Publish publish;

  @Inject
  private BrokerStatus brokerStatus;

  @Inject
  private MqttFXAppModel mqttFXAppModel;

  @Inject
  private Scripts scripts;

  @Inject
  private LogViewer logViewer;

  @Inject
  Event<CloseAppEvent> closeAppEvent;

  @Inject
  private ApplicationMenuHandler applicationMenuHandler;

  /**
   * Built in initialize and kept so the tabs it holds can be detached later.
   */
  private TabPane mainTapPane;
  private Tab receiveTab;
  private Tab publishTab;
  private Tab scriptsTab;
  private Tab brokerStatusTab;
  private Tab logViewerTab;

  private TabPaneDetacher tabPaneDetacher;

  @FXML
  public void initialize() {
    mainTapPane = new TabPane();
    VBox.setVgrow(mainTapPane, Priority.ALWAYS);

    // The Messages tab stacks the subscribe view above the received messages, and only the
    // received messages and the box itself grow, so the subscribe view keeps its preferred height.
    VBox receiveBox = new VBox(subscribe.getView(), receivedMessages.getView());
    VBox.setVgrow(receivedMessages.getView(), Priority.ALWAYS);
    VBox.setVgrow(receiveBox, Priority.ALWAYS);
    receiveBox.getStyleClass().add("panel");

    // Titles come from the resource bundle, and a missing key makes getString throw, which aborts
    // initialization.
    publishTab = new Tab(resources.getString("maintabpane.tab.Publish"));
    receiveTab = new Tab(resources.getString("maintabpane.tab.Messages"));
    brokerStatusTab = new Tab(resources.getString("maintabpane.tab.BrokerStatus"));
    scriptsTab = new Tab(resources.getString("maintabpane.tab.Scripts"));
    logViewerTab = new Tab(resources.getString("maintabpane.tab.Log"));

    // Insertion order sets the visible tab order (Publish, Messages, Scripts, Broker Status, Log),
    // which differs from the creation order above.
    mainTapPane.getTabs().add(publishTab);
    mainTapPane.getTabs().add(receiveTab);
    mainTapPane.getTabs().add(scriptsTab);
    mainTapPane.getTabs().add(brokerStatusTab);
    mainTapPane.getTabs().add(logViewerTab);

    publishTab.setContent(publish.getView());
    receiveTab.setContent(receiveBox);
    scriptsTab.setContent(scripts.getView());
    brokerStatusTab.setContent(brokerStatus.getView());
    logViewerTab.setContent(logViewer.getView());

    // The always-on-top flag is first copied from the model, and the detacher gets the application
    // stylesheets for the stages it opens.
    tabPaneDetacher = TabPaneDetacher.create()
            .makeTabsDetachable(mainTapPane)
            .stylesheets(ThemeManager.get().getApplicationStyles())
            .alwaysOnTop(mqttFXAppModel.isDetachedTabsAlwaysOnTop());
    // The two-way binding keeps the detacher and the model in step, so a change on either side
    // updates the other.
    tabPaneDetacher.alwaysOnTopProperty().bindBidirectional(mqttFXAppModel.detachedTabsAlwaysOnTopProperty());

    VBox headerBox = new VBox(brokerConnector.getView());
    headerBox.getStyleClass().add("header-pane");
    headerBox.setPadding(new Insets(0, 10, 0, 10));
    // macOS provides the application menu itself
    if (!OS.isMac()) {
      applicationMenuHandler.addDefaultMenuBar(mainPane);
    }
    // These are appended after whatever children mainPane already holds, so the header, separator
    // and tabs follow any menu bar added just above.
    mainPane.getChildren().addAll(headerBox, new Separator(), mainTapPane);
  }

  /**
   * Each detach handler passes its own tab to the shared detacher and needs initialize to have run
   * first.
   */
  @FXML
  public void detachPublishTab() {
    tabPaneDetacher.openTabInStage(publishTab);
  }

  @FXML
  public void detachReceiveTab() {
    tabPaneDetacher.openTabInStage(receiveTab);
  }

  @FXML
  public void detachBrokerStatusTab() {
    tabPaneDetacher.openTabInStage(brokerStatusTab);
  }

  /**
   * Returns null until initialize has run.
   */
  public TabPaneDetacher getTabPaneDetacher() {
    return tabPaneDetacher;
  }
}
