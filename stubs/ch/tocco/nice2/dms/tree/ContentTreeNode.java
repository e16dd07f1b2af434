// Stand-in for the host application: a node of the web site's content tree.
package ch.tocco.nice2.dms.tree;

public class ContentTreeNode {
    private final String path;

    public ContentTreeNode(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
