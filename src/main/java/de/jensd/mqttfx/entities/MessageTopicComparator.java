/*
 * Sorts messages by their topic's name, case-sensitively; a missing message, topic or name
 * compares as equal instead of throwing.
 */
package de.jensd.mqttfx.entities;

import java.util.Comparator;

public class MessageTopicComparator implements Comparator<Message> {

    @Override
    public int compare(Message o1, Message o2) {
        if (o1 == null || o2 == null || o1.getTopic() == null || o2.getTopic() == null || o1.getTopic().getName() == null || o2.getTopic().getName() == null){
            return 0;
        }
        return o1.getTopic().getName().compareTo(o2.getTopic().getName());
    }
}
