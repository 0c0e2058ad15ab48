package com.alibaba.antx.util;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Times nested steps of a run as a tree, per thread: start() opens the root entry, enter() opens a
 * child of the current entry, release() closes the current one. getEntry() is the root, still
 * there after it is released; dump() prints the tree.
 */
public class Profiler {

    private static final ThreadLocal CURRENT = new ThreadLocal();

    private static final ThreadLocal ROOT = new ThreadLocal();

    /**
     * Begins a new tree, dropping any previous one.
     */
    public static void start(String message) {
        Entry entry = new Entry(message, null);

        ROOT.set(entry);
        CURRENT.set(entry);
    }

    /**
     * Opens a child of the current entry; starts a tree when there is none.
     */
    public static void enter(String message) {
        Entry current = (Entry) CURRENT.get();

        if (current == null) {
            start(message);
        } else {
            CURRENT.set(current.enter(message));
        }
    }

    /**
     * Closes the current entry and returns it. With nothing open, it returns an empty entry of
     * zero duration.
     */
    public static Entry release() {
        Entry current = (Entry) CURRENT.get();

        if (current == null) {
            Entry entry = new Entry("", null);

            entry.release();
            return entry;
        }

        current.release();
        CURRENT.set(current.parent);
        return current;
    }

    /**
     * The root entry of this thread's tree, or null before start().
     */
    public static Entry getEntry() {
        return (Entry) ROOT.get();
    }

    /**
     * The tree as text, one entry per line, each level indented by the given string more: start
     * offset from the root, duration, share of the parent's time and message.
     */
    public static String dump(String indent) {
        Entry root = getEntry();

        if (root == null) {
            return "";
        }

        StringBuffer buf = new StringBuffer();

        root.dump(buf, "", indent == null ? "  " : indent, root.startTime);
        return buf.toString();
    }

    /**
     * One timed step.
     */
    public static class Entry {
        private final String message;

        private final Entry parent;

        private final List subEntries = new ArrayList();

        private final long startTime;

        private long endTime = -1;

        private Entry(String message, Entry parent) {
            this.message = message;
            this.parent = parent;
            this.startTime = System.currentTimeMillis();
        }

        private Entry enter(String message) {
            Entry entry = new Entry(message, this);

            subEntries.add(entry);
            return entry;
        }

        private void release() {
            endTime = System.currentTimeMillis();
        }

        public String getMessage() {
            return message;
        }

        /**
         * Milliseconds from enter to release, or up to now while still open.
         */
        public long getDuration() {
            return (endTime < 0 ? System.currentTimeMillis() : endTime) - startTime;
        }

        private void dump(StringBuffer buf, String prefix, String indent, long baseTime) {
            long duration = getDuration();
            String share = "";

            if (parent != null) {
                long parentDuration = parent.getDuration();

                share = ", " + (parentDuration == 0 ? 100 : duration * 100 / parentDuration) + "%";
            }

            if (buf.length() > 0) {
                buf.append('\n');
            }

            buf.append(prefix).append(MessageFormat.format("{0} [{1}ms{2}] - {3}", new Object[] {
                    String.valueOf(startTime - baseTime), String.valueOf(duration), share, message }));

            for (int i = 0; i < subEntries.size(); i++) {
                ((Entry) subEntries.get(i)).dump(buf, prefix + indent, indent, baseTime);
            }
        }
    }
}
