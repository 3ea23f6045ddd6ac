/*
 * Reads and writes a list of FlowNodeMetadata under an fnodes element by handing each fnode child
 * to one shared FlowNodeFormater. Import walks the children and, for each fnode, imports it and at
 * once takes the node back from that formatter, since the next import replaces it. Export sets
 * each node on the formatter in list order and writes it under the fnodes element.
 */
package org.gardavan.flowx.metadata.xml;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.util.xml.AbstractElementFormater;
import org.gardavan.util.xml.XmlAccessException;
import org.gardavan.util.xml.XmlSerializable;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowNodesFormater extends AbstractElementFormater implements
        XmlSerializable {
	private static Logger logger = LoggerFactory
			.getLogger(FlowNodesFormater.class);

	public static final String FLOW_NODES_ELEMENT = "fnodes";

	protected FlowNodeFormater flowNodeFormater;

	/**
	 * Created empty in the constructor; imports append to it without clearing, so importing twice
	 * keeps the nodes from both.
	 */
	protected List<FlowNodeMetadata> flowNodeMetadatas;

	public FlowNodesFormater() {
		supportElementNames = new String[] { FLOW_NODES_ELEMENT };
		flowNodeFormater = new FlowNodeFormater();
		flowNodeMetadatas = new LinkedList<FlowNodeMetadata>();
	}

	@Override
	public void importObjectFromElement(Element element)
			throws XmlAccessException {
		if (!canImport(element)) {
			throw new XmlAccessException(String.format(
					"Can't import object from '%s' element!", element.getName()));
		}

		readFlowNodeMetadatas(element);

	}

	protected void readFlowNodeMetadatas(Element element)
			throws XmlAccessException {

		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			Element el = it.next();
			// Children other than fnode are skipped without a log entry.
			if (el.getName().equals(FlowNodeFormater.FLOW_NODE_ELEMENT)) {
				flowNodeFormater.importObjectFromElement(el);
				flowNodeMetadatas.add(flowNodeFormater.getFlowNodeMetadata());
			}
		}

	}

	@Override
	public Element exportObjectToElement(Element element)
			throws XmlAccessException {
		// A null element makes fnodes the root; otherwise fnodes is appended to the given element,
		// and either way each node is then written as a child fnode under it.
		if (element == null) {
			element = createRootElement(element, FLOW_NODES_ELEMENT);
		} else {
			element = element.addElement(FLOW_NODES_ELEMENT);
		}

		for (FlowNodeMetadata flowNodeMetadata : flowNodeMetadatas) {
			// Passing the non-null fnodes element makes FlowNodeFormater append each node as a
			// child; the shared formatter is left holding the last exported node.
			flowNodeFormater.setFlowNodeMetadata(flowNodeMetadata);
			flowNodeFormater.exportObjectToElement(element);
		}

		return element;
	}

	public List<FlowNodeMetadata> getFlowNodeMetadatas() {
		return flowNodeMetadatas;
	}

	public void setFlowNodeMetadatas(List<FlowNodeMetadata> flowNodeMetadatas) {
		this.flowNodeMetadatas = flowNodeMetadatas;
	}

}
