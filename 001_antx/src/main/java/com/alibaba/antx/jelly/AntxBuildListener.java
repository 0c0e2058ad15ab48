/*
 * Formats Ant build messages and writes them to a Jelly XMLOutput. Of the BuildListener callbacks,
 * only messageLogged does anything. It drops messages below info importance unless debug is set.
 * Each line of a kept message gets a right-aligned task label, except in emacs mode or when the
 * event has no task. Both flags are read on every message, so changing them affects only later
 * messages.
 */
package com.alibaba.antx.jelly;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.apache.commons.jelly.XMLOutput;
import org.apache.tools.ant.BuildEvent;
import org.apache.tools.ant.BuildListener;
import org.apache.tools.ant.Project;

/**
 * Writes the messages of Ant tasks to the project's XMLOutput: each line as
 * <code>"    [echo] text"</code> (the task name right-aligned in 12 columns), or the bare text in
 * emacs mode. Verbose and debug messages are shown only in debug mode.
 */
public class AntxBuildListener implements BuildListener {
    private static final int LEFT_COLUMN_SIZE = 12;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private XMLOutput output;
    private boolean debug;
    private boolean emacsMode;

    public AntxBuildListener(XMLOutput output) {
        this.output = output;
    }

    /**
     * Sets the debug mode.
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setEmacsMode(boolean emacsMode) {
        this.emacsMode = emacsMode;
    }

    public void buildStarted(BuildEvent event) {
    }

    public void buildFinished(BuildEvent event) {
    }

    public void targetStarted(BuildEvent event) {
    }

    public void targetFinished(BuildEvent event) {
    }

    public void taskStarted(BuildEvent event) {
    }

    public void taskFinished(BuildEvent event) {
    }

    public void messageLogged(BuildEvent event) {
        int priority = event.getPriority();

        // Ant gives less important messages higher numbers, so verbose and debug messages (above
        // MSG_INFO) are skipped unless debug is on.
        if (priority > Project.MSG_INFO && !debug) {
            return;
        }

        String message = event.getMessage();

        if (message == null || output == null) {
            return;
        }

        String label = null;

        if (event.getTask() != null && !emacsMode) {
            label = "[" + event.getTask().getTaskName() + "] ";

            StringBuffer pad = new StringBuffer();

            // Pads on the left up to 12 columns: "[echo] " is 7 characters, so 5 spaces go before
            // it. A label of 12 or more characters gets no padding.
            for (int i = label.length(); i < LEFT_COLUMN_SIZE; i++) {
                pad.append(' ');
            }

            label = pad + label;
        }

        StringBuffer buffer = new StringBuffer();

        try {
            BufferedReader reader = new BufferedReader(new StringReader(message));
            String line;
            boolean first = true;

            // Lines are split so that each one carries the label. They are joined with the
            // platform separator, and one more separator ends the whole message.
            while ((line = reader.readLine()) != null) {
                if (!first) {
                    buffer.append(LINE_SEPARATOR);
                }

                if (label != null) {
                    buffer.append(label);
                }

                buffer.append(line);
                first = false;
            }
        } catch (IOException e) {
            buffer.append(message);
        }

        buffer.append(LINE_SEPARATOR);

        try {
            output.write(buffer.toString());
            output.flush();
        } catch (Exception e) {
            // output failures must not fail the task
        }
    }
}
