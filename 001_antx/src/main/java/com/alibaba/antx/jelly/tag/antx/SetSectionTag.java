/*
 * Reuses the inherited doTag; here name selects the section and profile selects the profile.
 */
package com.alibaba.antx.jelly.tag.antx;

/**
 * Set current project section.
 *
 */
public class SetSectionTag extends SetProfileTag {
    public void setProfile(String profileName) {
        this.profileName = profileName;
    }

    public void setName(String sectionName) {
        this.sectionName = sectionName;
    }
}
