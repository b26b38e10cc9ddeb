package de.jensd.mqttfx.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.beans.Observable;
import javafx.beans.property.SimpleListProperty;
import javafx.collections.FXCollections;
import javafx.util.Callback;

/**
 * An observable list that holds at most {@code limit} items: adding beyond the limit drops the
 * oldest ones. The throughput counts every item ever added, dropped or not.
 *
 * @param <T> the type of the items
 */
public class ObservableLimitedList<T> extends SimpleListProperty<T> {

    private final int limit;
    /**
     * Counted only by add and addAll; setAll replaces the items without changing it.
     */
    private int troughput;

    public ObservableLimitedList(int limit) {
        super(FXCollections.observableArrayList());
        this.limit = limit;
    }

    /**
     * @param extractor the properties of an item whose changes are reported as updates of the list
     */
    public ObservableLimitedList(int limit, Callback<T, Observable[]> extractor) {
        super(FXCollections.observableArrayList(extractor));
        this.limit = limit;
    }

    public int getTroughput() {
        return troughput;
    }

    @Override
    public boolean add(T element) {
        troughput++;
        super.add(element);
        // Listeners see the add first and then the removal of the oldest items.
        dropOldest();
        return true;
    }

    @Override
    public boolean addAll(Collection<? extends T> elements) {
        // The whole collection is counted, even the part dropped right after.
        troughput += elements.size();
        boolean changed = super.addAll(elements);
        dropOldest();
        return changed;
    }

    @Override
    public boolean setAll(Collection<? extends T> elements) {
        List<T> newest = new ArrayList<>(elements);
        // Keeps the last limit items: 7 items with a limit of 5 keep the items at 2 to 6.
        return super.setAll(newest.subList(Math.max(0, newest.size() - limit), newest.size()));
    }

    private void dropOldest() {
        if (size() > limit) {
            // Removes from index 0 up to, not including, size - limit: size 12 with limit 10
            // removes the first two.
            remove(0, size() - limit);
        }
    }
}
