/*
 * Sets, for one check, whether a goal declared with ConditionalGoalTag requires its action. doTag
 * looks the goal up by name and, if the goal's action is a ConditionalAction, copies this tag's
 * requiresAction value onto it.
 */
package com.alibaba.antx.jelly.tag.werkz;

import com.werken.werkz.Action;
import com.werken.werkz.Goal;
import com.werken.werkz.NoSuchGoalException;
import com.werken.werkz.jelly.WerkzTagSupport;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * 这是SetRequiresAction标签。
 * <p>
 * 设置requiresAction的标签。
 * </p>
 */
public class SetRequiresActionTag extends WerkzTagSupport {

    // 本类的常量和变量
    // ----------------------------------------------------------------

    /**
     * 目标名称。
     */
    private String goalName;

    /**
     * 是否需要执行动作。
     */
    private boolean requiresAction = true;

    // Setter/Getter方法
    // ----------------------------------------------------------------

    public String getName() {
        return this.goalName;
    }

    public boolean isRequiresAction() {
        return this.requiresAction;
    }

    public void setName(String name) {
        this.goalName = name;
    }

    public void setRequiresAction(boolean requiresAction) {
        this.requiresAction = requiresAction;
    }

    // Public方法
    // ----------------------------------------------------------------
    /**
     * 执行该标签。
     * 
     * @param output
     *            Jelly XML输出。
     * @throws JellyTagException
     *             运行过程中出错。
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        // getName returns the goal name given through setName, which is the goal this tag targets.
        Goal goal = getProject().getGoal(getName());

        // An unknown goal name fails the tag with a NoSuchGoalException wrapped in a
        // JellyTagException.
        if (goal == null) {
            throw new JellyTagException(new NoSuchGoalException(getName()));
        }

        Action action = goal.getAction();

        // A goal whose action is of any other type is left unchanged without error, so the tag has
        // no effect on goals not declared through ConditionalGoalTag.
        if (action instanceof ConditionalGoalTag.ConditionalAction) {
            ConditionalGoalTag.ConditionalAction conditionalAction = (ConditionalGoalTag.ConditionalAction) action;
            // The value is copied, not linked. requiresAction defaults to true, so leaving out the
            // attribute sets the flag back to true, and a false set here affects only the next
            // check, since ConditionalAction resets it after one read.
            conditionalAction.setRequiresAction(isRequiresAction());
        }
    }
}
