/*
 * Implements the query function named "fulltext", which turns a fulltext call in a compiled
 * condition tree into an OR of key conditions for the matching index hits. postCompile first picks
 * the entity type to search: the target of the last relation in an optional path argument, else
 * the entity of an enclosing subquery, else the queried entity. It then runs an unsecured index
 * query for that type that returns only keys and is capped at QUERY_LIMIT. Single-key models get
 * one in-condition, other models get one key equation per hit. Every OR built from a non-empty
 * query also ends with an always-false alternative. The three public limits start at zero and are
 * set only through their setters.
 */
package ch.tocco.nice2.enterprisesearch.impl.queryfunction;

import ch.tocco.nice2.conditionals.tree.FuncallNode;
import ch.tocco.nice2.conditionals.tree.IdentifierNode;
import ch.tocco.nice2.conditionals.tree.LiteralNode;
import ch.tocco.nice2.conditionals.tree.LogicalNode;
import ch.tocco.nice2.conditionals.tree.Node;
import ch.tocco.nice2.conditionals.tree.PathNode;
import ch.tocco.nice2.conditionals.tree.processing.Cursor;
import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.model.RelationModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.Conditions;
import ch.tocco.nice2.persist.query.QueryCompiler;
import ch.tocco.nice2.persist.query.TreeUtils;
import ch.tocco.nice2.persist.spi.query.ql.QueryFunction;
import ch.tocco.nice2.types.TypeManager;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;

import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;

public class FulltextSearchFunction implements QueryFunction {
    
    /**
     * QUERY_LIMIT caps the index hits. NODE_LIMIT caps the key equations that addPkOrNode adds.
     * SECURITY_CHECK_THRESHOLD is the hit count at or above which addPkOrNode loads each entity
     * first.
     */
    public int QUERY_LIMIT;
    public int NODE_LIMIT;
    public int SECURITY_CHECK_THRESHOLD;
    
    @Nonnull
    private final TypeManager typeManager;
    @Nonnull
    private final FulltextIndexService fulltextIndexService;
    @Nonnull
    private final Context context;
    @Nonnull
    private final Logger log;

    public FulltextSearchFunction(
            @Nonnull TypeManager typeManager,
            @Nonnull FulltextIndexService fulltextIndexService,
            @Nonnull Context context,
            @Nonnull Logger log) {
        this.typeManager = typeManager;
        this.fulltextIndexService = fulltextIndexService;
        this.context = context;
        this.log = log;
    }

    @Nonnull
    @Override
    public String getName() {
        return "fulltext";
    }

    @Nullable
    @Override
    public Node postCompile(@Nonnull Cursor cursor, @Nonnull FuncallNode functionRoot, @Nonnull EntityModel entityModel) throws Exception {
        
        String entityModelName = entityModel.getName();
        EntityModel matchingModel = entityModel;
        PathNode targetEntityPathNode = Node.path();
        // Index 0 holds the query literal, and the child at index 1, if present, is taken as a
        // path. A missing child gives null, but a child of another node type makes the cast throw.
        PathNode pathNode = (PathNode) Iterables.get(functionRoot, 1, null);
        
        // in case of a fulltext function with a path: 
        if (pathNode != null) {
            RelationModel relationModel = null;
            // Every path element carrying a RelationModel is appended to targetEntityPathNode. The
            // last such element decides the searched type, so a path through two relations
            // searches the entity the second one points to.
            for (Iterator<Node> iterator = pathNode.allChildren().iterator(); iterator.hasNext();) {
                Node node = iterator.next();
                RelationModel rm = node.get(RelationModel.class);
                if (rm != null) {
                    relationModel = rm;
                    targetEntityPathNode.add(node);
                }
            }
            if (relationModel != null) {
                matchingModel = relationModel.getTargetEntity();
                entityModelName = matchingModel.getName();
            }
        } else  {
            // or in case of subqueries:
            FuncallNode subquery = findSubquery(cursor);
            if (subquery != null) {
                EntityModel em = findEntityModel(subquery);
                if (em != null) {
                    matchingModel = em;
                    entityModelName = matchingModel.getName();
                }
            }
        }
        
        LogicalNode logicalNode = Node.or();
        
        // queryString throws IllegalStateException when the first argument is not a literal.
        String queryString = queryString(functionRoot, 0);
        if (Strings.isNullOrEmpty(queryString)) {
            // an empty query string does not restrict the result: create an always true node
            logicalNode.add(Node.isTrue(Node.literal(typeManager.getBooleanType(), true)));
            return logicalNode;
        }
        
        // Because only the pk field is requested, the hits carry their keys and no other stored
        // fields. secure(false) passes no permission restriction to the index query.
        FulltextSearchResponse searchResult = fulltextIndexService.query(new FulltextSearchQuery(queryString)
                .withLimit(QUERY_LIMIT)
                .secure(false)
                .addAdditionalParam("fl", "pk")
                .withEntityType(entityModelName));
        
        // When the hit count reaches QUERY_LIMIT, only the returned hits are used and the excess
        // is just logged.
        if (searchResult.getNumFound() >= QUERY_LIMIT) {
            log.info("Result count is higher than limit. QUERY_LIMIT: '{}', Results: '{}'", QUERY_LIMIT, searchResult.getNumFound());
        }
        
        EntityManager entityManager = context.getEntityManager(entityModelName);
        List<? extends FieldModel> keyModels = entityManager.getModel().getKeys();

        // if model has only one key use an "in(value)" statement
        boolean inSupported = keyModels.size() == 1;

        if (inSupported) {
            addInFuncNode(matchingModel, targetEntityPathNode, searchResult, logicalNode, keyModels);

        } else {
            addPkOrNode(matchingModel, targetEntityPathNode, searchResult, logicalNode, entityManager);

        }
        
        // always false alternative, so that the OR node matches nothing if no results were found
        logicalNode.add(Node.isTrue(Node.literal(typeManager.getBooleanType(), false)));

        return logicalNode;
    }

