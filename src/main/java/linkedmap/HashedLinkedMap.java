/*
 * Adds a HashMap index from key to list node, so lookups take constant expected time instead of
 * walking the list. Inserts and removals update both the list and the index. Iteration order still
 * comes from the list.
 */
package linkedmap;

import java.util.HashMap;
import java.util.Map;

public class HashedLinkedMap extends LinkedMap {

    private final HashMap map = new HashMap();

    @Override
    protected LinkedMap.Node findNode(Object key) {
        return (LinkedMap.Node)map.get(key);
    }

    public boolean contains(Object key) {
        return map.containsKey(key);
    }

    @Override
    public Object putIfAbsent(Object key, Object value) {
        LinkedMap.Node n = findNode(key);
        if (n != null) {
            return n.value;
        }
        map.put(key, addLast(key, value));
        return null;
    }

    @Override
    public Object remove(Object key) {
        Object n = super.remove(key);
        // The index entry is dropped only after super.remove, because super.remove finds the node
        // through the overridden findNode, which reads this index.
        map.remove(key);
        return n;
    }

    public Map.Entry<Object, Object> getEntry(Object key) {
        if (contains(key)) {
            return (LinkedMap.Node)map.get(key);
        } else {
            return null;
        }
    }
}
