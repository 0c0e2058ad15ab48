/*
 * Names a fileset to include or exclude. The name is stored as an expression and evaluated on
 * demand by getFilesetName, and the include type is kept alongside it. create copies the type onto
 * the node built by the superclass, so copies keep their include or exclude meaning.
 */
package com.alibaba.antx.pom.build;

import com.alibaba.antx.AntxExpressionException;
import com.alibaba.antx.pom.NodeConfigurationException;
import com.alibaba.antx.pom.core.Node;
import com.alibaba.antx.pom.core.Value;
import com.alibaba.antx.pom.project.Project;

public class BuildFileSetRef extends Value {
    /**
     * toString compares this with BuildDependency.DEPENDENCY_TYPE_INCLUDE, and any other value
     * prints as exclude.
     */
    private int type;

    /**
     * Creates empty <code>BuildFileSetRef</code> object.
     */
    public BuildFileSetRef() {
    }

    /**
     * Creates a <code>BuildFileSetRef</code> object.
     * 
     * @throws AntxExpressionException if the expression
     *     can not be parse correctly
     */
    public BuildFileSetRef(String filesetName, int type, Project project)
                                                                         throws AntxExpressionException {
        super(filesetName, project, true);
        this.type = type;
    }

    public String getFilesetName() {
        return evaluateAsString();
    }

    public int getIncludeType() {
        return type;
    }

    /**
     * {@inheritDoc}
     */
    protected Node create(Project project) throws NodeConfigurationException {
        BuildFileSetRef filesetRef = (BuildFileSetRef) super.create(project);

        // Without this copy, the new node would keep the int default of zero and print as exclude.
        filesetRef.type = getIncludeType();

        return filesetRef;
    }

    /**
     * {@inheritDoc}
     */
    public String toString() {
        if (getIncludeType() == BuildDependency.DEPENDENCY_TYPE_INCLUDE) {
            return "include=" + super.toString();
        } else {
            return "exclude=" + super.toString();
        }
    }
}
