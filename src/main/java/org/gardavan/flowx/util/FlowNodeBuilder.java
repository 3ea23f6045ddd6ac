/*
 * Builds runtime flow nodes from metadata by reflection. Profiles map operator names to class
 * names, which the component loader turns into classes; the chosen public constructor is cached in
 * constructMap. buildFlowNode prunes disabled metadata, creates the node, recursively builds and
 * attaches its children, then wires connections between the ports of the node and its children,
 * optionally filtered by scope. One construction path uses a fixed (metadata, parent, context)
 * signature; the other takes caller-supplied parameter types and values, whose slot 0 must be the
 * metadata and slot 1 the parent.
 */
package org.gardavan.flowx.util;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.Validate;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.exception.FlowxRuntimeException;
import org.gardavan.flowx.exception.PortUnmatchException;
import org.gardavan.flowx.metadata.ConnectionMetadata;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.node.FlowContext;
import org.gardavan.flowx.node.FlowNode;
import org.gardavan.flowx.node.FlowPort;
import org.gardavan.flowx.node.GeneralFlowConnection;
import org.gardavan.util.cntr.ComponentLoader;
import org.gardavan.util.cntr.UnifiedComponentLoader;

public class FlowNodeBuilder {
    /**
     * profileMap is keyed by profile name, with a later duplicate replacing an earlier one.
     * constructMap caches reflected constructors per resolved class name, and those of the
     * parameter-array overload per class name and parameter types.
     */
    protected Map<String, FlowNodeProfile> profileMap = new HashMap<>();
    protected Map<String, Constructor> constructMap = new HashMap<>();
    /**
     * This default loader is replaced by the constructors that accept a loader. close() releases
     * it and leaves the field null.
     */
    protected ComponentLoader componentLoader = new UnifiedComponentLoader();

    public FlowNodeBuilder() {
    }

    public FlowNodeBuilder(ComponentLoader componentLoader) {
        Validate.notNull(componentLoader, "componentLoader is null!");
        this.componentLoader = componentLoader;
    }

    public FlowNodeBuilder(String flowNodesFile) throws FlowxException {
        Validate.notEmpty(flowNodesFile, "flowNodesFile is empty!");
        List<FlowNodeProfile> flowNodeProfiles = FlowNodeProfileUtils.loadFlowNodeProfiles(
                flowNodesFile);
        for (FlowNodeProfile flowNodeProfile : flowNodeProfiles) {
            // Profiles from the file fill profileMap, so getOperatorClassName will require every
            // operator name to be registered.
            profileMap.put(flowNodeProfile.getName(), flowNodeProfile);
        }
    }

    public FlowNodeBuilder(InputStream inputStream) throws FlowxException {
        Validate.notNull(inputStream, "inputStream is null!");
        List<FlowNodeProfile> flowNodeProfiles = FlowNodeProfileUtils.loadFlowNodeProfiles(
                inputStream);
        for (FlowNodeProfile flowNodeProfile : flowNodeProfiles) {
            profileMap.put(flowNodeProfile.getName(), flowNodeProfile);
        }
    }

    public FlowNodeBuilder(String flowNodesFile, ComponentLoader componentLoader)
            throws FlowxException {
        // The profiles are loaded first, so a loading failure throws before the loader argument is
        // validated.
        this(flowNodesFile);
        Validate.notNull(componentLoader, "componentLoader is null!");
        this.componentLoader = componentLoader;
    }

    public FlowNodeBuilder(InputStream inputStream, ComponentLoader componentLoader)
            throws FlowxException {
        this(inputStream);
        Validate.notNull(componentLoader, "componentLoader is null!");
        this.componentLoader = componentLoader;
    }

