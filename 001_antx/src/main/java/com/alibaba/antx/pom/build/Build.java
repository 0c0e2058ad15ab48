/*
 * Holds a project's build settings as Section nodes keyed by profile name and section name, where
 * null stands for the default profile or the default section. configure walks the configuration
 * tree and routes profile elements, section elements and all other elements to the matching
 * Section, creating it on first use. internalMergeSections snapshots every section into
 * initialSections and then folds the default sections into the more specific ones. merge and
 * getOrCreateSection rebuild sections from those snapshots across the builds recorded in
 * mergeBuilds, so without a prior internalMergeSections call they find no initial sections to
 * merge.
 */
package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.MergeFailedException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.core.SetNode;
import com.alibaba.antx.pom.core.Value;
import com.alibaba.antx.pom.project.Project;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import com.alibaba.toolkit.util.collection.ArrayHashMap;
import com.alibaba.toolkit.util.collection.ArrayHashSet;
import com.alibaba.toolkit.util.collection.ListMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Represents a build descriptor.
 * <table><tr><td>
 * <pre>
 * &lt;build&gt;
 *   &lt;pathelement&gt;
 *   ....
 * &lt;/build&gt;
 * </pre>
 * </td></tr></table>
 * 
 */
public class Build extends SetNode {
    private static final Log log = LogFactory.getLog(Build.class);

    public static final String CONFIG_PROFILE = "profile";
    public static final String CONFIG_SECTION = "section";
    public static final String CONFIG_PROFILE_NAME = "name";
    public static final String CONFIG_SECTION_NAME = "name";

    /**
     * Snapshot copies of the sections as configured, keyed by Section.Key. internalMergeSections
     * fills it and getInitialSection reads it, so later merges into the live sections leave these
     * copies unchanged.
     */
    private Map initialSections = new HashMap();
    /**
     * Parent builds already merged into this one. merge skips any build found here, and
     * getMergedBuilds follows these sets from build to build.
     */
    private Set mergeBuilds = new ArrayHashSet();

    /**
     * Creates empty <code>Build</code> object.
     */
    public Build() {
    }

    /**
     * Creates empty <code>Build</code> object.
     * 
     * @param project the associated project object
     */
    public Build(Project project) {
        super(project);
    }

    /**
     * Returns the default section.
     * 
     * @return the default section, <code>null</code> if no any default section defined
     */
    public Section getDefaultSection() {
        // With both names null, the key is that of the section holding elements outside any
        // profile and section.
        return getSection(null, null);
    }

    /**
     * Returns a section by its name and profile, <code>null</code> if it does not exist.
     * 
     * @param profileName the profile name, <code>null</code> for the default profile
     * @param sectionName the section name, <code>null</code> for the default section
     * @return the corresponding section specified by the profile and section names
     */
    public Section getSection(String profileName, String sectionName) {
        Section.Key key = Section.getKey(profileName, sectionName);
        return (Section) getNode(key);
    }

    /**
     * {@inheritDoc}
     */
    public void configure(Configuration config) throws NodeConfigurationException {
        Configuration[] configs = config.getChildren();
        // The profile attribute on the build element applies to every child that is not inside its
        // own profile element; null means the default profile.
        String profileName = config.getAttribute(CONFIG_PROFILE, null);

        // A non-constant profile expression is rejected with the config location, and an
        // expression that fails to parse is wrapped as NodeConfigurationException.
        try {
            // Checks the expression of profile name, must be invar.
            if (profileName != null) {
                Value tempValue = new Value();
                if (profileName != null) {
                    tempValue.setExpressionString(profileName);
                    if (!tempValue.isConstant()) {
                        throw new NodeConfigurationException("Profile name \"" + profileName
                                                             + "\" is not a constant at "
                                                             + config.getLocation());
                    }
                }
            }
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        }

        // Children are dispatched by element name: profile elements carry their own profile name,
        // section elements inherit the build's profile name, and any other element goes into the
        // default section of that profile.
        for (int i = 0; i < configs.length; ++i) {
            Configuration node = configs[i];
            String nodeName = node.getName();

            if (nodeName.equals(CONFIG_PROFILE)) {
                configureProfile(node);
            } else if (nodeName.equals(CONFIG_SECTION)) {
                configureSection(node, profileName);
            } else {
                configureNode(node, profileName, null);
            }
        }
    }

