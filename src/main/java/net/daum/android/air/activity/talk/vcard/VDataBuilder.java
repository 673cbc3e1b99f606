/*
 * Collects parsed records into vNodeList. Each startRecord appends a new VNode, and each property
 * is filled in between startProperty and endProperty, then added to the current record. It keeps
 * only property names, TYPE parameter values and joined values, dropping groups and all other
 * parameters.
 */
package net.daum.android.air.activity.talk.vcard;

import java.util.ArrayList;
import java.util.List;

/**
 * VBuilder keeping every parsed record as a VNode with its PropertyNodes.
 */
public class VDataBuilder implements VBuilder {
	public List<VNode> vNodeList = new ArrayList<VNode>();

	private VNode mCurrentVNode;
	private PropertyNode mCurrentPropNode;
	private String mCurrentParamType;

	public void start() {
	}

	public void end() {
	}

	public void startRecord(String recordName) {
		mCurrentVNode = new VNode();
		mCurrentVNode.VName = recordName;
		vNodeList.add(mCurrentVNode);
	}

	public void endRecord() {
		// parsed completely
		mCurrentVNode.parseStatus = 0;
	}

	public void startProperty() {
		mCurrentPropNode = new PropertyNode();
	}

	public void endProperty() {
		mCurrentVNode.propList.add(mCurrentPropNode);
	}

	public void propertyName(String name) {
		mCurrentPropNode.propName = name;
	}

	public void propertyGroup(String group) {
	}

	public void propertyParamType(String type) {
		// Remembered so the next propertyParamValue knows which parameter it belongs to.
		mCurrentParamType = type;
	}

	public void propertyParamValue(String value) {
		if ("TYPE".equals(mCurrentParamType)) {
			// Kept in a set, so a repeated type is stored once.
			mCurrentPropNode.paramMap_TYPE.add(value);
		}
	}

	public void propertyValues(List<String> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			if (i > 0) {
				sb.append(';');
			}
			sb.append(values.get(i));
		}
		// Components are joined with ';': ["Doe", "John", "", ""] becomes "Doe;John;;".
		mCurrentPropNode.propValue = sb.toString();
	}
}
