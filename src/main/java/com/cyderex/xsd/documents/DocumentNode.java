package com.cyderex.xsd.documents;

import com.cyderex.xsd.ObjectInfo;

/**
 * One value of a document: its id and its schema path.
 */
public class DocumentNode {

	private final String id;
	private final ObjectInfo info;

	/**
	 * Package-private: nodes are made only while DocumentNodes walks a root element.
	 */
	DocumentNode(String id, ObjectInfo info) {
		this.id = id;
		this.info = info;
	}

	/**
	 * The names from the root element to the leaf joined with "$", an attribute as "@" and its
	 * name; for example "order$line$@qty".
	 */
	public String getId() {
		return id;
	}

	public ObjectInfo getInfo() {
		return info;
	}
}
