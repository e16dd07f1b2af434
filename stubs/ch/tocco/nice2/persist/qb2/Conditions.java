// Stand-in for the host application: factory of query conditions.
package ch.tocco.nice2.persist.qb2;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.LogicalNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.conditionals.tree.PathNode;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.query.QueryCompiler;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public final class Conditions {
    private Conditions() {
    }

    public static Condition primaryKeyIn(Collection<PrimaryKey> keys) {
        String raw = keys.stream().map(PrimaryKey::stringify).collect(Collectors.joining(","));
        return (typeManager, model) -> field(model.getKeys().get(0).getName()).inRaw(raw).create(typeManager, model);
    }

    public static Function function(String name) {
        return new Function(name);
    }

    public static Exists existsNested(String relationPath) {
        return new Exists(relationPath);
    }

    public static Field field(String path) {
        return new Field(path);
    }

    public static Condition or(List<Condition> conditions) {
        return (typeManager, model) -> {
            LogicalNode or = Node.or();
            conditions.forEach(condition -> or.add(condition.create(typeManager, model)));
            return or;
        };
    }

    public static final class Field {
        private final String path;

        private Field(String path) {
            this.path = path;
        }

        /** The field's value is one of the comma-separated values. */
        public Condition inRaw(String values) {
            return call("in", values);
        }

        public Condition contains(String text) {
            return call("contains", text);
        }

        public Condition startsWith(String text) {
            return call("startsWith", text);
        }

        private Condition call(String function, String argument) {
            return (typeManager, model) -> {
                FuncallNode funcall = Node.funcall(function);
                funcall.add(PathNode.of(path));
                funcall.add(Node.literal(typeManager.getType("string"), argument));
                return funcall;
            };
        }
    }

    public static final class Exists {
        private final String relationPath;

        private Exists(String relationPath) {
            this.relationPath = relationPath;
        }

        /** Some entity reached over the relation path meets the condition. */
        public Condition where(Condition condition) {
            return (typeManager, model) -> {
                EntityModel target = model;
                for (String relation : relationPath.split("\\.")) {
                    target = target.getRelation(relation).getTargetEntity();
                }
                FuncallNode exists = Node.funcall(QueryCompiler.Subqueries.EXISTS);
                PathNode path = PathNode.of(relationPath);
                path.annotate(EntityModel.class, target);
                exists.annotate(EntityModel.class, target);
                exists.add(path);
                exists.add(condition.create(typeManager, target));
                return exists;
            };
        }
    }
}
