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
     * With neither name set, the body runs under the current section. A missing name is filled
     * from the current section and stays in the field afterwards.
     */
    public void doTag(XMLOutput output) throws JellyTagException {
        AntxJellyContext context = getAntxContext();
        Section savedSection = null;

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

            // The previous section is restored only after the body completes normally.
            if (savedSection != null) {
                context.getProject().setCurrentSection(savedSection);
            }
        } catch (MergeFailedException e) {
            throw new JellyTagException(e);
        }
    }
}
