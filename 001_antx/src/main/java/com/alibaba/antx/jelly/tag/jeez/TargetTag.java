package com.alibaba.antx.jelly.tag.jeez;

import com.werken.werkz.jelly.GoalTag;

/**
 * JeezTagLibrary replacement.
 *
 * <p> This class is designed for overwriting <code>&lt;target&gt;</code> tags.
 *
 */
public class TargetTag extends GoalTag {
    /**
     * Sets the goals that must run before this target.
     */
    public void setDepends(String depends) {
        // Ant-style depends maps onto werkz prerequisites.
        setPrereqs(depends);
    }
}
