/*
 * Bounded cache with hit and miss counters, with every method synchronized on the instance. get
 * looks in the old map first and, when generations are on, promotes a young hit into old; put
 * writes to young, or to old alone when generations are off. Both maps are access-ordered
 * LinkedHashMaps, so iteration starts at the least recently used entry, which insert evicts first.
 */
package syneria.core.font.cosmic;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A bounded cache in two generations: entries start young and move to the old generation on their
 * first hit, each generation evicting its least recently used entry. Without generations it is
 * one LRU of both capacities together. Hits and misses are counted.
 */
final class CosmicGenerationalCache<K, V> {
    private final boolean generational;
    private final int youngMax;
    private final int oldMax;
    private final LinkedHashMap<K, V> young = new LinkedHashMap<>(16, 0.75F, true);
    private final LinkedHashMap<K, V> old = new LinkedHashMap<>(16, 0.75F, true);
    private long hits;
    private long misses;

    CosmicGenerationalCache(boolean generational, int youngMax, int oldMax) {
        this.generational = generational;
        this.youngMax = youngMax;
        this.oldMax = oldMax;
    }

    synchronized V get(K key) {
        V value = old.get(key);
        if (value == null && generational) {
            // Removing the key from young before inserting it into old keeps a promoted key in one
            // generation only.
            value = young.remove(key);
            if (value != null) {
                insert(old, key, value, oldMax);
            }
        }
        // A key stored with a null value counts as a miss.
        if (value == null) {
            misses++;
        } else {
            hits++;
        }
        return value;
    }

    synchronized void put(K key, V value) {
        if (generational) {
            insert(young, key, value, youngMax);
        } else {
            insert(old, key, value, youngMax + oldMax);
        }
    }

    /**
     * Trims from the front of the access order until the map is within max; the new entry was just
     * touched, so it sits last and survives unless max is 0. E.g. with max 2, putting a, b, c
     * leaves b and c.
     */
    private static <K, V> void insert(LinkedHashMap<K, V> map, K key, V value, int max) {
        map.put(key, value);
        Iterator<K> eldest = map.keySet().iterator();
        while (map.size() > max && eldest.hasNext()) {
            eldest.next();
            eldest.remove();
        }
    }

    /** Young and old sizes with their capacities; without generations all of it is old. */
    synchronized CosmicTextRenderer.CacheGeneration generation() {
        return generational
                ? new CosmicTextRenderer.CacheGeneration(young.size(), old.size(), youngMax, oldMax)
                : new CosmicTextRenderer.CacheGeneration(0, old.size(), 0, youngMax + oldMax);
    }

    synchronized int size() {
        return young.size() + old.size();
    }

    synchronized long hits() {
        return hits;
    }

    synchronized long misses() {
        return misses;
    }

    synchronized void clear() {
        young.clear();
        old.clear();
    }
}
