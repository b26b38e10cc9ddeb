/*
 * Tests ObservableLimitedList. With a limit, it keeps only the newest elements and counts each add
 * in getTroughput. With an extractor, it passes on property changes of its elements, so a
 * FilteredList over it filters again.
 */
package de.jensd.mqttfx.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.jensd.mqttfx.entities.Message;
import de.jensd.mqttfx.entities.Topic;

import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.transformation.FilteredList;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.Test;

class ObservableLimitedListTest {

    @Test
    void keepsNewestUpToLimitAndCountsEveryAdd() {
        ObservableLimitedList<Integer> list = new ObservableLimitedList<>(3);
        list.add(1);
        list.add(2);
        // With a limit of 3, adding 1 to 5 drops the oldest two and keeps 3, 4 and 5. Five adds
        // give a throughput of 5.
        list.addAll(List.of(3, 4, 5));
        assertEquals(List.of(3, 4, 5), list);
        assertEquals(5, list.getTroughput());
        // setAll keeps the newest; neither it nor sorting (which goes through setAll) counts
        list.setAll(List.of(9, 8, 7, 1));
        FXCollections.sort(list);
        assertEquals(List.of(1, 7, 8), list);
        assertEquals(5, list.getTroughput());
    }

    @Test
    void extractorUpdatesRefilterAFilteredView() {
        ObservableLimitedList<Message> list = new ObservableLimitedList<>(10, Message.extractor());
        Topic a = new Topic("a");
        list.add(new Message(1, a, new MqttMessage("x".getBytes())));
        list.add(new Message(2, new Topic("b"), new MqttMessage("y".getBytes())));
        FilteredList<Message> enabled = new FilteredList<>(list, Message::isTopicEnabled);
        // Disabling topic a hides message 1, leaving only message 2; enabling it again brings both
        // back.
        a.enabledProperty().set(false);
        assertEquals(List.of(2), enabled.stream().map(Message::getSequenceNo).toList());
        a.enabledProperty().set(true);
        assertEquals(2, enabled.size());
    }
}
