// Stand-in for the host application: compiles condition trees, handing each call of a registered
// query function to the function and putting what it returns in its place, and tells whether a
// compiled tree holds for an entity.
package ch.tocco.nice2.persist.query;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.LiteralNode;
import ch.tocco.nice2.conditionals.tree.LogicalNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.conditionals.tree.PathNode;
import ch.tocco.nice2.conditionals.tree.processing.Cursor;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entities;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.Path;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.spi.query.ql.QueryFunction;
import ch.tocco.nice2.types.TypeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class QueryCompiler {
    public enum Subqueries {
        EXISTS
    }

    public enum SubqueryFlags {
        SECURE
    }

    private final TypeManager typeManager;
    private final Map<String, QueryFunction> functions = new HashMap<>();

    public QueryCompiler(TypeManager typeManager) {
        this.typeManager = typeManager;
    }

    public TypeManager getTypeManager() {
        return typeManager;
    }

    public void registerFunction(QueryFunction function) {
        functions.put(function.getName(), function);
    }

    public Node compile(Node root, EntityModel model) throws PersistException {
        return compile(new Cursor(root, null), model);
    }

    private Node compile(Cursor cursor, EntityModel model) throws PersistException {
        List<Node> children = cursor.node().allChildren();
        for (int i = 0; i < children.size(); i++) {
            children.set(i, compile(new Cursor(children.get(i), cursor), model));
        }
        if (cursor.node() instanceof FuncallNode funcall && functions.containsKey(String.valueOf(funcall.getPath().getKeyword()))) {
            try {
                return functions.get(String.valueOf(funcall.getPath().getKeyword())).postCompile(cursor, funcall, model);
            } catch (Exception e) {
                throw new PersistException("Function " + funcall.getPath() + " failed: " + e.getMessage(), e);
            }
        }
        return cursor.node();
    }

    public static boolean holds(Node node, Entity entity) throws PersistException {
        if (node instanceof LogicalNode logical) {
            for (Node child : logical.allChildren()) {
                if (holds(child, entity) != logical.isAnd()) {
                    return !logical.isAnd();
                }
            }
            return logical.isAnd();
        }
        if (node instanceof LiteralNode literal) {
            return Boolean.TRUE.equals(literal.getValue());
        }
        FuncallNode funcall = (FuncallNode) node;
        Object keyword = funcall.getPath().getKeyword();
        if (keyword == Subqueries.EXISTS) {
            for (EntityList.EntityHolder related : Entities.resolvePath(entity, Path.parse(funcall.get(0).toString()))) {
                if (holds(funcall.get(1), related.get())) {
                    return true;
                }
            }
            return false;
        }
        if ("isTrue".equals(keyword)) {
            return holds(funcall.get(0), entity);
        }
        String argument = String.valueOf(((LiteralNode) funcall.get(1)).getValue());
        for (Object value : values((PathNode) funcall.get(0), entity)) {
            String text = String.valueOf(value);
            boolean match = switch (String.valueOf(keyword)) {
                case "in" -> Set.of(argument.split("\\s*,\\s*")).contains(text);
                case "eq" -> argument.equals(text);
                case "contains" -> text.toLowerCase(Locale.ROOT).contains(argument.toLowerCase(Locale.ROOT));
                case "startsWith" -> text.startsWith(argument);
                default -> throw new PersistException("Unknown function: " + keyword);
            };
            if (value != null && match) {
                return true;
            }
        }
        return false;
    }

    /** The values of the path's field on every entity that its relation steps reach. */
    private static List<Object> values(PathNode pathNode, Entity entity) throws PersistException {
        Path path = Path.parse(pathNode.toString());
        List<Object> values = new ArrayList<>();
        for (EntityList.EntityHolder holder : Entities.resolvePath(entity, path.stepUp())) {
            values.add(holder.get().getValue(path.getTail().getIdentifier()).getValue());
        }
        return values;
    }
}
