// Stand-in for the host application: a node of a condition tree, with children and annotations.
package ch.tocco.nice2.conditionals.tree;

import ch.tocco.nice2.types.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class Node {
    protected final List<Node> children = new ArrayList<>();
    private final Map<Class<?>, Object> annotations = new HashMap<>();

    public static PathNode path() {
        return new PathNode();
    }

    public static LogicalNode or() {
        return new LogicalNode(false);
    }

    public static LogicalNode and() {
        return new LogicalNode(true);
    }

    public static FuncallNode isTrue(Node node) {
        FuncallNode funcall = funcall("isTrue");
        funcall.add(node);
        return funcall;
    }

    public static LiteralNode literal(Type<?> type, Object value) {
        return new LiteralNode(type, value);
    }

    /** A call of a function named by a string or by an enum keyword. */
    public static FuncallNode funcall(Object keyword) {
        return new FuncallNode(keyword);
    }

    public static IdentifierNode identifier(Object keyword) {
        return new IdentifierNode(keyword);
    }

    public static boolean isFuncall(Node node) {
        return node instanceof FuncallNode;
    }

    public static boolean isLiteral(Node node) {
        return node instanceof LiteralNode;
    }

    public <T> void annotate(Class<T> key, T value) {
        annotations.put(key, value);
    }

    public <T> T get(Class<T> key) {
        return key.cast(annotations.get(key));
    }

    void copyAnnotations(Node target) {
        target.annotations.putAll(annotations);
    }

    public void add(Node child) {
        children.add(child);
    }

    public List<Node> allChildren() {
        return children;
    }

    public int size() {
        return children.size();
    }
}