    public FlowNode buildFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
                                  FlowContext flowContext) throws FlowxException {
        return buildFlowNode(flowNodeMetadata, parent, flowContext, null);
    }

    public FlowNode buildFlowNode(FlowNodeMetadata flowNodeMetadata, FlowNode parent,
                                  FlowContext flowContext, String[] scopes) throws FlowxException {
        Validate.notNull(flowNodeMetadata, "flowNodeMetadata is null!");
        Validate.notNull(flowContext, "flowContext is null!");
        // Pruning happens before the children and connections are read below, so both see the
        // pruned metadata.
        FlowMetadataUtils.removeDisabled(flowNodeMetadata);
        String className = getOperatorClassName(flowNodeMetadata);
        FlowNode flowNode = createFlowNode(className, flowNodeMetadata, parent, flowContext);
        // Children must exist before connections are wired, because getPort resolves child ids on
        // this node.
        assembleChildren(flowNode, flowNodeMetadata.getChildren(), flowContext, scopes);
        assembleConnections(flowNode, flowNodeMetadata.getConnections(), scopes);
        return flowNode;
    }

    /**
     * With no profiles loaded, the operator name taken from the metadata name is used directly as
     * the class name. Once any profile exists, the operator name must be registered, or an
     * IllegalArgumentException is thrown.
     */
    protected String getOperatorClassName(FlowNodeMetadata flowNodeMetadata) {
        String className = flowNodeMetadata.getName();
        className = FlowMetadataUtils.getOperatorName(className);
        if (profileMap.size() > 0) {
            FlowNodeProfile flowNodeDescriptor = profileMap.get(className);
            if (flowNodeDescriptor == null) {
                throw new IllegalArgumentException(
                        String.format("There is no flow node named '%s'!", flowNodeMetadata.getName()));
            }
            className = flowNodeDescriptor.getClazz();
        }
        return className;
    }

    protected FlowNode createFlowNode(String className, FlowNodeMetadata flowNodeMetadata,
                                      FlowNode parent, FlowContext flowContext)
            throws FlowxException {
        // The cache is keyed by the resolved class name alone, since the parameter types on this
        // path are always the same three.
        Constructor cnst = constructMap.get(className);
        try {
            if (cnst == null) {
                Class clazz = componentLoader.loadComponent(className);
                Class[] parameterTypes = {FlowNodeMetadata.class, FlowNode.class, FlowContext.class};
                cnst = getConstructor(clazz, parameterTypes);
                constructMap.put(className, cnst);
            }
            Object[] params = {flowNodeMetadata, parent, flowContext};
            return (FlowNode) cnst.newInstance(params);
        } catch (Exception e) {
            throw new FlowxException("Create operator failed!", e);
        }
    }

    // Picks the public constructor whose parameter types match the given ones most exactly
    protected Constructor getConstructor(Class clazz, Class[] parameterTypes) {
        Constructor[] constructors = clazz.getConstructors();
        Constructor cnst = null;
        // Starting at -1 lets a constructor with zero exact matches still win if all its
        // parameters are compatible. With strict less-than, ties keep the first constructor in
        // getConstructors order.
        int matched = -1;
        for (int i = 0; i < constructors.length; i++) {
            Constructor constructor = constructors[i];
            if (constructor.getParameterCount() == parameterTypes.length) {
                int m = matched(constructor.getParameterTypes(), parameterTypes);
                if (m != -1) {
                    if (matched < m) {
                        cnst = constructors[i];
                        matched = m;
                    }
                }
            }
        }

        return cnst;
    }

    /**
     * Scores a constructor against the requested types, whose arrays the caller guarantees are
     * equal in length. Each exact match adds one. A constructor parameter that is a subtype of the
     * requested type is accepted without adding to the score. Anything else gives -1. For example,
     * (SubMetadata, FlowNode, FlowContext) against (FlowNodeMetadata, FlowNode, FlowContext)
     * scores 2 when SubMetadata extends FlowNodeMetadata. A constructor whose first parameter is
     * Object scores -1.
     */
    protected int matched(Class[] srcTypes, Class[] dstTypes) {
        int matched = 0;
        for (int i = 0; i < srcTypes.length; i++) {
            if (!srcTypes[i].equals(dstTypes[i])) {
                if (!dstTypes[i].isAssignableFrom(srcTypes[i])) {
                    return -1;
                }
            } else {
                matched = matched + 1;
            }
        }
        return matched;
    }

    public FlowNode buildFlowNode(Class[] parameterTypes, Object[] parameters) throws FlowxException {
        return buildFlowNode(parameterTypes, parameters, null);
    }

    public FlowNode buildFlowNode(Class[] parameterTypes, Object[] parameters, String[] scopes) throws FlowxException {
        Validate.notEmpty(parameterTypes, "parameterTypes is empty!");
        Validate.notEmpty(parameters, "parameters is empty!");
        // Slot 0 must hold a FlowNodeMetadata; otherwise a ClassCastException is thrown before any
        // copying.
        FlowNodeMetadata flowNodeMetadata = (FlowNodeMetadata) parameters[0];
        FlowMetadataUtils.removeDisabled(flowNodeMetadata);
        Class[] paramTypes = new Class[parameterTypes.length];
        // Both arrays are copied because assembleChildren overwrites slots 0 and 1. The caller's
        // arrays stay unchanged, and each recursion level works on its own copy.
        System.arraycopy(parameterTypes, 0, paramTypes, 0, parameterTypes.length);
        Object[] params = new Object[parameters.length];
        System.arraycopy(parameters, 0, params, 0, parameters.length);
        FlowNode flowNode = createFlowNode(flowNodeMetadata, paramTypes, params);
        assembleChildren(flowNode, flowNodeMetadata.getChildren(), paramTypes, params, scopes);
        assembleConnections(flowNode, flowNodeMetadata.getConnections(), scopes);
        return flowNode;
    }

    protected FlowNode createFlowNode(FlowNodeMetadata flowNodeMetadata, Class[] parameterTypes,
                                      Object[] parameters) throws FlowxException {
        String className = getOperatorClassName(flowNodeMetadata);
        // The key combines the class name with the listed parameter types, so one class used with
        // different signatures gets separate cache entries.
        String constructKey = className + Arrays.toString(parameterTypes);
        Constructor cnst = constructMap.get(constructKey);
        try {
            if (cnst == null) {
                Class clazz = componentLoader.loadComponent(className);
                // Unlike the scored search, this requires a public constructor whose declared
                // types equal parameterTypes exactly.
                cnst = clazz.getConstructor(parameterTypes);
                constructMap.put(constructKey, cnst);
            }
            return (FlowNode) cnst.newInstance(parameters);
        } catch (Exception e) {
            throw new FlowxException("Create operator failed!", e);
        }
    }

    protected void assembleChildren(FlowNode parent, List<FlowNodeMetadata> flowNodeMetadatas,
                                    FlowContext flowContext, String[] scopes) throws FlowxException {
        for (FlowNodeMetadata flowNodeMetadata : flowNodeMetadatas) {
            FlowNode flowNode = buildFlowNode(flowNodeMetadata, parent, flowContext, scopes);
            parent.getChildren().add(flowNode);
        }
    }

    protected void assembleChildren(FlowNode parent, List<FlowNodeMetadata> flowNodeMetadatas,
                                    Class[] parameterTypes, Object[] parameters, String[] scopes)
            throws FlowxException {
        // Slot 1 becomes the parent for all siblings, and slot 0 is set to each child's metadata
        // in turn. Because every recursive call copies the array first, a grandchild's build
        // cannot clobber these slots.
        parameters[1] = parent;
        for (FlowNodeMetadata flowNodeMetadata : flowNodeMetadatas) {
            parameters[0] = flowNodeMetadata;
            FlowNode flowNode = buildFlowNode(parameterTypes, parameters, scopes);
            parent.getChildren().add(flowNode);
        }
    }

    protected void assembleConnections(FlowNode flowNode,
                                       List<ConnectionMetadata> connectMetadatas) {
        assembleConnections(flowNode, connectMetadatas, null);
    }

    protected void assembleConnections(FlowNode flowNode,
                                       List<ConnectionMetadata> connectMetadatas, String[] scopes) {
        // Scope is checked first, then enabled. A connection skipped by either filter never has
        // its ports looked up, so unknown ids on it cause no exception.
        for (ConnectionMetadata connectMetadata : connectMetadatas) {
            if (!isInScope(connectMetadata, scopes))
                continue;
            if(!connectMetadata.isEnabled())
                continue;
            FlowPort fromPort = getPort(connectMetadata.getFromNode(),
                    connectMetadata.getFromPort(), flowNode);
            FlowPort toPort = getPort(connectMetadata.getToNode(), connectMetadata.getToPort(),
                    flowNode);
            // Metadata marked as checked skips the type validation, but the ports must still
            // exist.
            if (!connectMetadata.isChecked())
                validatePortConnection(fromPort, toPort);
            GeneralFlowConnection generalFlowConnection = new GeneralFlowConnection<>(
                    connectMetadata.getType(), fromPort, toPort);
            generalFlowConnection.setGroup(connectMetadata.getGroup());
            generalFlowConnection.setChannelType(connectMetadata.getChannelType());
            generalFlowConnection.setScope(connectMetadata.getScope());
            generalFlowConnection.getAllTags().putAll(connectMetadata.getAllTags());
            // The connection is registered on both ends: as outgoing on fromPort and as incoming
            // on toPort.
            fromPort.addToConnection(generalFlowConnection);
            toPort.addFromConnection(generalFlowConnection);
        }
    }

    protected boolean isInScope(ConnectionMetadata connectionMetadata, String[] scopes) {
        // Null or empty scopes mean no filtering. Otherwise the connection's scope must equal one
        // of the entries, and Objects.equals lets a null entry match a connection with a null
        // scope.
        if (null == scopes || scopes.length == 0)
            return true;
        for (String scope : scopes) {
            if (Objects.equals(scope, connectionMetadata.getScope()))
                return true;
        }
        return false;
    }

    protected FlowPort getPort(String ownerId, String portName, FlowNode flowNode) {
        FlowNode portOwner;
        // The reserved PARENT_NODE id targets the node being assembled itself, for example to
        // connect its own ports to a child's.
        if (ownerId.equals(FlowNode.PARENT_NODE)) {
            portOwner = flowNode;
        } else {
            portOwner = flowNode.getChildById(ownerId);
            if (portOwner == null) {
                throw new FlowxRuntimeException(String.format(
                        "Cann't find child node '%s' in flow node '%s'!", ownerId, flowNode.getId()));
            }
        }
        FlowPort port = portOwner.getPortByName(portName);
        if (port == null) {
            // The message reports ownerId, which for the parent case is the reserved id rather
            // than the node's real id.
            throw new FlowxRuntimeException(String.format(
                    "Cann't find port '%s' in flow node '%s'", portName, ownerId));
        }
        return port;
    }

    protected void validatePortConnection(FlowPort fromPort, FlowPort toPort) {
        // A target of ANY_DATA_TYPE accepts any source. Otherwise it is a plain string prefix
        // test, so a source "listA" passes a target "list" but not the reverse.
        if (toPort.getFlowDataType().equals(FlowPort.ANY_DATA_TYPE)) {
            return;
        }
        if (fromPort.getFlowDataType().startsWith(toPort.getFlowDataType())) {
            return;
        }
        throw new PortUnmatchException(String.format(
                "Connection between port '%s.%s' and port '%s.%s' is invalid! Unmatched data type!",
                fromPort.getOwner().getId(), fromPort.getName(), toPort.getOwner().getId(),
                toPort.getName()));
    }

    public synchronized void registFlowNode(FlowNodeProfile flowNodeProfile, boolean overwrite) {
        Validate.notNull(flowNodeProfile, "flowNodeProfile is null!");
        FlowNodeProfile fnp = profileMap.get(flowNodeProfile.getName());
        // With overwrite false, a duplicate name is rejected. With overwrite true, or for a new
        // name, the profile is stored under its name.
        if (fnp != null && !overwrite) {
            throw new IllegalArgumentException(
                    String.format("The flow node '%s' has been existed!", flowNodeProfile.getName()));
        } else {
            if (fnp != null) {
                constructMap.remove(flowNodeProfile.getName());
            }
            profileMap.put(flowNodeProfile.getName(), flowNodeProfile);
        }
    }

    public synchronized void unregistFlowNode(String name) {
        Validate.notEmpty(name, "name is null!");
        // After removal, building that name fails while other profiles remain. If the map becomes
        // empty, getOperatorClassName falls back to using the operator name itself as the class
        // name.
        profileMap.remove(name);
        constructMap.remove(name);
    }

    public void close() {
        if (componentLoader != null) {
            // A second call does nothing because the field is nulled. After closing, building a
            // node whose constructor is not yet cached fails with FlowxException, since the loader
            // is gone.
            componentLoader.close();
            componentLoader = null;
        }
    }
}
