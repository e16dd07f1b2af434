/*
 * Answers public-flow fulltext searches with a paged grid. search reads the search text, an
 * optional root node and a type restriction from the query parameters. It passes the text through
 * the ordered modifiers and wraps it as "(types) AND (text)". When a root node is given, Page and
 * Resource hits are limited to its subtree. It then queries the index for at most 500 highlighted
 * documents. The response is paged in memory, and each kept document becomes a row with title,
 * type, key, joined highlight snippets and a content-tree path. Modifiers apply only once
 * setModifiers has filled the list.
 */
package ch.tocco.nice2.enterprisesearch.impl.publicflow;

import ch.tocco.nice2.dms.tree.ChildOfConditionService;
import ch.tocco.nice2.dms.tree.ContentTreeNode;
import ch.tocco.nice2.dms.tree.ContentTreeService;
import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.EnterpriseFulltextSearchBuilderFactory;
import ch.tocco.nice2.netui.bind.RpcExecutionException;
import ch.tocco.nice2.netui.bind.entity.RebindValue;
import ch.tocco.nice2.netui.bind.entity.SearchService;
import ch.tocco.nice2.netui.bind.grid.Cell;
import ch.tocco.nice2.netui.bind.grid.CellValue;
import ch.tocco.nice2.netui.bind.grid.DetailedGridResultData;
import ch.tocco.nice2.netui.bind.grid.Row;
import ch.tocco.nice2.netui.spi.bind.SimpleRebindValue;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.toolbox.container.ContainerUtils;
import ch.tocco.nice2.types.TypedValue;

