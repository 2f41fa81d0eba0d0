/*
 * A named tree node that holds an arbitrary value and keeps its children in a doubly linked
 * sibling list bounded by firstChild and lastChild. add and removeFromParent maintain the parent,
 * prev, next and first/last links together, so a node sits in at most one parent. Nodes are
 * addressed by slash-separated paths whose segments may carry a 1-based index such as 'item[2]';
 * get resolves such paths and getPath produces them.
 */
package com.welrator.tp.xml;

public class XppNode {
    protected XppNode parent = null;
    protected XppNode prev = null;
    protected XppNode next = null;
    protected XppNode firstChild = null;
    protected XppNode lastChild = null;
    protected String name;

    protected Object value;

    /**
     * Constructor
     */
    public XppNode(String name) {
        this.name = name;
    }

    public XppNode(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * @return the value
     */
    public final Object getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * @return the parent
     */
    public final XppNode parent() {
        return parent;
    }

    /**
     * @return the prev
     */
    public final XppNode prev() {
        return prev;
    }

    /**
     * @return the next
     */
    public final XppNode next() {
        return next;
    }

    /**
     * @return the firstChild
     */
    public final XppNode firstChild() {
        return firstChild;
    }

    /**
     * @return the lastChild
     */
    public final XppNode lastChild() {
        return lastChild;
    }

    /**
     * Patches the neighbours and the parent's first/last pointers before clearing its own links; a
     * node without a parent is left as it is. Its own children stay attached to it.
     */
    public void removeFromParent() {
        if (parent != null) {
            if (prev == null) {
                parent.firstChild = next;
            } else {
                prev.next = next;
            }
            if (next == null) {
                parent.lastChild = prev;
            } else {
                next.prev = prev;
            }
            parent = null;
            prev = next = null;
        }
    }

    public final XppNode root() {
        XppNode r = this;
        while (r.parent != null) {
            r = r.parent;
        }
        return r;
    }

    public void add(XppNode child) {
        // Detaching first means that adding a node which already has a parent moves it, instead of
        // linking it into two sibling lists.
        child.removeFromParent();
        if (firstChild == null) {
            firstChild = lastChild = child;
        } else {
            child.prev = lastChild;
            lastChild.next = child;
            lastChild = child;
        }
        child.parent = this;
    }

    /**
     * Compute the number of previous sibling nodes having the same name.
     */
    private int computeNamedIndex() {
        // Only earlier siblings are counted, so for children a, b, a the second 'a' gets 1; name
        // must be non-null here.
        int index = 0;
        XppNode iter = prev;
        while (iter != null) {
            if (name.equals(iter.name)) {
                ++index;
            }
            iter = iter.prev;
        }
        return index;
    }

    private StringBuilder getPathInternal() {
        if (parent != null) {
            StringBuilder builder = parent.getPathInternal();
            builder.append('/');
            builder.append(name);
            int index = computeNamedIndex();
            if (index > 0) {
                // The index appears only for repeated names and is shifted to 1-based. An unnamed
                // root with children a, a, where the second a has a child b, gives '/a' and
                // '/a[2]/b'. A named root contributes a 'name:' prefix instead of a segment.
                builder.append('[').append(index + 1).append(']');
            }
            return builder;
        }
        StringBuilder builder = new StringBuilder();
        if (null != name && !name.isEmpty()) {
            builder.append(name).append(':');
        }
        return builder;
    }

    public String getPath() {
        return getPathInternal().toString();
    }

    /**
     * Get the first child node having the given 'name'. It may be suffixed with an index in brackets. Index starts at
     * 1. 'person[2]' will select the second 'person' node. Without index, the 1st will be returned.
     */
    private XppNode getSimple(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }

        if (".".equals(name)) {
            return this;
        } else if ("..".equals(name)) {
            return parent;
        }

        // For 'person[2]' this parses index 2 and name 'person', and the loop counts down on each
        // matching child until the count reaches zero. An unclosed bracket or a non-numeric index
        // yields null, an index of 0 or below selects the first match, and text after ']' is
        // ignored.
        int bracketStart = name.indexOf('[');
        int index = 1;
        if (bracketStart >= 0) {
            int bracketEnd = name.indexOf(']');
            if (bracketEnd < 0) {
                return null;
            }
            try {
                index = Integer.parseInt(name.substring(bracketStart + 1, bracketEnd));
            } catch (NumberFormatException ex) {
                return null;
            }
            name = name.substring(0, bracketStart);
        }
        XppNode iter = firstChild;
        while (iter != null) {
            if (name.equals(iter.name)) {
                index--;
                if (index <= 0) {
                    break;
                }
            }
            iter = iter.next;
        }
        return iter;
    }

    /**
     * Resolves one segment at a time through recursion: null gives null, an empty path gives the
     * node itself, and a leading '/' restarts from root(), so '/' alone returns the root. Because
     * everything after the first slash is passed on whole, 'a//b' finds child a and then resolves
     * '/b' from the root, and 'a/' returns a.
     */
    public XppNode get(String path) {
        XppNode node = this;

        if (path == null) {
            node = null;
        } else if (path.isEmpty()) {
            // an empty path refers to this node
        } else {
            int index = path.indexOf('/');
            if (index < 0) {
                node = getSimple(path);
            } else if (index == 0) {
                XppNode r = root();
                node = r.get(path.substring(1));
            } else {
                String simple = path.substring(0, index);
                String s = path.substring(index + 1);
                XppNode n = getSimple(simple);
                node = n != null ? n.get(s) : null;
            }
        }
        return node;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("XppNode[ ");
        // Produces, for example, 'XppNode[ /a[2]/b=42 ]'.
        sb.append(getPath()).append('=').append(value);
        sb.append(" ]");
        return sb.toString();
    }
}
