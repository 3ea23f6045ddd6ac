/*
 * Builds FlowNodeProfile metadata from classes that carry the Node annotation, and moves such
 * profiles to and from XML. Scanning finds the annotated classes in the given packages. Each
 * annotation is then copied field by field into a profile, together with its tags, its XML-encoded
 * parameter group, a FlowPortProfile for each declared input and output port, and the class's
 * canonical name. The file methods wrap a NodeProfileFormater inside a DefaultDocumentFormater:
 * export hands it the list first, while import reads into it and then returns what it collected.
 */
package org.gardavan.flowx.util;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.gardavan.base.lang.TaggerUnit;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.configx.parameter.accessor.XmlParameterAccessor;
import org.gardavan.flowx.annotation.Node;
import org.gardavan.flowx.annotation.Port;
import org.gardavan.flowx.annotation.TagPair;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.metadata.FlowNodeProfile;
import org.gardavan.flowx.metadata.FlowPortProfile;
import org.gardavan.flowx.metadata.xml.NodeProfileFormater;
import org.gardavan.lang.util.ClassLoaderUtils;
import org.gardavan.util.xml.DefaultDocumentFormater;
import org.gardavan.util.xml.XmlAccessException;

public abstract class FlowNodeProfileUtils {

	public static List<FlowNodeProfile> scanFlowNodeProfiles(
			List<String> packages) throws FlowxException {
		try {
			// InnerClassFilter keeps only classes whose annotations include Node, so every class
			// reaching loadFlowNodeProfiles has one.
			Set<Class> nodeClazzs = ClassLoaderUtils.scanPackages(packages,
					new InnerClassFilter(), true);
			return loadFlowNodeProfiles(nodeClazzs);
		} catch (Exception e) {
			if (e instanceof FlowxException) {
				throw (FlowxException) e;
			}
			throw new FlowxException(e.getMessage(), e);
		}
	}

	protected static List<FlowNodeProfile> loadFlowNodeProfiles(
			Set<Class> nodeClazzs) {
		List<FlowNodeProfile> flowNodeProfiles = new LinkedList<FlowNodeProfile>();
		for (Class nodeClazz : nodeClazzs) {
			// Precondition: the class carries Node. For a class without it, getNodeAnnotation
			// returns null and loadFlowNodeProfile throws NullPointerException.
			Node node = getNodeAnnotation(nodeClazz);
			FlowNodeProfile flowNodeProfile = loadFlowNodeProfile(node);
			// The canonical name uses a dot for nested classes, e.g. a.B.C rather than a.B$C, and
			// is null for anonymous or local classes.
			flowNodeProfile.setClazz(nodeClazz.getCanonicalName());
			flowNodeProfiles.add(flowNodeProfile);
		}
		return flowNodeProfiles;
	}

	protected static Node getNodeAnnotation(Class clazz) {
		Annotation[] annotations = clazz.getAnnotations();
		for (int i = 0; i < annotations.length; i++) {
			// Matches the exact annotation type and returns the first hit; null means the class is
			// not a node.
			if (annotations[i].annotationType().equals(Node.class)) {
				return (Node) annotations[i];
			}
		}
		return null;
	}

	protected static FlowNodeProfile loadFlowNodeProfile(Node node) {
		FlowNodeProfile flowNodeProfile = createFlowNodeProfile(node);
		loadTags(flowNodeProfile, node.tags());
		// Parameters come from an XML string in the annotation; an empty string leaves the
		// profile's parameters unset.
		setGroupParameter(flowNodeProfile, node.parameters());
		if (node.inputPorts() != null) {
			flowNodeProfile.getInputPorts().addAll(
					loadPorts(node.inputPorts()));
		}
		if (node.outputPorts() != null) {
			flowNodeProfile.getOutputPorts().addAll(
					loadPorts(node.outputPorts()));
		}
		return flowNodeProfile;
	}

	protected static void setGroupParameter(FlowNodeProfile flowNodeProfile,
			String parameters) {
		// Null or empty means the node declares no parameters, and the profile keeps whatever
		// parameters it already had.
		if (parameters == null || parameters.length() == 0) {
			return;
		}
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		XmlParameterAccessor xmlParameterAccessor = new XmlParameterAccessor();
		documentFormater.setFormater(xmlParameterAccessor);
		try {
			// Parsing fills xmlParameterAccessor through the formater, so its parameters are read
			// only after this call succeeds.
			documentFormater.importObjectFromString(parameters);
		} catch (XmlAccessException e) {
			// Unchecked, so parse errors leave this method without a throws clause;
			// scanFlowNodeProfiles turns them into FlowxException.
			throw new IllegalArgumentException(e);
		}
		GroupParameter groupParameter = new GroupParameter();
		groupParameter.getParameters().addAll(
				xmlParameterAccessor.getParameters());
		flowNodeProfile.setParameters(groupParameter);
	}

