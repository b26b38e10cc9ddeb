/*
 * Holds the data of a topic export: subscribe topics, publish topics and clipboard messages, each
 * in an observable list created on first access. Setters copy elements into the existing list
 * rather than replacing it, and treat null as "clear". Each query and count goes through the
 * getters, so none of them ever meets a null list.
 */
package de.jensd.mqttfx.exchange;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class TopicsExchange {
    
    private ObservableList<SubscribeTopic> subscribeTopics;
    private ObservableList<PublishTopic> publishTopics;
    private ObservableList<ClipboardMessage> clipboardMessages;

    public TopicsExchange() {
    }

    public ObservableList<SubscribeTopic> getSubscribeTopics() {
        if (subscribeTopics == null) {
            subscribeTopics = FXCollections.observableArrayList();
        }
        return subscribeTopics;
    }

    /**
     * setAll replaces the contents in place. A null argument, as passed by save for excluded
     * sections, therefore leaves an empty list rather than a missing one.
     */
    public void setSubscribeTopics(List<SubscribeTopic> subscribeTopics) {
        if (subscribeTopics == null) {
            getSubscribeTopics().clear();
        } else {
            getSubscribeTopics().setAll(subscribeTopics);
        }
    }

    public ObservableList<PublishTopic> getPublishTopics() {
        if (publishTopics == null) {
            publishTopics = FXCollections.observableArrayList();
        }
        return publishTopics;
    }

    public void setPublishTopics(List<PublishTopic> publishTopics) {

        if (publishTopics == null) {
            getPublishTopics().clear();
        } else {
            getPublishTopics().setAll(publishTopics);
        }
    }

    public ObservableList<ClipboardMessage> getClipboardMessages() {
        if (clipboardMessages == null) {
            clipboardMessages = FXCollections.observableArrayList();
        }
        return clipboardMessages;
    }

    public void setClipboardMessages(List<ClipboardMessage> clipboardMessages) {

        if (clipboardMessages == null) {
            getClipboardMessages().clear();
        } else {
            getClipboardMessages().setAll(clipboardMessages);
        }
    }
    
    /**
     * True only when all three lists are empty; for example, one subscribe topic and nothing else
     * gives false.
     */
    public boolean hasNoContent() {
        return !hasPublishTopics() && !hasSubscribeTopics() && !hasClipboardMessages();
    } 
    
    public boolean hasPublishTopics() {
        return !getPublishTopics().isEmpty();
    }
    
    public boolean hasSubscribeTopics() {
        return !getSubscribeTopics().isEmpty();
    }    
    
    public boolean hasClipboardMessages() {
        return !getClipboardMessages().isEmpty();
    }   
    
    public int publishTopicsCount() {
        return getPublishTopics().size();
    }
    
    public int subscribeTopicsCount() {
        return getSubscribeTopics().size();
    }    
    
    public int clipboardMessagesCount() {
        return getClipboardMessages().size();
    }    
}