    private EntityModel findEntityModel(FuncallNode subquery) {
        // The subquery's first child is assumed to carry the EntityModel annotation; when it has
        // none, null keeps the queried entity.
        Node ident = subquery.get(0);
        return ident.get(EntityModel.class);
    }

    private FuncallNode findSubquery(Cursor cursor) {
        FuncallNode subquery = null;
        // Walks up from the function's own cursor to the nearest enclosing funcall whose path is a
        // Subqueries keyword. It stops at the first match or at the root, where it returns null.
        for (Cursor cur = cursor; cur != null && subquery == null; cur = cur.parent()) {
            if (Node.isFuncall(cur.node())) {
                FuncallNode fcall = (FuncallNode) cur.node();
                if (fcall.getPath().isKeywordClass(QueryCompiler.Subqueries.class)) {
                    subquery = fcall;
                }
            }
        }
        return subquery;
    }
    
    private void addInFuncNode(EntityModel entityModel, PathNode targetEntityPathNode, FulltextSearchResponse searchResult, LogicalNode logicalNode,
        List<? extends FieldModel> keyModels) {
        
        // Only the first key value of each hit is used, which matches the single-key precondition
        // of this branch. For keys 3 and 7 the builder holds "3,7," and the trailing comma is cut
        // to "3,7". With no hits nothing is added, and the OR keeps only its false alternative.
        StringBuilder allkeys = new StringBuilder();
        for (FulltextSearchResponse.Document document : searchResult.getResults()) {
            PrimaryKey primaryKey = PrimaryKey.createPrimary(entityModel, document.getPk());
            allkeys.append(primaryKey.getValue(0).toString()).append(",");
        }
        if (allkeys.length() > 0) {
            allkeys.setLength(allkeys.length() - 1);
            
            Condition inCond = Conditions.field(keyModels.get(0).getName()).inRaw(allkeys.toString());
            
            // With a relation path, the in-condition is wrapped in an EXISTS subquery flagged
            // SECURE over a copy of that path. The copy is annotated with the searched model, so
            // the caller's path node stays unchanged.
            if (targetEntityPathNode.size() != 0) {
                FuncallNode existsFuncall = Node.funcall(QueryCompiler.Subqueries.EXISTS);
                
                existsFuncall.annotate(EntityModel.class, entityModel);
                existsFuncall.annotate(IdentifierNode.class, Node.identifier(QueryCompiler.SubqueryFlags.SECURE));

                PathNode pathNode = targetEntityPathNode.copy();
                pathNode.annotate(EntityModel.class, entityModel); // add EntityModel for future processing
                existsFuncall.add(pathNode);
                existsFuncall.add(inCond.create(typeManager, entityModel));
                logicalNode.add(Node.isTrue(existsFuncall));
            } else {
                logicalNode.add(inCond.create(typeManager, entityModel));
            }
            
        }
    }
    
    private void addPkOrNode(EntityModel entityModel, PathNode targetEntityPathNode, FulltextSearchResponse searchResult, LogicalNode logicalNode, 
            EntityManager entityManager) throws PersistException {
        int pkNodeCounter = 0;
        // At or above the threshold, each hit is loaded through retrieve and dropped when that
        // returns null, so such hits add no equation. Below the threshold every hit is used
        // without loading.
        if (searchResult.getNumFound() >= SECURITY_CHECK_THRESHOLD) {
            // perform security check only when getting too much results 
            // so that we normally have faster response time
            log.info("Do security check here already in order to possibly reduce result count. SECURITY_CHECK_THRESHOLD: '{}', Results: '{}'", 
                    SECURITY_CHECK_THRESHOLD, searchResult.getNumFound());
        }
        
        for (FulltextSearchResponse.Document document : searchResult.getResults()) {
            PrimaryKey primaryKey = PrimaryKey.createPrimary(entityModel, document.getPk());
            boolean ignore = false;
            if (searchResult.getNumFound() >= SECURITY_CHECK_THRESHOLD) {
                Entity entity = entityManager.retrieve(primaryKey);
                ignore = entity == null; // ignore result if no entity was found
            } 
            if (!ignore) {
                TreeUtils.addPrimaryKeyEquation(logicalNode, targetEntityPathNode, entityModel, primaryKey);
                pkNodeCounter++;
            }
            // The check runs after each hit, so with NODE_LIMIT 100 the loop stops once 100
            // equations have been added, even if more hits remain.
            if (pkNodeCounter >= NODE_LIMIT) {
                log.info("Ignore more results in fulltext search... "
                        + "NODE_LIMIT: '{}', Results: '{}'", NODE_LIMIT, searchResult.getNumFound());
                break;
            }
        }
    }
    

    @Nonnull
    private String queryString(@Nonnull Iterable<Node> children, int index) {
        // Iterables.get throws IndexOutOfBoundsException when the call has no argument at that
        // index. The literal's value is cast to String.
        Node n = Iterables.get(children, index);
        if (Node.isLiteral(n)) {
            return (String) ((LiteralNode) n).getValue();
        }
        throw new IllegalStateException("Required literal argument not found "
                + "at index '" + index + "' for function '" + getName() + "'");
    }

    /**
     * Plain assignment without validation; the new value applies from the next postCompile call.
     */
    public void setQueryLimit(int limit) {
        QUERY_LIMIT = limit;
    }
    
    public void setSecurityCheckThreshold(int limit) {
        SECURITY_CHECK_THRESHOLD = limit;
    }
    
    public void setNodeLimit(int limit) {
        NODE_LIMIT = limit;
    }

}
