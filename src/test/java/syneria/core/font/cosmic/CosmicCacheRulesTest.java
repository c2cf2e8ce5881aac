/*
 * Tests the rules of CosmicGenerationalCache with both generations and with a single LRU,
 * including its hit and miss counts, and tests Arc3DApi.lerpArgb on each channel.
 */
package syneria.core.font.cosmic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import syneria.api.arc3d.Arc3DApi;

class CosmicCacheRulesTest {
    @Test
    void aSecondHitPromotesToTheOldGenerationAndEachKeepsItsCapacity() {
        // Generations are on, with capacity 2 for the young generation and 2 for the old one.
        CosmicGenerationalCache<String, Integer> cache = new CosmicGenerationalCache<>(true, 2, 2);
        cache.put("a", 1);
        cache.put("b", 2);
        // This second access to "a" moves it to the old generation, leaving only "b" in the young
        // one.
        assertEquals(1, cache.get("a"));
        CosmicTextRenderer.CacheGeneration generation = cache.generation();
        assertEquals(1, generation.young);
        assertEquals(1, generation.old);
        cache.put("c", 3);
        cache.put("d", 4);
        // The young generation now holds b, c and d, which is over its capacity of 2, so "b", the
        // oldest, is evicted.
        assertNull(cache.get("b"));
        assertEquals(1, cache.get("a"));
        // Hits on c and d move them to the old generation, which pushes out "a", the least
        // recently used there.
        cache.get("c");
        cache.get("d");
        assertNull(cache.get("a"));
        assertEquals(2, cache.generation().old);
        // The hits are a, a, c and d (4), and the misses are b and a (2).
        assertEquals(4L, cache.hits());
        assertEquals(2L, cache.misses());
    }

    @Test
    void withoutGenerationsOneLruHoldsBothCapacities() {
        // With generations off, both capacities go into one LRU of 1 + 2 = 3 entries.
        CosmicGenerationalCache<String, Integer> cache = new CosmicGenerationalCache<>(false, 1, 2);
        for (String key : new String[]{"a", "b", "c"}) {
            cache.put(key, 0);
        }
        cache.get("a");
        // Reading "a" left "b" as the least recently used, so adding "d" evicts "b".
        cache.put("d", 0);
        assertNull(cache.get("b"));
        assertEquals(0, cache.get("a"));
        CosmicTextRenderer.CacheGeneration generation = cache.generation();
        assertEquals(0, generation.young + generation.youngMax);
        assertEquals(3, generation.old);
        assertEquals(3, generation.oldMax);
    }

    @Test
    void lerpBlendsEachChannel() {
        assertEquals(0xFF43C7FF, Arc3DApi.lerpArgb(0xFF43C7FF, 0xFFFFFFFF, 0.0F));
        assertEquals(0xFFFFFFFF, Arc3DApi.lerpArgb(0xFF43C7FF, 0xFFFFFFFF, 1.0F));
        // Each channel moves halfway up from zero. For example, 0xFF becomes 127.5 and comes out
        // as 0x80, and 0x40 becomes 0x20.
        assertEquals(0x80804020, Arc3DApi.lerpArgb(0x00000000, 0xFFFF8040, 0.5F));
    }
}
