package pt.henrique.serverbounties.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Adds to and drops the synchronized lists that the managers keep per player in a
 * ConcurrentHashMap. Both run under the map's lock for the key, so a list dropped as empty cannot
 * take an element added at the same moment with it.
 */
final class SynchronizedListMaps {

    private SynchronizedListMaps() {
    }

    /** Appends the items to the key's list, or maps the key to a new synchronized list of them. */
    static <T> void add(Map<UUID, List<T>> map, UUID key, List<T> items) {
        map.merge(key, Collections.synchronizedList(new ArrayList<>(items)), (current, added) -> {
            current.addAll(added);
            return current;
        });
    }

    /** Removes the key if its list is empty. */
    static <T> void dropIfEmpty(Map<UUID, List<T>> map, UUID key) {
        map.computeIfPresent(key, (k, current) -> current.isEmpty() ? null : current);
    }
}
