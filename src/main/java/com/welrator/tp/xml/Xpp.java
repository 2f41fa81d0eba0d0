/*
 * Wraps another XmlPullParser and forwards each call to it, while next() also builds an XppNode
 * tree that mirrors the elements read so far. setInput starts a fresh unnamed root. Each START_TAG
 * appends a child named after the element and descends into it, and each END_TAG climbs back to
 * the parent. reportNode tracks the node the latest event belongs to, and setValue/getValue attach
 * or read objects on that node or on nodes reached by a path from it. Only next() updates the
 * tree; nextToken, nextTag and nextText move the wrapped parser without touching currentNode or
 * reportNode.
 */
package com.welrator.tp.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Xpp implements XmlPullParser {

    /**
     * Unnamed node created by setInput; element nodes hang below it, so a path like '/a/b'
     * resolves from here.
     */
    protected XppNode root = null;
    /**
     * Innermost element that is still open; equals root outside any element.
     */
    protected XppNode currentNode = null;
    /**
     * Node that the most recent next() event refers to: the element just opened, or the enclosing
     * element for text and other events. An END_TAG leaves it unchanged, so it still points at the
     * element that just closed. It is null until next() has been called once.
     */
    protected XppNode reportNode = null;

    protected XmlPullParser xpp;

    /**
     * Constructor
     */
    public Xpp(XmlPullParser xpp) {
        this.xpp = xpp;

    }

    public void setValue(Object value) {

        // Requires at least one prior call to next(), otherwise reportNode is null.
        reportNode.setValue(value);
    }

    public Object getValue(String path) {

        // The path is resolved relative to reportNode through XppNode.get: '.' is the node itself,
        // '..' is its parent, and a leading '/' starts from root. Null is returned both when no
        // node matches and when the matched node has no value.
        XppNode node = reportNode.get(path);
        return node != null ? node.getValue() : null;
    }

    @Override
    public void setFeature(String name, boolean state) throws XmlPullParserException {

        xpp.setFeature(name, state);
    }

    @Override
    public boolean getFeature(String name) {

        return xpp.getFeature(name);
    }

    @Override
    public void setProperty(String name, Object value) throws XmlPullParserException {

        xpp.setProperty(name, value);
    }

    @Override
    public Object getProperty(String name) {

        return xpp.getProperty(name);
    }

    @Override
    public void setInput(Reader in) throws XmlPullParserException {

        xpp.setInput(in);

        // Each new input discards the previous tree, so nodes from an earlier document can no
        // longer be reached from root.
        root = new XppNode(null);
        currentNode = root;
    }

    @Override
    public void setInput(InputStream inputStream, String inputEncoding) throws XmlPullParserException {

        xpp.setInput(inputStream, inputEncoding);

        root = new XppNode(null);
        currentNode = root;
    }

    @Override
    public String getInputEncoding() {

        return xpp.getInputEncoding();
    }

    @Override
    public void defineEntityReplacementText(String entityName, String replacementText) throws XmlPullParserException {

        xpp.defineEntityReplacementText(entityName, replacementText);
    }

    @Override
    public int getNamespaceCount(int depth) throws XmlPullParserException {

        return xpp.getNamespaceCount(depth);
    }

    @Override
    public String getNamespacePrefix(int pos) throws XmlPullParserException {

        return xpp.getNamespacePrefix(pos);
    }

    @Override
    public String getNamespaceUri(int pos) throws XmlPullParserException {

        return xpp.getNamespaceUri(pos);
    }

    @Override
    public String getNamespace(String prefix) {

        return xpp.getNamespace(prefix);
    }

    @Override
    public int getDepth() {

        return xpp.getDepth();
    }

    @Override
    public String getPositionDescription() {

        return xpp.getPositionDescription();
    }

    @Override
    public int getLineNumber() {

        return xpp.getLineNumber();
    }

    @Override
    public int getColumnNumber() {

        return xpp.getColumnNumber();
    }

    @Override
    public boolean isWhitespace() throws XmlPullParserException {

        return xpp.isWhitespace();
    }

    @Override
    public String getText() {

        return xpp.getText();
    }

    @Override
    public char[] getTextCharacters(int[] holderForStartAndLength) {

        return xpp.getTextCharacters(holderForStartAndLength);
    }

    @Override
    public String getNamespace() {

        return xpp.getNamespace();
    }

    @Override
    public String getName() {

        return xpp.getName();
    }

    @Override
    public String getPrefix() {

        return xpp.getPrefix();
    }

    @Override
    public boolean isEmptyElementTag() throws XmlPullParserException {

        return xpp.isEmptyElementTag();
    }

    @Override
    public int getAttributeCount() {

        return xpp.getAttributeCount();
    }

    @Override
    public String getAttributeNamespace(int pos) {

        return xpp.getAttributeNamespace(pos);
    }

    @Override
    public String getAttributeName(int pos) {

        return xpp.getAttributeName(pos);
    }

    @Override
    public String getAttributePrefix(int pos) {

        return xpp.getAttributePrefix(pos);
    }

    @Override
    public String getAttributeType(int pos) {

        return xpp.getAttributeType(pos);
    }

    @Override
    public boolean isAttributeDefault(int pos) {

        return xpp.isAttributeDefault(pos);
    }

    @Override
    public String getAttributeValue(int pos) {

        return xpp.getAttributeValue(pos);
    }

    @Override
    public String getAttributeValue(String namespace, String name) {

        return xpp.getAttributeValue(namespace, name);
    }

    @Override
    public int getEventType() throws XmlPullParserException {

        return xpp.getEventType();
    }

    @Override
    public int next() throws XmlPullParserException, IOException {

        // Tracing <a><b>x</b></a>: START a makes a current; START b makes b current and reported;
        // TEXT x reports b; END b moves current back to a while b stays reported; END a returns
        // current to root.
        int token = xpp.next();

        switch (token) {
        case XmlPullParser.START_TAG: {
            XppNode n = new XppNode(xpp.getName());
            this.currentNode.add(n);
            this.currentNode = n;
            this.reportNode = this.currentNode;
            break;
        }
        case XmlPullParser.END_TAG: {
            this.currentNode = this.currentNode.parent();
            break;
        }
        default:
            this.reportNode = this.currentNode;
            break;
        }

        return token;
    }

    @Override
    public int nextToken() throws XmlPullParserException, IOException {

        return xpp.nextToken();
    }

    @Override
    public void require(int type, String namespace, String name) throws XmlPullParserException, IOException {

        xpp.require(type, namespace, name);
    }

    @Override
    public String nextText() throws XmlPullParserException, IOException {

        return xpp.nextText();
    }

    @Override
    public int nextTag() throws XmlPullParserException, IOException {

        return xpp.nextTag();
    }

}
