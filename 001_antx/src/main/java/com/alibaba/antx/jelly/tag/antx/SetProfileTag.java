package com.alibaba.antx.jelly.tag.antx;

import com.alibaba.antx.jelly.AntxJellyContext;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.build.Section;

import org.apache.commons.jelly.JellyTagException;
import org.apache.commons.jelly.XMLOutput;

/**
 * Set build profile.
 *
 */
public class SetProfileTag extends AntxTagSupport {
    protected String profileName;
    protected String sectionName;

    public void setName(String name) {
        this.profileName = name;
    }

    /**
     * With neither name set, the body runs under the current section. A missing name is taken
     * from the current section of each run.
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        AntxJellyContext context = getAntxContext();
        Section savedSection = null;
        String profileName = this.profileName;
        String sectionName = this.sectionName;

        try {
            if (profileName != null || sectionName != null) {
                savedSection = context.getProject().getCurrentSection();

                if (profileName == null) {
                    profileName = savedSection.getProfileName();
                }

                if (sectionName == null) {
                    sectionName = savedSection.getSectionName();
                }

                context.getProject().setCurrentSection(profileName, sectionName);
            }

            invokeBody(output);
        } catch (MergeFailedException e) {
            throw new JellyTagException(e);
        } finally {
            // The previous section is restored, also when the body throws.
            if (savedSection != null) {
                context.getProject().setCurrentSection(savedSection);
            }
        }
    }
}
