/*
 * Replaces the action of the goal this tag declares with one that interprets the tag's body
 * through the Jelly output the tag was called with, and that can be told to skip a run. doTag lets
 * GoalTag do its work first, then looks the goal up on the project by the tag's name and installs
 * a ConditionalAction. SetRequiresActionTag later finds that action on the goal and sets its
 * requiresAction flag. The action resets the flag after one read.
 */
package com.alibaba.antx.jelly.tag.werkz;

import com.werken.werkz.Action;
import com.werken.werkz.DefaultAction;
import com.werken.werkz.Goal;
import com.werken.werkz.jelly.GoalTag;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 这是一个条件目标（Goal）标签。
 */
public class ConditionalGoalTag extends GoalTag {

    // 本类的常量和变量
    // ----------------------------------------------------------------

    /**
     * 日志记录器。
     */
    private static final Log log = LogFactory.getLog(GoalTag.class);

    // Public方法
    // ----------------------------------------------------------------

    /**
     * 执行标签，并用条件动作替换目标原有的动作。
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        // 运行超类标签操作
        super.doTag(output);

        // 取得目标
        Goal goal = getProject().getGoal(getName());

        // 用ConditionalAction覆盖原动作
        Action action = new ConditionalAction(output);
        // The goal is fetched and given the new action only after super.doTag has run, so any
        // action the superclass attached to it is overwritten.
        goal.setAction(action);
    }

    // 动作类
    // ----------------------------------------------------------------
    /**
     * 条件动作。
     */
    public class ConditionalAction extends DefaultAction {

        /**
         * 动作输出。
         */
        private XMLOutput output;

        /**
         * 是否需要执行动作。
         */
        private boolean requiresAction = true;

        /**
         * 构造器。
         */
        public ConditionalAction(XMLOutput output) {
            // The output is kept here because performAction receives no output of its own but must
            // pass one to invokeBody.
            this.output = output;
        }

        // Action方法
        // ----------------------------------------------------------------
        /**
         * 动作逻辑部分。
         */
        public void performAction() throws Exception {
            // ConditionalAction is an inner class, so ConditionalGoalTag.this and invokeBody refer
            // to the tag that created it. The body is interpreted anew on each call.
            log.debug("Running action of target: " + ConditionalGoalTag.this.getName());

            // 这里将目标内包含的子标签进行解释
            invokeBody(output);
        }

        public void performAction(com.werken.werkz.Session session) throws Exception {
            // The session argument is ignored, so both overloads do the same work.
            performAction();
        }

        /**
         * requiresAction的设置方法。由目标任务修正。
         */
        public void setRequiresAction(boolean requiresAction) {
            this.requiresAction = requiresAction;
        }

        /**
         * requiresAction的取值方法。若为false，调用一次后还原为true。
         */
        public boolean requiresAction() {
            // Reading the flag has a side effect: after setRequiresAction(false), two checks in a
            // row yield false and then true, so each skip should be read only once.
            if (requiresAction) {
                return true;
            } else {
                // 还原，下次默认为true
                requiresAction = true;
                return false;
            }
        }

    }

}