    /**
     * Reads the required name attribute and sends each child into either a named section or the
     * default section of that profile. Avalon's getAttribute without a default throws
     * ConfigurationException when the attribute is missing, and that exception is wrapped here.
     */
    private void configureProfile(Configuration config) throws NodeConfigurationException {
        String profileName = null;
        try {
            profileName = config.getAttribute(CONFIG_PROFILE_NAME);

            // Checks the expression of profile name, must be invar.
            Value tempValue = new Value();
            if (profileName != null) {
                tempValue.setExpressionString(profileName);
                if (!tempValue.isConstant()) {
                    throw new NodeConfigurationException("Profile name \"" + profileName
                                                         + "\" is not a constant at "
                                                         + config.getLocation());
                }
            }
        } catch (ConfigurationException e) {
            throw new NodeConfigurationException(e);
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        }

        Configuration[] configs = config.getChildren();

        for (int i = 0; i < configs.length; ++i) {
            Configuration node = configs[i];
            String nodeName = node.getName();

            // Nested profile elements get no special handling here: anything other than a section
            // goes into this profile's default section.
            if (nodeName.equals(CONFIG_SECTION)) {
                configureSection(node, profileName);
            } else {
                configureNode(node, profileName, null);
            }
        }
    }

    /**
     * Works like configureProfile, except that every child, whatever its name, is configured into
     * the one section named by the required name attribute under the given profile.
     */
    private void configureSection(Configuration config, String profileName)
                                                                           throws NodeConfigurationException {
        String sectionName = null;

        try {
            sectionName = config.getAttribute(CONFIG_SECTION_NAME);

            // Checks the expression of section name, must be invar.
            Value tempValue = new Value();
            if (sectionName != null) {
                tempValue.setExpressionString(sectionName);
                if (!tempValue.isConstant()) {
                    throw new NodeConfigurationException("Section name \"" + sectionName
                                                         + "\" is not a constant at "
                                                         + config.getLocation());
                }
            }
        } catch (ConfigurationException e) {
            throw new NodeConfigurationException(e);
        } catch (AntxExpressionException e) {
            throw new NodeConfigurationException(e);
        }

        Configuration[] configs = config.getChildren();

        for (int i = 0; i < configs.length; ++i) {
            Configuration node = configs[i];
            configureNode(node, profileName, sectionName);
        }
    }

    /**
     * Finds the section for the key, or creates and registers it. Repeated elements with the same
     * profile and section are all configured into the same Section object.
     */
    private void configureNode(Configuration node, String profileName, String sectionName)
                                                                                         throws NodeConfigurationException {
        Section section = getSection(profileName, sectionName);
        if (section == null) {
            section = new Section(getProject(), profileName, sectionName);
            addUniqueNode(section);
        }
        section.configure(node);
    }

    /**
     * {@inheritDoc}
     */
    protected void merge(Node parentNode) throws MergeFailedException {
        // A repeated merge with the same parent is ignored, which also stops getMergedBuilds from
        // walking it twice.
        if (mergeBuilds.contains(parentNode)) {
            return;
        }

        log.debug("Merging build of " + getProject().getId() + " with "
                  + parentNode.getProject().getId());

        Build parentBuild = (Build) parentNode;

        // for each profile and section key
        Set keySet = new HashSet();
        // The union of both key sets gives a section defined only in the parent a counterpart
        // here.
        keySet.addAll(getKeySet());
        keySet.addAll(parentBuild.getKeySet());

        // This is the parent plus every build reachable from it through mergeBuilds. Each one not
        // already merged here adds its resolved section for the current key.
        Set builds = parentBuild.getMergedBuilds();

        for (Iterator i = keySet.iterator(); i.hasNext();) {
            Section.Key sectionKey = (Section.Key) i.next();
            String profileName = sectionKey.getProfileName();
            String sectionName = sectionKey.getSectionName();

            // create my section if it is not exists
            Section section = getOrCreateSection(profileName, sectionName);

            // merge the section with all merged builds
            for (Iterator j = builds.iterator(); j.hasNext();) {
                Build build = (Build) j.next();
                if (!mergeBuilds.contains(build)) {
                    Section parentSection = build.getInternalMergedSection(profileName, sectionName);
                    doMergeSection(section, parentSection);
                }
            }
        }

        // record merged
        mergeBuilds.add(parentNode);
    }