	protected static FlowNodeProfile createFlowNodeProfile(Node node) {
		FlowNodeProfile flowNodeProfile = new FlowNodeProfile();
		flowNodeProfile.setName(node.name());
		flowNodeProfile.setAlias(node.alias());
		flowNodeProfile.setType(node.type());
		flowNodeProfile.setVersion(node.version());
		flowNodeProfile.setAtom(node.atom());
		flowNodeProfile.setBreaker(node.breaker());
		flowNodeProfile.setTemplatable(node.templatable());
		flowNodeProfile.setReplica(node.replica());
		flowNodeProfile.setLattices(node.lattices());
		return flowNodeProfile;
	}

	protected static void loadTags(TaggerUnit tagableMetadata, TagPair[] tagPairs) {
		// Works for both node and port profiles through TaggerUnit, adding tags in declaration
		// order.
		for (int i = 0; i < tagPairs.length; i++) {
			tagableMetadata.addTag(tagPairs[i].name(), tagPairs[i].value());
		}
	}

	protected static List<FlowPortProfile> loadPorts(Port[] ports) {
		List<FlowPortProfile> portProfiles = new LinkedList<FlowPortProfile>();
		for (int i = 0; i < ports.length; i++) {
			FlowPortProfile portProfile = createFlowPortProfile(ports[i]);
			portProfiles.add(portProfile);
		}
		return portProfiles;
	}

	protected static FlowPortProfile createFlowPortProfile(Port port) {
		FlowPortProfile portProfile = new FlowPortProfile(port.name());
		portProfile.setType(port.type());
		portProfile.setFlowDataType(port.flowDataType());
		portProfile.setFlowMeta(port.flowMeta());
		portProfile.setConnectionLimit(port.connectionLimit());
		portProfile.setOption(port.option());
		portProfile.setExtendable(port.extendable());
		portProfile.setVisiable(port.visiable());
		portProfile.setLattice(port.lattice());
		loadTags(portProfile, port.tags());
		return portProfile;
	}

	public static void flowNodeProfile2File(
			List<FlowNodeProfile> flowNodeProfiles, String fileName)
			throws FlowxException {
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		NodeProfileFormater nodeProfileFormater = new NodeProfileFormater();
		// The list must be set on the formater before export, since that list is what it writes.
		nodeProfileFormater.setFlowNodeProfiles(flowNodeProfiles);
		documentFormater.setFormater(nodeProfileFormater);
		try {
			documentFormater.exportObjectToFile(fileName);
		} catch (XmlAccessException e) {
			throw new FlowxException(e.getMessage(), e);
		}
	}

	public static void scanFlowNodeProfiles2File(List<String> packages,
			String fileName) throws FlowxException {
		List<FlowNodeProfile> flowNodeProfiles = scanFlowNodeProfiles(packages);
		flowNodeProfile2File(flowNodeProfiles, fileName);
	}

	public static List<FlowNodeProfile> loadFlowNodeProfiles(String fileName)
			throws FlowxException {
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		NodeProfileFormater nodeProfileFormater = new NodeProfileFormater();
		documentFormater.setFormater(nodeProfileFormater);
		try {
			documentFormater.importObjectFromFile(fileName);
		} catch (XmlAccessException e) {
			throw new FlowxException(e.getMessage(), e);
		}
		// The formater collects profiles during import, so the list is read only after
		// importObjectFromFile returns.
		return nodeProfileFormater.getFlowNodeProfiles();
	}

	public static List<FlowNodeProfile> loadFlowNodeProfiles(
			InputStream inputStream) throws FlowxException {
		DefaultDocumentFormater documentFormater = new DefaultDocumentFormater();
		NodeProfileFormater nodeProfileFormater = new NodeProfileFormater();
		documentFormater.setFormater(nodeProfileFormater);
		try {
			documentFormater.importObject(inputStream);
		} catch (XmlAccessException e) {
			throw new FlowxException(e.getMessage(), e);
		}
		// Same pattern as the file variant; the stream is handed to the formater as is.
		return nodeProfileFormater.getFlowNodeProfiles();
	}

	protected static class InnerClassFilter implements ClassLoaderUtils.ClassFilter {

		@Override
		public boolean isMatch(Class clazz) {
			// Reuses the lookup that profile loading uses, so the filter and the loader agree on
			// what counts as a node.
			Node node = getNodeAnnotation(clazz);
			return node != null;
		}
	}
}
