/*
 * Runs a Werkz goal with the project's current section temporarily switched to a given profile
 * and/or section. doTag optionally swaps the current section and asks the AntxSession to prepare
 * the goal. It then binds the tag to the project session of whatever section is current at that
 * point and hands off to AttainGoalTag, and a finally block puts the saved section back. doTag
 * only reads the profile and section attributes and never writes them.
 */
package com.alibaba.antx.jelly.tag.werkz;

import com.alibaba.antx.AntxException;
import com.alibaba.antx.AntxSession;
import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.build.Section;
import com.alibaba.antx.pom.project.Project;
import com.werken.werkz.jelly.AttainGoalTag;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * 延迟目标标签。
 * 
 * <pre>
 * &lt;lazyAttain name=&quot;compile&quot; section=&quot;foo&quot; profile=&quot;dev&quot; /&gt;
 * </pre>
 * 
 * 这个标签会更改当前有效的工程section，等到目标执行完以后再恢复原状。它就类似perl中的local关键字。
 */
public class LazyAttainGoalTag extends AttainGoalTag {

    // 本类的常量和变量
    // ----------------------------------------------------------------

    /**
     * Profile名称。
     */
    private String profileName;

    /**
     * Section名称。
     */
    private String sectionName;

    // Setter/Getter方法
    // ----------------------------------------------------------------
    /**
     * 设置Profile名称。
     */
    public void setProfile(String profileName) {
        this.profileName = profileName;
    }

    /**
     * 设置Section名称。
     */
    public void setSection(String sectionName) {
        this.sectionName = sectionName;
    }

    // Public方法
    // ----------------------------------------------------------------
    /**
     * 执行本类操作。
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        // The cast assumes the tag runs inside an AntxJellyContext; any other context type fails
        // here with a ClassCastException.
        AntxJellyContext context = (AntxJellyContext) this.getContext();

        Project project = context.getProject();
        Section savedSection = null;
        String profileName = this.profileName;
        String sectionName = this.sectionName;

        /**
         * 只有指定了profile或section时，才记录下当前section，并在目标执行后恢复（目标失败时也恢复）。
         */
        try {
            // 若Profile或Section不为空，则切换
            if ((profileName != null) || (sectionName != null)) {
                // 记录当前section
                savedSection = context.getProject().getCurrentSection();

                // 如果为空，以当前为准
                if (profileName == null) {
                    // Filled in locally: a later run of the same tag instance takes the then
                    // current name again.
                    profileName = savedSection.getProfileName();
                }
                // Example: section="foo" with no profile, while the current section is dev/bar,
                // switches to dev/foo, and the finally block later restores dev/bar.
                if (sectionName == null) {
                    sectionName = savedSection.getSectionName();
                }

                // 设定工程为新
                project.setCurrentSection(profileName, sectionName);
            }

            // 任何goal运行前，都要进行prepare准备

            // 取得当前会话
            AntxSession session = context.getAntxSession();

            // 准备
            session.prepareForGoal(this.getName(), project);

            // 设置会话
            Section newSection = project.getCurrentSection();
            // The session comes from the section that is current after any switch, so with neither
            // attribute set it is the session of the unchanged current section.
            this.setSession(project.getOrCreateSession(newSection.getProfileName(), newSection.getSectionName()));

            // 执行目标
            super.doTag(output);
        } catch (AntxException e) {
            // Only AntxException is wrapped here. A JellyTagException from super.doTag propagates
            // as it is, and in both cases the finally block runs before the exception leaves the
            // method.
            throw new JellyTagException(e);
        } finally {
            // 如有必要，恢复原section
            if (savedSection != null) {
                // savedSection stays null when neither attribute is set, so nothing is restored
                // then. The saved Section object itself is passed back, rather than its profile
                // and section names.
                context.getProject().setCurrentSection(savedSection);
            }
        }
    }
}