import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class FulltextSearchFlowServiceImpl implements FulltextSearchFlowService {
    
    
    private final FulltextIndexService fulltextIndexService;
    private final Context context;
    private final DataModel dataModel;
    private final ContentTreeService contentTreeService;
    private final Logger log;
    private final ChildOfConditionService childOfConditionService;


    /**
     * Filled only by setModifiers and applied in order to every query string. While empty, the
     * search text reaches the index unchanged.
     */
    protected final List<EnterpriseFulltextSearchBuilderFactory.Contribution> modifiers = Lists.newArrayList();

    /**
     * Creates the service.
     * @param fulltextIndexService fulltext index service
     * @param context context
     * @param dataModel data model
     * @param contentTreeService contentTreeService
     * @param log Logger
     * @param childOfConditionService child of search condition
     */
    public FulltextSearchFlowServiceImpl(
            FulltextIndexService fulltextIndexService,
            Context context,
            DataModel dataModel,
            ContentTreeService contentTreeService,
            Logger log,
            ChildOfConditionService childOfConditionService) {
        this.fulltextIndexService = fulltextIndexService;
        this.context = context;
        this.dataModel = dataModel;
        this.contentTreeService = contentTreeService;
        this.log = log;
        this.childOfConditionService = childOfConditionService;
    }
    
    @Override
    public DetailedGridResultData search(@Nonnull SearchService.SearchParameters searchParameters) throws PersistException, RpcExecutionException {
       
        Optional<String> searchValue = Optional.absent();
        Optional<String> rootNodeValue = Optional.absent();
        Optional<String> searchInTypeValue = Optional.absent();
        
        // Every parameter is tested against all three names, and for a repeated name the last
        // non-null value wins. A parameter whose value is null leaves the earlier value in place.
        for (RebindValue rebindValue : searchParameters.getQueryParams()) {
            Optional<String> txtFulltext = getRebindString("txtFulltext", rebindValue);
            if (txtFulltext.isPresent()) {
                searchValue = txtFulltext;
            }
            Optional<String> rootNode = getRebindString("root_node", rebindValue);
            if (rootNode.isPresent()) {
                rootNodeValue = rootNode;
            }
            Optional<String> searchInType = getRebindString("search_in_type", rebindValue);
            if (searchInType.isPresent()) {
                searchInTypeValue = searchInType;
            }
        }
        DetailedGridResultData result = new DetailedGridResultData(0);
        // A missing or empty search text, or a missing type restriction, yields an empty grid. The
        // root node is optional.
        if (!searchValue.isPresent() || Strings.isNullOrEmpty(searchValue.get()) || !searchInTypeValue.isPresent()) {
            // if search field is empty, return empty data
            return result;
        }

        
        String queryString = searchValue.get();
        // Each modifier receives the previous one's output, so the order set by setModifiers
        // decides the final string.
        for (EnterpriseFulltextSearchBuilderFactory.Contribution modifier : modifiers) {
            queryString = modifier.getModifier().handle(queryString);
        }

        // restrict query string to the requested types
        queryString = String.format("(%s) AND (%s)", searchInTypeValue.get(), queryString);
        // main search
        FulltextSearchQuery fulltextSearchQuery = new FulltextSearchQuery(queryString)
                .withLimit(500)
                .includeHighlighting(true);
        
        // Conditions are added only for the Page and Resource types; hits of other types are not
        // restricted by the root node.
        if (rootNodeValue.isPresent()) {
            addRootNodeCondition(rootNodeValue.get(), fulltextSearchQuery);
        }

        FulltextSearchResponse response = fulltextIndexService.query(fulltextSearchQuery);

        int limit = searchParameters.getPaging().getLimit();
        int offset = searchParameters.getPaging().getOffset();
        
        // loopCount starts at -1 so the pre-increment gives the first document index 0. With
        // offset 10 and limit 5, documents 0 to 9 are skipped and 10 to 14 become rows. Document
        // 15 sets hasMore and ends the loop. Because the query is capped at 500, paging never
        // reaches past the 500th hit.
        int loopCount = -1;
        boolean hasMore = false;
        for (FulltextSearchResponse.Document document : response.getResults()) {
            // until offset entries, just skip
            if (++loopCount < offset) {
                continue;
            }
            if (loopCount - offset >= limit) {
                hasMore = true;
                break;
            }
            
            // create table rows
            Row row = new Row(document.getId(), document.getDefaultDisplay());
            addCell(row, "title", document.getDefaultDisplay(), "html");
            addCell(row, "entity", document.getEntityType(), "string");
            addCell(row, "pk", document.getPk(), "string");
            addCell(row, "text", createHighlighting(document), "html");
            addCell(row, "url", createUrl(document), "string");
            
            result.addRow(row);
        }
        // The total is not the real hit count. It is offset plus rows sent, plus one when another
        // document followed. In the example above that is 10 + 5 + 1 = 16, one more than the rows
        // seen so far.
        int totalRows = offset + result.getSendingRows();
        if (hasMore) {
            totalRows++;
        }
        result.setTotalRows(totalRows);
        
        return result;

    }
    
    /**
     * Add conditions to query with respect to the root node
     * We want to find only those pages which are contained in this root node.
     * @param rootNode root node
     * @param fulltextSearchQuery original query
     */
    private void addRootNodeCondition(String rootNode, FulltextSearchQuery fulltextSearchQuery) {

        // The node is looked up by its string value. A PersistException from a missing Page or
        // Resource model is rethrown unchecked by Throwables.propagate, so search sees it as a
        // runtime exception.
        ContentTreeNode parentNode = contentTreeService.getContentTreeNode(rootNode);
        EntityModel pageEntityModel;
        EntityModel resourceEntityModel;
        try {
            pageEntityModel = dataModel.requireEntityModel("Page");
            resourceEntityModel = dataModel.requireEntityModel("Resource");
        } catch (PersistException e) {
            throw Throwables.propagate(e);
        }
        
        fulltextSearchQuery.withConditionForEntityType("Page", childOfConditionService.buildChildOfCondition(parentNode, pageEntityModel))
                .withConditionForEntityType("Resource", childOfConditionService.buildChildOfCondition(parentNode, resourceEntityModel));
    }

    private String createHighlighting(FulltextSearchResponse.Document document) {
        // The linked set drops snippets repeated across fields but keeps their first-seen order.
        // They are joined with <br /> because the text column has type html. A document without
        // highlighting gives an empty string.
        Set<String> matches = Sets.newLinkedHashSet();
        for (List<String> strings : document.getHighlighting().values()) {
            matches.addAll(strings);
        }
        return Joiner.on("<br />").join(matches);
    }

    private String createUrl(FulltextSearchResponse.Document document) throws PersistException {
        // The URL stays empty unless the content tree supports the hit's entity model. Otherwise
        // the entity is loaded by its key and the path of its tree node is used, which costs one
        // entity load per displayed row.
        EntityManager entityManager = context.getEntityManager(document.getEntityType());
        String url = "";
        if (contentTreeService.supportsEntityModel(entityManager.getModel())) {
            Entity entity = entityManager.get(
                PrimaryKey.createPrimary(entityManager.getModel(), document.getPk()));
            url = contentTreeService.getContentTreeNode(entity).getPath();
        }
        return url;
        
    }

    private void addCell(Row row, String name, String value, String type) {
        Cell cell = new Cell();
        cell.addValue(new CellValue(value, type));
        row.addCell(name, cell);
    }
    
    private Optional<String> getRebindString(String fieldName, RebindValue rebindValue) {
        // Only a parameter whose component id equals fieldName yields a value. Such a parameter
        // must be a SimpleRebindValue holding a String, or the casts throw ClassCastException. A
        // null value yields absent.
        if (rebindValue.getComponentId().equals(fieldName)) {
            TypedValue value = ((SimpleRebindValue) rebindValue).getValue();
            return Optional.fromNullable((String) value.getValue());
        } else {
            return Optional.absent();
        }
    }
    
    public void setModifiers(List<EnterpriseFulltextSearchBuilderFactory.Contribution> processors) {
        // The contributions are ordered by ContainerUtils.order and appended. A second call adds
        // to the existing list instead of replacing it.
        List<EnterpriseFulltextSearchBuilderFactory.Contribution> ordered = ContainerUtils.order(log, processors, "modifier");
        modifiers.addAll(ordered);
    }
    
}
