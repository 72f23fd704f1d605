/*
 * Holds the app-wide state shared by the activities: the server's net property, the fetched
 * response tree, the user id, the background color and a count of sent answers. The holder class
 * creates the single instance on the first getInstance call. refresh fetches the tree and links
 * each node to its parent, and getRoot fetches it on first use.
 */
package ru.almetor.qfeedback;

import android.util.Log;

import ru.almetor.qsystem.common.NetCommander;
import ru.almetor.qsystem.common.model.INetProperty;
import ru.almetor.qsystem.server.model.response.QRespItem;

public class ResponseList {
    private INetProperty netProperty;

    private QRespItem root;

    private Long userId = null;
    private String color = null;
    private int trial = 0;

    private static class ResponseListHolder {
        private static ResponseList ourInstance = new ResponseList();
    }

    private ResponseList() {
    }

    public static ResponseList getInstance() {
        return ResponseListHolder.ourInstance;
    }


    public int getTrial() {
        return trial;
    }

    public void trial() {
        ++this.trial;
    }

    /**
     * A root-level adapter has no timeout; any deeper level starts the 45-second return to the
     * root at once.
     */
    public RespAdapter getAdapter(AFeedback ctx, QRespItem resp) {
        RespAdapter ra = new RespAdapter(ctx, resp.getChildren());
        if (!resp.isRoot()) {
            ra.goBacker();
        }
        return ra;
    }

    public String getColor() {
        return (color == null || color.isEmpty()) ? null : color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Long getUserId() {
        // A missing, zero or negative id is reported as null.
        return (userId == null || userId <= 0) ? null : userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public QRespItem getRoot() {
        if (root == null) {
            refresh();
        }
        return root;
    }

    public QRespItem refresh(INetProperty netProperty) {
        setNetProperty(netProperty);
        return refresh();
    }

    /**
     * Depth-first: sets each child's parent to the node it hangs under, recursing into every
     * subtree.
     */
    private void buildTree(QRespItem parent) {
        for (QRespItem resp : parent.getChildren()) {
            resp.setParent(parent);
            buildTree(resp);
        }
    }

    /**
     * Returns null when there is no net property, or logs the error and returns null when the
     * fetch or linking throws.
     */
    public QRespItem refresh() {
        if (getNetProperty() != null) {
            try {
                root = NetCommander.getResporseList(getNetProperty());
                root.setParent(null); // кореннь - таки у нас корень
                buildTree(root);
            } catch (Exception ex) {
                Log.e("QSystem", "Error", ex);
                return null;
            }
            return root;
        }
        return null;
    }


    public INetProperty getNetProperty() {
        return netProperty;
    }

    public void setNetProperty(INetProperty netProperty) {
        this.netProperty = netProperty;
    }
}
