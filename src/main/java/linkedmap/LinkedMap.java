/*
 * An insertion-ordered map kept as a doubly linked list of immutable key/value nodes. Keys are
 * found by a linear scan that subclasses can replace. Each iterator handed out is registered in a
 * WeakHashMap, and remove notifies each live iterator before unlinking the node, so iterators step
 * past a removed entry. Entries are only appended at the tail and never updated in place;
 * putIfAbsent keeps the first value for a key.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class LinkedMap implements Iterable<Map.Entry<Object, Object>> {

    Node head;

    private Node tail;

    /**
     * The values are unused. Weak keys let an iterator drop out once nothing else references it,
     * without unregistering.
     */
    private final WeakHashMap iterators = new WeakHashMap();

    private int size = 0;

    /**
     * The linear scan calls equals on each stored key, so keys must be non-null. An absent key
     * walks the whole list and returns null.
     */
    protected Node findNode(Object key) {
        Node r = head;
        while (r != null && !r.key.equals(key)) {
            r = r.next;
        }
        return r;
    }

    static public abstract class RemovalListener {
        abstract void onRemove(Node node);
    }

    /**
     * equals and hashCode read both key and value, so both must be non-null. The XOR hash is the
     * one that Map.Entry specifies.
     */
    static class Node implements Map.Entry<Object, Object> {
        Node next;
        Node prev;
        final Object key;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public boolean equals(Object o) {
            return o == this || o instanceof Node && key.equals(((Node)o).key) && value.equals(((Node)o).value);
        }

        /**
         * Returns the key.
         */
        @Override
        public Object getKey() {
            return key;
        }

        /**
         * Returns the value.
         */
        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public Object setValue(Object newValue) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    /**
     * nextNode holds the last node returned. While first is true, next starts from whatever head
     * is at that moment.
     */
    public class EntryIterator extends RemovalListener implements Iterator<Map.Entry<Object, Object>> {

        private Node nextNode;

        private boolean first = true;

        EntryIterator() {
        }

        @Override
        void onRemove(Node node) {
            // The last node returned is being removed, so step back to its predecessor, whose next
            // link will point at the removed node's successor. With no predecessor, the iterator
            // restarts at the new head.
            if (node == nextNode) {
                nextNode = nextNode.prev;
                first = nextNode == null;
            }
        }

        @Override
        public Node next() {
            if (first) {
                first = false;
                nextNode = LinkedMap.this.head;
            } else {
                nextNode = nextNode != null ? nextNode.next : null;
            }
            return nextNode;
        }

        @Override
        public boolean hasNext() {
            return first ? LinkedMap.this.head != null : nextNode != null && nextNode.next != null;
        }
    }

    public EntryIterator entryIterator() {
        EntryIterator ei = new EntryIterator();
        iterators.put(ei, Boolean.FALSE);
        return ei;
    }


    /**
     * next is the node to return and last is the final node of the range. The range shrinks as
     * removals touch either bound.
     */
    private static abstract class BaseIterator extends RemovalListener implements Iterator<Map.Entry<Object, Object>> {

        Node next;
        Node last;

        BaseIterator(Node first, Node last) {
            this.last = last;
            this.next = first;
        }

        abstract Node previous(Node node);

        abstract Node following(Node node);

        private Node advance() {
            // Stops once the bound has been returned, and at once if the range was emptied (last
            // is null).
            return next != last && last != null ? following(next) : null;
        }

        public void onRemove(Node node) {
            // Removing the only remaining node in the range empties it; the two checks below then
            // see nulls and do nothing.
            if (last == node && node == next) {
                next = last = null;
            }
            // Example: in range A..C with next at B, removing C moves last back to B, so B is
            // returned and iteration ends.
            if (last == node) {
                last = previous(last);
            }
            if (next == node) {
                next = advance();
            }
        }

        public Node next() {
            Node r = next;
            next = advance();
            return r;
        }

        public boolean hasNext() {
            return next != null;
        }
    }

    /**
     * Walks from tail to head by swapping the roles of prev and next.
     */
    static private class DescendingIterator extends BaseIterator {

        DescendingIterator(Node first, Node last) {
            super(first, last);
        }

        Node previous(Node node) {
            return node.next;
        }

        Node following(Node node) {
            return node.prev;
        }
    }

    public Iterator<Map.Entry<Object, Object>> descendingIterator() {
        DescendingIterator di = new DescendingIterator(tail, head);
        iterators.put(di, Boolean.FALSE);
        return di;
    }

    static class AscendingIterator extends BaseIterator {

        AscendingIterator(Node first, Node last) {
            super(first, last);
        }

        Node previous(Node node) {
            return node.prev;
        }

        Node following(Node node) {
            return node.next;
        }
    }

    public Map.Entry<Object, Object> firstEntry() {
        return head;
    }

    public Map.Entry<Object, Object> lastEntry() {
        return tail;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LinkedMap)) {
            return false;
        }
        LinkedMap lm = (LinkedMap)o;
        // Entries are compared pairwise in order, so maps holding the same entries in a different
        // order are not equal.
        if (size() != lm.size()) {
            return false;
        }
        Iterator i1 = iterator();
        Iterator i2 = lm.iterator();
        while (i1.hasNext() && i2.hasNext()) {
            Object o1 = i1.next();
            Object o2 = i2.next();
            if (o1 == null && o2 != null
                    || o1 != null && !o1.equals(o2)
            ) {
                return false;
            }
        }
        return ! (i1.hasNext() || i2.hasNext());
    }

    /**
     * Appends without checking for an existing key; callers look the key up first to keep keys
     * unique.
     */
    Node addLast(Object key, Object value) {
        Node n = new Node(key, value);
        ++size;
        final Node t = tail;
        if (t == null) {
            head = n;
            tail = n;
        } else {
            t.next = n;
            n.prev = t;
            tail = n;
        }
        return n;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // This is the sum of the entry hashes, so maps that are equal under equals get the same
        // value.
        for (Object i : this) {
            h += i.hashCode();
        }
        return h;
    }

    @Override
    public Iterator<Map.Entry<Object, Object>> iterator() {
        Iterator i = new AscendingIterator(head, tail);
        iterators.put(i, Boolean.FALSE);
        return i;
    }

    public Object putIfAbsent(Object key, Object value) {
        Node n = findNode(key);
        if (n != null) {
            return n.value;
        }
        addLast(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node n = findNode(key);
        if (n == null) {
            return null;
        }
        --size;
        // Listeners are told before the node is unlinked, so they can still follow its prev and
        // next links.
        if (!iterators.isEmpty()) {
            for (Object l : iterators.keySet()) {
                ((RemovalListener)l).onRemove(n);
            }
        }
        if (n.prev != null) {
            n.prev.next = n.next;
        } else {
            head = n.next;
        }
        if (n.next != null) {
            n.next.prev = n.prev;
        } else {
            tail = n.prev;
        }
        n.next = n.prev = null;
        return n.value;
    }

    public int size() {
        return size;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        Iterator<Map.Entry<Object, Object>> i = iterator();
        while (i.hasNext()) {
            b.append((i.next()).toString());
            if (i.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }
}
