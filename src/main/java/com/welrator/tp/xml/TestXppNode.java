/*
 * Builds a small XppNode tree under a document node with repeated elementA and elementB names,
 * nests more children under one elementA, then prints the leaf's getPath() and the result of get
 * with an indexed path.
 */
package com.welrator.tp.xml;

public class TestXppNode {

	public static void main(String[] args) {
		XppNode root = new XppNode("");
		XppNode doc = new XppNode("document");
		root.add(doc);
		doc.add(new XppNode("elementA"));
		doc.add(new XppNode("elementB"));
		doc.add(new XppNode("elementA"));
		doc.add(new XppNode("elementB"));
		XppNode node = new XppNode("elementA");
		doc.add(node);
		node.add(new XppNode("elementB"));
		node.add(new XppNode("elementA"));
		node.add(new XppNode("elementB"));
		node.add(new XppNode("elementA"));
		XppNode leaf = new XppNode("elementB");
		node.add(leaf);
		System.out.println(leaf.getPath());
		System.out.println(leaf.get("/document/elementB[2]"));
	}
	
}
