/*
 * Stand-in for the queue client library (not available here): one node of the server's tree of
 * questions and answers. A node without children is an answer, one with children a group.
 */
package ru.almetor.qsystem.server.model.response;

import java.util.LinkedList;

public class QRespItem {

    private Long id;
    /**
     * The caption, in HTML.
     */
    private String text;
    private boolean input_required;
    private String input_caption;
    private LinkedList<QRespItem> children = new LinkedList<>();
    /**
     * Not sent: the client links the tree itself.
     */
    private transient QRespItem parent;
    /**
     * The customer's comment, sent with the answer.
     */
    public String data = "";

    public Long getId() {
        return id;
    }

    public String getHTMLText() {
        return text;
    }

    public boolean isInput_required() {
        return input_required;
    }

    public String getInput_caption() {
        return input_caption;
    }

    public LinkedList<QRespItem> getChildren() {
        return children;
    }

    public void setParent(QRespItem parent) {
        this.parent = parent;
    }

    public boolean isRoot() {
        return parent == null;
    }

    public boolean isLeaf() {
        return children.isEmpty();
    }
}
