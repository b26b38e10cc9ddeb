/*
 * Holds the user interface preferences of the application, such as window geometry, message buffer
 * sizes, console limits, style, script editor and notification switches, and is written to and
 * read from XML through JAXB. The constructor supplies a default for every setting, so a new
 * instance, or one whose stored XML lacks some elements, still holds usable values. Apart from the
 * two window size setters, which enforce a minimum of 100, the accessors store and return values
 * unchanged.
 */
package de.jensd.mqttfx.configuration;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the order of the elements in the XML; every name in it has to match a property
 * of this class, so a new setting must be added to this list as well.
 */
@XmlType(
        propOrder = {"runSetup",
            "firstStart",
            "notificatonsEnabled",
            "lastChoosenDirectory",
            "lastConnectionProfileName",
            "dontAskOnExit",
            "messageBodyFontSize",
            "dynamicMessageBodyFontSize",
            "preDefinedMessagesPaneVisible",
            "messagesPayloadExpanded",
            "detachedTabsAlwaysOnTop",
            "useCustomScriptEditor",
            "customScriptEditorCommand",
            "checkForUpdatesOnAppStart",
            "sysTopicsSubscriptionsEnabled",
            "clearMessageBufferOnDisconnect",
            "clearMessageBufferOnUnsubscribe",
            "topicMessagesBufferSize",
            "receivedMessagesBufferSize",
            "loggingConsoleMaxChars",
            "scriptingConsoleMaxChars",
            "styleName",
            "customStyleCssFile",
            "mainWindowWidth",
            "mainWindowHeight",
            "mainWindowPosX",
            "mainWindowPosY"
        })