    /**
     * Gets or creates a section with specified profile and section names.
     * 
     * @param profileName the profile name
     * @param sectionName the section name
     * @return the section
     */
    public Section getOrCreateSection(String profileName, String sectionName)
                                                                            throws MergeFailedException {
        // An existing section is returned unchanged. For a missing key, a new section is built
        // from this build's own snapshots with their default fallbacks, then from every other
        // build reachable through mergeBuilds, and is registered last.
        Section section = getSection(profileName, sectionName);

        if (section == null) {
            // get all merged sections in name.
            section = getInternalMergedSection(profileName, sectionName);

            // get section and merge it again
            for (Iterator i = getMergedBuilds().iterator(); i.hasNext();) {
                Build parentBuild = (Build) i.next();
                // getMergedBuilds includes this build itself, whose snapshots were already applied
                // by the getInternalMergedSection call above.
                if (parentBuild != this) {
                    Section parentSection = parentBuild.getInternalMergedSection(profileName,
                                                                                 sectionName);
                    doMergeSection(section, parentSection);
                }
            }

            addUniqueNode(section);
        }

        return section;
    }

    // get this and all mergeParents
    private Set getMergedBuilds() {
        // Breadth-first walk in which the map serves as both queue and visited set. Putting an
        // existing key adds no entry, so the index loop stops once no new build appears. Example:
        // if A merged B and B merged C, the result is A, B, C.
        ListMap builds = new ArrayHashMap();

        builds.put(this, this);

        for (int i = 0; i < builds.size(); ++i) {
            Build build = (Build) builds.get(i);
            for (Iterator j = build.mergeBuilds.iterator(); j.hasNext();) {
                Build mergedBuild = (Build) j.next();
                builds.put(mergedBuild, mergedBuild);
            }
        }

        return builds.keySet();
    }

    /**
     * Builds a fresh section and merges snapshots into it in this order: the exact key; then, when
     * both names are set, (profile, default) and (default, section); and last (default, default),
     * unless the key is itself the default. Example: (dev, web) merges (dev, web), (dev, null),
     * (null, web), (null, null), while (dev, null) merges (dev, null), (null, null).
     */
    private Section getInternalMergedSection(String profileName, String sectionName)
                                                                                    throws MergeFailedException {
        // creates section parent chains
        Section section = new Section(getProject(), profileName, sectionName);

        doMergeSection(section, getInitialSection(profileName, sectionName));

        if (!section.isDefaultProfile() && !section.isDefaultSection()) {
            doMergeSection(section, getInitialSection(profileName, null));
            doMergeSection(section, getInitialSection(null, sectionName));
        }

        if (!section.isDefaultProfile() || !section.isDefaultSection()) {
            doMergeSection(section, getInitialSection(null, null));
        }

        return section;
    }

    /**
     * Returns null when no such section was configured. doMergeSection ignores null parents, so
     * missing fallbacks are simply skipped.
     */
    private Section getInitialSection(String profileName, String sectionName) {
        return (Section) initialSections.get(Section.getKey(profileName, sectionName));
    }

    /**
     * Merges all sections.
     * 
     * @throws MergeFailedException if any errors occurred
     */
    protected void internalMergeSections() throws MergeFailedException {
        // back the initial sections to initialSections map.
        for (Iterator i = getList().iterator(); i.hasNext();) {
            // This first loop finishes before the second starts, so each fallback the second loop
            // reads is the configured copy, not a section that has already absorbed the defaults.
            Section section = (Section) i.next();
            String profileName = section.getProfileName();
            String sectionName = section.getSectionName();

            // clone the section to new map.
            Section backupSection = new Section(getProject(), profileName, sectionName);
            // Merging into a new empty section serves as the copy.
            doMergeSection(backupSection, section);

            // keep the section
            initialSections.put(backupSection.getUniqueKey(), backupSection);
        }

        // merge each section with the backed up default sections.
        for (Iterator i = getList().iterator(); i.hasNext();) {
            Section section = (Section) i.next();
            String profileName = section.getProfileName();
            String sectionName = section.getSectionName();

            // The same order as getInternalMergedSection: (profile, default), then (default,
            // section), and (default, default) last.
            if (!section.isDefaultProfile() && !section.isDefaultSection()) {
                doMergeSection(section, getInitialSection(profileName, null));
                doMergeSection(section, getInitialSection(null, sectionName));
            }

            if (!section.isDefaultProfile() || !section.isDefaultSection()) {
                doMergeSection(section, getInitialSection(null, null));
            }
        }
    }

    private void doMergeSection(Section section, Section parentSection)
                                                                        throws MergeFailedException {
        // A null on either side, or merging a section into itself, does nothing.
        if (parentSection != null && section != null && parentSection != section) {
            log.debug("merging " + section.getUniqueKey() + " with "
                      + parentSection.getUniqueKey());
            merge(section, parentSection);
        }
    }
}
