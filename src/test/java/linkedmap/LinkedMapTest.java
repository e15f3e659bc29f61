/*
 * Tests LinkedMap, an insertion-ordered map, and its subclass HashedLinkedMap, filling both
 * through the of helper. The tests cover lookup and removal, iterators that stay valid when an
 * entry is removed mid-iteration, and equality that depends on both the entries and their order.
 */
package linkedmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The ordered map and its hashed variant. */
public class LinkedMapTest {

    /**
     * Maps each key to its upper-case form and returns the same map; a repeated key keeps its
     * first value.
     */
    private static LinkedMap of(LinkedMap map, String... keys) {
        for (String key : keys) {
            map.putIfAbsent(key, key.toUpperCase());
        }
        return map;
    }

    /** The keys that the iterator gives, removing "b" once "a" was given. */
    private static List<Object> keysRemovingB(LinkedMap map, Iterator<Map.Entry<Object, Object>> it) {
        List<Object> keys = new ArrayList<>();
        while (it.hasNext()) {
            Object key = it.next().getKey();
            keys.add(key);
            // b is removed after a is given but before b is reached, so a live iterator must skip
            // it.
            if (key.equals("a")) {
                map.remove("b");
            }
        }
        return keys;
    }

    @Test
    public void keepsInsertionOrderAndFindsEachKeysOwnEntry() {
        HashedLinkedMap map = (HashedLinkedMap) of(new HashedLinkedMap(), "a", "b", "c");
        // A present key keeps its value: putIfAbsent returns the existing B and ignores "other".
        assertEquals("B", map.putIfAbsent("b", "other"));
        // toString lists the entries in insertion order as key=value pairs inside brackets.
        assertEquals("[a=A, b=B, c=C]", map.toString());
        assertEquals("a", map.getEntry("a").getKey());
        assertEquals("C", map.getEntry("c").getValue());
        assertNull(map.getEntry("z"));
        assertEquals("B", map.remove("b"));
        assertFalse(map.contains("b"));
        assertEquals(2, map.size());
        assertEquals("a", map.firstEntry().getKey());
        assertEquals("c", map.lastEntry().getKey());
    }

    @Test
    public void everyIteratorKindSurvivesARemoval() {
        LinkedMap ascending = of(new LinkedMap(), "a", "b", "c");
        assertEquals(List.of("a", "c"), keysRemovingB(ascending, ascending.iterator()));
        // The keys are inserted in reverse, so descending iteration gives a first and then meets
        // the removal of b.
        LinkedMap descending = of(new LinkedMap(), "c", "b", "a");
        assertEquals(List.of("a", "c"), keysRemovingB(descending, descending.descendingIterator()));
        LinkedMap entries = of(new HashedLinkedMap(), "a", "b", "c");
        assertEquals(List.of("a", "c"), keysRemovingB(entries, entries.entryIterator()));

        // Removing the entry just given: the entry iterator goes on from its successor.
        LinkedMap map = of(new LinkedMap(), "a", "b", "c");
        Iterator<Map.Entry<Object, Object>> it = map.entryIterator();
        assertEquals("a", it.next().getKey());
        map.remove("a");
        assertEquals("b", it.next().getKey());
        assertEquals("c", it.next().getKey());
        assertFalse(it.hasNext());

        // Removing the last entry before it is reached ends the iteration early.
        LinkedMap tail = of(new LinkedMap(), "a", "b", "c");
        Iterator<Map.Entry<Object, Object>> rest = tail.iterator();
        rest.next();
        tail.remove("c");
        assertEquals("b", rest.next().getKey());
        assertFalse(rest.hasNext());
    }

    @Test
    public void equalMapsHaveTheSameEntriesInTheSameOrder() {
        LinkedMap ab = of(new LinkedMap(), "a", "b");
        LinkedMap hashedAb = of(new HashedLinkedMap(), "a", "b");
        LinkedMap ba = of(new LinkedMap(), "b", "a");
        // Equality spans both classes: the same entries in the same order are enough.
        assertTrue(ab.equals(hashedAb));
        assertEquals(ab.hashCode(), hashedAb.hashCode());
        assertFalse(ab.equals(ba));
        // Reversed order makes the maps unequal, yet their hash codes still match.
        assertEquals(ab.hashCode(), ba.hashCode());
        assertFalse(ab.equals(of(new LinkedMap(), "a")));
        // A string equal to the map's toString is still not an equal map.
        assertFalse(ab.equals("[a=A, b=B]"));
    }
}
