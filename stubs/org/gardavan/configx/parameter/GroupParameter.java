/*
 * Stand-in for the maker's own library, which no registry serves; written from this project's calls.
 */
package org.gardavan.configx.parameter;

import java.util.LinkedList;
import java.util.List;

public class GroupParameter {

    protected List<Parameter> parameters = new LinkedList<>();

    /**
     * The live list: changes to it change the group.
     */
    public List<Parameter> getParameters() {
        return parameters;
    }
}