public class UIConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private String lastChoosenDirectory;
    private String lastConnectionProfileName;
    private boolean runSetup;
    // Set by this initializer rather than in the constructor; both it and runSetup are true in a
    // new instance.
    private boolean firstStart = true;

    private boolean notificatonsEnabled;
    private boolean dontAskOnExit;
    private double messageBodyFontSize;
    private boolean dynamicMessageBodyFontSize;
    private boolean preDefinedMessagesPaneVisible;
    private boolean messagesPayloadExpanded;
    private boolean detachedTabsAlwaysOnTop;
    private String customScriptEditorCommand;
    private boolean useCustomScriptEditor;
    private boolean checkForUpdatesOnAppStart;
    private boolean sysTopicsSubscriptionsEnabled;
    private boolean clearMessageBufferOnDisconnect;
    private boolean clearMessageBufferOnUnsubscribe;
    private int topicMessagesBufferSize;
    private int receivedMessagesBufferSize;
    private int loggingConsoleMaxChars;
    private int scriptingConsoleMaxChars;
    private String styleName;
    private String customStyleCssFile;
    // Main window geometry is kept as doubles; the size is clamped by its setters but the position
    // is not, so a negative position is stored as given.
    private double mainWindowWidth;
    private double mainWindowHeight;
    private double mainWindowPosX;
    private double mainWindowPosY;


    // Defaults used by the constructor for a new window, and the minimums that the size setters
    // enforce.
    private static final double DEFAULT_MAIN_WINDOW_WIDTH = 1024;
    private static final double DEFAULT_MAIN_WINDOW_HEIGHT = 740;
    private static final double MIN_MAIN_WINDOW_WIDTH = 100;
    private static final double MIN_MAIN_WINDOW_HEIGHT = 100;
    private static final double DEFAULT_MAIN_WINDOW_POSX = 40;
    private static final double DEFAULT_MAIN_WINDOW_POSY = 40;

    // Every setting except firstStart gets its default here.
    public UIConfiguration() {
        runSetup = true;
        // Starts in the user's home directory, read from the user.home system property.
        lastChoosenDirectory = System.getProperty("user.home");
        lastConnectionProfileName = "";
        notificatonsEnabled = false;
        dontAskOnExit = false;
        messageBodyFontSize = 0.5;
        dynamicMessageBodyFontSize = false;
        preDefinedMessagesPaneVisible = false;
        messagesPayloadExpanded = false;
        detachedTabsAlwaysOnTop = false;
        // An empty command goes together with useCustomScriptEditor set to false, so the custom
        // editor starts switched off.
        customScriptEditorCommand = "";
        useCustomScriptEditor = false;
        // Update checks on start and clearing buffers on disconnect are the only switches besides
        // runSetup and firstStart that default to true.
        checkForUpdatesOnAppStart = true;
        sysTopicsSubscriptionsEnabled = false;
        clearMessageBufferOnDisconnect = true;
        clearMessageBufferOnUnsubscribe = false;
        // Both buffer sizes default to 2000 and the console limits to 20,000 and 10,000
        // characters; their setters accept any int, including zero or negative values.
        topicMessagesBufferSize = 2000;
        receivedMessagesBufferSize = 2000;
        loggingConsoleMaxChars = 20_000;
        scriptingConsoleMaxChars = 10_000;
        // The style is kept as a name string, LIGHT by default, alongside an empty custom CSS
        // path.
        styleName = "LIGHT";
        customStyleCssFile = "";
        // A new window opens at 1024 by 740, at position 40, 40.
        mainWindowWidth = DEFAULT_MAIN_WINDOW_WIDTH;
        mainWindowHeight = DEFAULT_MAIN_WINDOW_HEIGHT;
        mainWindowPosX = DEFAULT_MAIN_WINDOW_POSX;
        mainWindowPosY = DEFAULT_MAIN_WINDOW_POSY;
    }

    public double getMainWindowPosX() {
        return mainWindowPosX;
    }

    public void setMainWindowPosX(double mainWindowPosX) {
        this.mainWindowPosX = mainWindowPosX;
    }

    public double getMainWindowPosY() {
        return mainWindowPosY;
    }

    public void setMainWindowPosY(double mainWindowPosY) {
        this.mainWindowPosY = mainWindowPosY;
    }

    public double getMainWindowHeight() {
        return mainWindowHeight;
    }

    // Values below 100 are raised to 100 before storing, so setMainWindowHeight(50) stores 100
    // while 740 is kept as is.
    public void setMainWindowHeight(double mainWindowHeight) {
        if (mainWindowHeight<MIN_MAIN_WINDOW_HEIGHT) {
            mainWindowHeight = MIN_MAIN_WINDOW_HEIGHT;
        }
        this.mainWindowHeight = mainWindowHeight;
    }

    public double getMainWindowWidth() {
        return mainWindowWidth;
    }

    // Same clamp as the height: a width of 60 becomes 100, while a width of 1024 stays.
    public void setMainWindowWidth(double mainWindowWidth) {
        if (mainWindowWidth<MIN_MAIN_WINDOW_WIDTH) {
            mainWindowWidth = MIN_MAIN_WINDOW_WIDTH;
        }
        this.mainWindowWidth = mainWindowWidth;
    }

    // Read back with isClearMessageBufferOnDisconnect; it defaults to true, unlike the unsubscribe
    // counterpart.
    public void setClearMessageBufferOnDisconnect(boolean clearMessageBufferOnDisconnect) {
        this.clearMessageBufferOnDisconnect = clearMessageBufferOnDisconnect;
    }

    public boolean isClearMessageBufferOnDisconnect() {
        return clearMessageBufferOnDisconnect;
    }

    public String getCustomStyleCssFile() {
        return customStyleCssFile;
    }

    public void setCustomStyleCssFile(String customStyleCssFile) {
        this.customStyleCssFile = customStyleCssFile;
    }

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    public int getLoggingConsoleMaxChars() {
        return loggingConsoleMaxChars;
    }

    public void setLoggingConsoleMaxChars(int loggingConsoleMaxChars) {
        this.loggingConsoleMaxChars = loggingConsoleMaxChars;
    }

    public int getScriptingConsoleMaxChars() {
        return scriptingConsoleMaxChars;
    }

    public void setScriptingConsoleMaxChars(int scriptingConsoleMaxChars) {
        this.scriptingConsoleMaxChars = scriptingConsoleMaxChars;
    }

    public int getReceivedMessagesBufferSize() {
        return receivedMessagesBufferSize;
    }

    public void setReceivedMessagesBufferSize(int receivedMessagesBufferSize) {
        this.receivedMessagesBufferSize = receivedMessagesBufferSize;
    }

    public int getTopicMessagesBufferSize() {
        return topicMessagesBufferSize;
    }

    public void setTopicMessagesBufferSize(int topicMessagesBufferSize) {
        this.topicMessagesBufferSize = topicMessagesBufferSize;
    }

    public void setClearMessageBufferOnUnsubscribe(boolean clearMessageBufferOnUnsubscribe) {
        this.clearMessageBufferOnUnsubscribe = clearMessageBufferOnUnsubscribe;
    }

    public boolean isClearMessageBufferOnUnsubscribe() {
        return clearMessageBufferOnUnsubscribe;
    }

    public void setSysTopicsSubscriptionsEnabled(boolean sysTopicsSubscriptionsEnabled) {
        this.sysTopicsSubscriptionsEnabled = sysTopicsSubscriptionsEnabled;
    }

    public boolean isSysTopicsSubscriptionsEnabled() {
        return sysTopicsSubscriptionsEnabled;
    }

    public void setCheckForUpdatesOnAppStart(boolean checkForUpdatesOnAppStart) {
        this.checkForUpdatesOnAppStart = checkForUpdatesOnAppStart;
    }

    public boolean isCheckForUpdatesOnAppStart() {
        return checkForUpdatesOnAppStart;
    }

    // The command string and the useCustomScriptEditor switch are separate settings; setting one
    // does not change the other.
    public String getCustomScriptEditorCommand() {
        return customScriptEditorCommand;
    }

    public void setCustomScriptEditorCommand(String customScriptEditorCommand) {
        this.customScriptEditorCommand = customScriptEditorCommand;
    }

    public boolean isUseCustomScriptEditor() {
        return useCustomScriptEditor;
    }

    public void setUseCustomScriptEditor(boolean useCustomScriptEditor) {
        this.useCustomScriptEditor = useCustomScriptEditor;
    }

    public boolean isDetachedTabsAlwaysOnTop() {
        return detachedTabsAlwaysOnTop;
    }

    public void setDetachedTabsAlwaysOnTop(boolean detachedTabsAlwaysOnTop) {
        this.detachedTabsAlwaysOnTop = detachedTabsAlwaysOnTop;
    }

    public boolean isMessagesPayloadExpanded() {
        return messagesPayloadExpanded;
    }

    public void setMessagesPayloadExpanded(boolean messagesPayloadExpanded) {
        this.messagesPayloadExpanded = messagesPayloadExpanded;
    }

    public boolean isDynamicMessageBodyFontSize() {
        return dynamicMessageBodyFontSize;
    }

    public void setDynamicMessageBodyFontSize(boolean dynamicMessageBodyFontSize) {
        this.dynamicMessageBodyFontSize = dynamicMessageBodyFontSize;
    }

    // No range check is done on the font size; the constructor default is 0.5.
    public double getMessageBodyFontSize() {
        return messageBodyFontSize;
    }

    public void setMessageBodyFontSize(double messageBodyFontSize) {
        this.messageBodyFontSize = messageBodyFontSize;
    }

    public void setDontAskOnExit(boolean dontAskOnExit) {
        this.dontAskOnExit = dontAskOnExit;
    }

    public boolean isDontAskOnExit() {
        return dontAskOnExit;
    }

    // Defaults to an empty string rather than null, so a new instance returns a non-null name
    // until a setter stores something else.
    public String getLastConnectionProfileName() {
        return lastConnectionProfileName;
    }

    public void setLastConnectionProfileName(String lastConnectionProfileName) {
        this.lastConnectionProfileName = lastConnectionProfileName;
    }

    public boolean isNotificatonsEnabled() {
        return notificatonsEnabled;
    }

    public void setNotificatonsEnabled(boolean notificatonsEnabled) {
        this.notificatonsEnabled = notificatonsEnabled;
    }

    // Starts as the user's home directory and holds whatever path string a setter stores, without
    // checking that it exists.
    public String getLastChoosenDirectory() {
        return lastChoosenDirectory;
    }

    public void setLastChoosenDirectory(String lastChoosenDirectory) {
        this.lastChoosenDirectory = lastChoosenDirectory;
    }

    // True for a new instance through the field initializer; reading it does not reset it.
    public boolean isFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public boolean isRunSetup() {
        return runSetup;
    }

    // Independent of firstStart: clearing one leaves the other unchanged.
    public void setRunSetup(boolean runSetup) {
        this.runSetup = runSetup;
    }

    public boolean isPreDefinedMessagesPaneVisible() {
        return preDefinedMessagesPaneVisible;
    }

    public void setPreDefinedMessagesPaneVisible(boolean preDefinedMessagesPaneVisible) {
        this.preDefinedMessagesPaneVisible = preDefinedMessagesPaneVisible;
    }

}
