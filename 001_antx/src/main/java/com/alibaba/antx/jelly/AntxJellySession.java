/*
 * A Werkz Jelly session that inspects each info message. A message shaped like a goal header, such
 * as "compile:", is rewritten to show the project's current profile and section, and the
 * FlushXMLOutput, if one was given, is told that a goal started. The message is then passed on to
 * the base session.
 */
package com.alibaba.antx.jelly;

import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.alibaba.antx.util.StringUtil;
import com.werken.werkz.jelly.JellySession;

import org.apache.commons.jelly.XMLOutput;

public class AntxJellySession extends JellySession {
    private Project project;
    /**
     * Stays null unless the output given to the constructor is a FlushXMLOutput, in which case
     * goal-start notification is skipped.
     */
    private FlushXMLOutput out;

    public AntxJellySession(Project project, XMLOutput output) {
        super(output);

        this.project = project;

        if (output instanceof FlushXMLOutput) {
            out = (FlushXMLOutput) output;
        }
    }

    public void info(String message) {
        String goalName = guessGoalName(message);
        // The project must be non-null, since its current section is read for every message, goal
        // header or not.
        Section currentSection = project.getCurrentSection();

        if (goalName != null) {
            if (currentSection != null) {
                String profileName = currentSection.getProfileName();
                String sectionName = currentSection.getSectionName();

                // Example: profile "dev", empty section, message "jar:" gives goalName "jar" and
                // the output "jar [dev, *]:". When both names are empty the message stays
                // unchanged.
                if (!StringUtil.isEmpty(profileName) || !StringUtil.isEmpty(sectionName)) {
                    // now would output current profile and section.
                    StringBuffer buffer = new StringBuffer();

                    buffer.append(goalName).append(" [");

                    if (StringUtil.isEmpty(profileName)) {
                        buffer.append("*");
                    } else {
                        buffer.append(profileName);
                    }

                    buffer.append(", ");

                    if (!StringUtil.isEmpty(sectionName)) {
                        buffer.append(sectionName);
                    } else {
                        buffer.append("*");
                    }

                    buffer.append("]").append(":");

                    message = buffer.toString();
                }
            }

            if (out != null) {
                // goal is started, notify the output.
                out.goalStarted();
            }
        }

        super.info(message);
    }

    /**
     * Returns the goal name if the message looks like "goal-name:", otherwise null.
     */
    private String guessGoalName(String message) {
        // The header must be at least two characters, end with a colon and start with a Java
        // identifier character. Inner characters may be identifier parts, '-' or ':'.
        // "java:compile:" yields "java:compile", while "Building jar:" yields null because of the
        // space.
        if (message == null || message.length() < 2) {
            return null;
        }

        if (!message.endsWith(":")) {
            return null;
        }

        char firstChar = message.charAt(0);

        if (!Character.isJavaIdentifierStart(firstChar)) {
            return null;
        }

        for (int i = 1; i < message.length() - 1; i++) {
            char ch = message.charAt(i);

            if (!Character.isJavaIdentifierPart(ch) && ch != '-' && ch != ':') {
                return null;
            }
        }

        return message.substring(0, message.length() - 1);
    }
}
