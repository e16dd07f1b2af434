/*
 * Runs the shared workflow of a fulltext index service on top of the persistence layer and leaves
 * storage-specific indexing and querying to subclasses through handleIndexingForEntity,
 * handleIndexingForRecordImpl and handleQuery. Full indexing, index checks and index repair are
 * queued as maintenance tasks, and each walks the entity models from highest to lowest index
 * priority, skipping models whose priority is -1. Per-entity indexing runs as the anonymous
 * principal in privileged mode with the business unit cleared, and every piece of that state is
 * restored in finally blocks. Queries pass through prepareQuery, the subclass's handleQuery and
 * then handleSecurity, which drops hits the caller cannot load. The volatile
 * exclusiveOperationInProgress flag is shared by the indexing and fix tasks.
 */
package ch.tocco.nice2.enterprisesearch.impl;

import ch.tocco.nice2.boot.executioncontext.ExecutionContext;
import ch.tocco.nice2.businessunit.BusinessUnit;
import ch.tocco.nice2.businessunit.BusinessUnitManager;
import ch.tocco.nice2.enterprisesearch.FulltextIndexService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.QueryProcessorService;
import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.enterprisesearch.indexing.IndexExtractor;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.CacheControl;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.Conditions;
import ch.tocco.nice2.persist.qb2.QueryBuilder;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;
import ch.tocco.nice2.security.SecurityContext;
import ch.tocco.nice2.security.SecurityManager;
import ch.tocco.nice2.security.SecurityUtil;
import ch.tocco.nice2.security.spi.AnonymousPrincipal;
import ch.tocco.nice2.tasks.Priority;
import ch.tocco.nice2.tasks.TaskQueue;
import ch.tocco.nice2.tasks.progress.LogEntry;
import ch.tocco.nice2.tasks.util.AbstractTaskCallable;
import ch.tocco.nice2.textresources.TextResources;
import ch.tocco.nice2.textresources.locale.LocaleResolverService;
import ch.tocco.nice2.toolbox.container.ContainerUtils;
import ch.tocco.nice2.toolbox.container.OrderableContribution;
import ch.tocco.nice2.types.TypeManager;

import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.slf4j.Logger;

/**
 * Subclasses supply the index backend, while the final methods here fix the order of setup, work
 * and teardown around the abstract hooks.
 */
public abstract class AbstractFulltextIndexService implements FulltextIndexService {

    //@formatter:off
    @Nonnull protected final DataModel dataModel;
    @Nonnull protected final Context context;
    @Nonnull protected final QueryProcessorService queryProcessorService;
    @Nonnull protected final DefaultDisplayService defaultDisplayService;
    @Nonnull protected final BusinessUnitManager businessUnitManager;
    @Nonnull protected final QueryBuilderFactory queryBuilderFactory;
    @Nonnull protected final SecurityManager securityManager;
    @Nonnull protected final LocaleResolverService localeResolverService;
    @Nonnull protected final TaskQueue taskQueue;
    @Nonnull protected final DataSource dataSource;
    @Nonnull protected final TextResources textResources;
    @Nonnull protected final TypeManager typeManager;
    @Nonnull protected final CacheControl cacheControl;
    @Nonnull protected final Logger logger;

    /**
     * Filled by setExtractors in contribution order; getExtractorResult walks it front to back and
     * takes the first non-null result, so earlier entries win.
     */
    @Nonnull protected final List<Contribution> extractors = Lists.newArrayList();
    //@formatter:on

    private final SecurityContext anonymousContext;

    /**
     * Set by the indexing and fix tasks while they run and cleared in their finally blocks; while
     * it is true, runCompleteIndexing and fixIndex return without queueing anything. Volatile so a
     * write from the thread that runs a task is seen by the threads that call those methods.
     */
    protected volatile boolean exclusiveOperationInProgress;

    public AbstractFulltextIndexService(
            @Nonnull DataModel dataModel,
            @Nonnull Context context,
            @Nonnull QueryProcessorService queryProcessorService,
            @Nonnull DefaultDisplayService defaultDisplayService,
            @Nonnull BusinessUnitManager businessUnitManager,
            @Nonnull QueryBuilderFactory queryBuilderFactory,
            @Nonnull SecurityManager securityManager,
            @Nonnull LocaleResolverService localeResolverService,
            @Nonnull TaskQueue taskQueue,
            @Nonnull DataSource dataSource,
            @Nonnull TextResources textResources,
            @Nonnull TypeManager typeManager,
            @Nonnull CacheControl cacheControl,
            @Nonnull Logger logger
    ) {
        this.dataModel = dataModel;
        this.context = context;
        this.queryProcessorService = queryProcessorService;
        this.defaultDisplayService = defaultDisplayService;
        this.businessUnitManager = businessUnitManager;
        this.queryBuilderFactory = queryBuilderFactory;
        this.securityManager = securityManager;
        this.localeResolverService = localeResolverService;
        this.taskQueue = taskQueue;
        this.dataSource = dataSource;
        this.textResources = textResources;
        this.typeManager = typeManager;
        this.cacheControl = cacheControl;
        this.logger = logger;

        // Logged in once, at construction, and reused by runAsAnonymous for every per-entity
        // indexing run.
        anonymousContext = securityManager.login(AnonymousPrincipal.INSTANCE);
    }

    /**
     * Orders the contributions via ContainerUtils.order and appends them. A second call appends
     * another ordered batch after the existing entries instead of replacing them.
     */
    public void setExtractors(@Nonnull List<Contribution> indexExtractors) {
        List<Contribution> ordered = ContainerUtils.order(logger, indexExtractors, "extractor");
        extractors.addAll(ordered);
    }

    @Override
    public final void runCompleteIndexing() {

        // don't queue another task while an exclusive operation is running
        if (exclusiveOperationInProgress) {
            return;
        }

        // The flag is raised inside the task body, so it covers the time the task actually runs
        // rather than the time it waits in the queue.
        AbstractTaskCallable<Void> taskCallable = new AbstractTaskCallable<Void>() {
            @Override
            public Void call() {
                exclusiveOperationInProgress = true;
                try {
                    // Highest index priority first, with non-indexed models (priority -1) at the
                    // end.
                    ArrayList<EntityModel> list = getSortedEntityModels();
                    final int totalCount = list.size();

                    for (int i = 0; i < totalCount; i++) {
                        final EntityModel entityModel = list.get(i);
                        final String entityModelName = entityModel.getName();

                        // Reports position i of totalCount before the model is handled; for
                        // example, with 40 models the third one reports 2 of 40.
                        if (context.isProgressAvailable()) {
                            context.getProgress().updateAbsolute(
                                    "indextask.indexing_entity",
                                    totalCount,
                                    i,
                                    Collections.singletonMap("entity", textResources.getText("entities." + entityModelName))
                            );
                        }

                        LogEntry logEntry = null;
                        if (context.isProgressLogAvailable()) {
                            logEntry = context.getProgressLog().log(
                                    "indextask.indexing_entity",
                                    Collections.singletonMap("entity", textResources.getText("entities." + entityModelName))
                            );
                        }

                        // The check comes after the progress and log output, so skipped models
                        // still advance the progress bar and appear in the progress log.
                        if (!isIndexed(entityModel)) {
                            continue;
                        }

                        // A failure in one entity is recorded on its log entry, or logged when no
                        // progress log exists, and the loop goes on to the next model, so one
                        // broken entity does not end the full run.
                        try {
                            runIndexingForEntity(entityModelName);
                        } catch (Exception e) {
                            if (logEntry != null) {
                                logEntry.fail(LogEntry.State.EMPTY.withDetails(e.getMessage()));
                            } else {
                                logger.error("Error indexing entity-manager: '{}'", entityModelName, e);
                            }
                        }
                    }
                } finally {
                    // Cleared in finally so that an exception escaping the loop still leaves the
                    // service able to accept new indexing or fix requests.
                    exclusiveOperationInProgress = false;
                }
                return null;
            }
        };
        taskQueue.submit("fulltext_index", "indextask", Priority.MAINTENANCE, taskCallable);
    }

    /**
     * Runs synchronously in the caller's thread. It swaps in the anonymous security context,
     * enters privileged mode and clears the business unit, then loads every record of the model
     * and hands the list to handleIndexingForEntity. Each piece of state is restored in reverse
     * order by the nested finally blocks. A PersistException is wrapped in a RuntimeException,
     * which runAsAnonymous then wraps once more.
     */
    @Override
    public final void runIndexingForEntity(@Nonnull final String entityModelName) {
        runAsAnonymous(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                securityManager.enterPrivileged();
                try {
                    final BusinessUnit businessUnit = businessUnitManager.getCurrentBusinessUnit();
                    // The caller's unit is saved first and put back in the finally below, so
                    // callers see no change once indexing returns.
                    businessUnitManager.setBusinessUnit(BusinessUnit.NULL_BUSINESS_UNIT);
                    try {
                        logger.info("Indexing entity-manager: '{}'", entityModelName);
                        try {
                            EntityManager entityManager = context.getEntityManager(entityModelName);
                            try {
                                // Models with index priority -1 are skipped even when called
                                // directly by name.
                                if (!isIndexed(entityManager.getModel())) {
                                    return null;
                                }
                                // Loads every record of the model in one query; the subclass
                                // decides how to walk and index the list.
                                EntityList execute = entityManager.createQueryForAll().execute();
                                handleIndexingForEntity(execute);
                            } finally {
                                // Runs on the early return for non-indexed models as well as after
                                // indexing.
                                entityManager.destroy();
                            }
                        } catch (PersistException e) {
                            throw new RuntimeException(e);
                        }
                    } finally {
                        businessUnitManager.setBusinessUnit(businessUnit);
                    }
                } finally {
                    securityManager.exitPrivileged();
                }

                return null;
            }
        });
    }

    @Override
    public final void runCompleteIndexCheck() {
        // Unlike the indexing and fix tasks, this one neither checks nor sets the exclusive flag.
        // It only logs mismatches, because the boolean returned by checkIndexForEntity is not used
        // here.
        AbstractTaskCallable<Void> taskCallable = new AbstractTaskCallable<Void>() {
            @Override
            public Void call() {
                ArrayList<EntityModel> list = getSortedEntityModels();

                for (EntityModel entityModel : list) {
                    if (!isIndexed(entityModel)) {
                        continue;
                    }
                    String entityModelName = entityModel.getName();

                    checkIndexForEntity(entityModelName);
                }

                return null;
            }
        };
        taskQueue.submit("fulltext_index", "indexchecktask", Priority.MAINTENANCE, taskCallable);
    }

    /**
     * Compares the index with the database for one model by walking both in the same descending
     * key order, one row per index document. Returns true when the model is not indexed or every
     * row matches, returns false on the first count or key mismatch, and wraps SQL and persistence
     * errors in a RuntimeException. It does not switch to the anonymous context: it runs in the
     * caller's security context with privileged mode entered and the business unit cleared.
     */
    @Override
    public final boolean checkIndexForEntity(@Nonnull String entityModelName) {
        securityManager.enterPrivileged();
        try {
            final BusinessUnit businessUnit = businessUnitManager.getCurrentBusinessUnit();
            businessUnitManager.setBusinessUnit(BusinessUnit.NULL_BUSINESS_UNIT);
            try {
                logger.info("Checking index for entity-manager: '{}'", entityModelName);
                try {
                    EntityManager entityManager = context.getEntityManager(entityModelName);
                    try {
                        EntityModel model = entityManager.getModel();
                        if (!isIndexed(model)) {
                            return true;
                        }

                        try (Connection connection = dataSource.getConnection()) {
                            // The "*" query asks for every document of the type, and secure(false)
                            // keeps handleSecurity from dropping records the current caller could
                            // not load, so they still count in the comparison.
                            FulltextSearchQuery fulltextSearchQuery = new FulltextSearchQuery("*")
                                    .withMinimalIndexPriority(-1)
                                    .secure(false)
                                    // retrieve only the required fields:
                                    .addAdditionalParam("fl", "pk,entity_version")
                                    // NOTE: withMinimalIndexPriority won't be applied in combination with an entityType.
                                    .withEntityType(entityModelName);

                            // For a model whose key columns are a and b, the loop builds " CAST(a
                            // AS varchar) || CAST(b AS varchar) " and " a DESC, b DESC".
                            String key = "";
                            String columns = "";
                            for (FieldModel fieldModel : model.getKeys()) {
                                if (!key.isEmpty()) {
                                    key += "||";
                                    columns += ",";
                                }
                                key += " CAST(" + fieldModel.getTarget() + " AS varchar) ";
                                columns += " " + fieldModel.getTarget() + " DESC";

                                // A key field whose type has no FulltextExtractorTypeAdapter adds
                                // no index sort, so its order on the index side comes only from
                                // the pk sort added below.
                                FulltextExtractorTypeAdapter adapter = fieldModel.getType().findAdapter(FulltextExtractorTypeAdapter.class);
                                if (adapter != null) {
                                    fulltextSearchQuery.addSorting(new FulltextSearchQuery.Sort(adapter.makeFieldName(fieldModel), FulltextSearchQuery.Sort.ORDER.DESC));
                                }
                            }
                            if (model.hasField("version")) {
                                key += " || _nice_version ";
                            }

                            // Both sides must come out in the same order and the same text form.
                            // The SQL builds each row's key by joining the key columns cast to
                            // varchar with "||", then appending _nice_version if the model has a
                            // "version" field. It sorts by each of those columns descending. The index
                            // query sorts descending by each key field that has an adapter, then
                            // by pk, and the comparison below builds pk plus version. A mismatch
                            // in either ordering or formatting shows up as a version mismatch.
                            try (PreparedStatement preparedStatement = connection.prepareStatement("SELECT " + key + " as comp_string FROM " + model.getTarget() + " ORDER BY "+ columns);
                                 ResultSet resultSet = preparedStatement.executeQuery()) {

                                // Added after the per-field sorts, so pk only breaks ties among
                                // them.
                                fulltextSearchQuery.addSorting(new FulltextSearchQuery.Sort("pk", FulltextSearchQuery.Sort.ORDER.DESC));

                                // Goes through query, so prepareQuery adds the entity_type filter.
                                // It adds no business-unit filter, because the business unit was
                                // set to the null unit above.
                                FulltextSearchResponse response = query(fulltextSearchQuery);
                                for (FulltextSearchResponse.Document document : response.getResults()) {

                                    // The index holds a document beyond the last database row.
                                    if (!resultSet.next()) {
                                        logger.error("Failed check for entity-manager: '{}'. Count does not match (less in database).", entityModelName);
                                        return false;
                                    }

                                    // For example, pk 42 at version 7 gives "427" on both sides. A
                                    // record at version 8 in the database but still at 7 in the
                                    // index fails the comparison below.
                                    String indexKey = document.getPk();
                                    if (model.hasField("version")) {
                                        indexKey += document.getVersion();
                                    }

                                    if (!resultSet.getString(1).equals(indexKey)) {
                                        logger.error("Failed check for entity-manager: '{}'. Version does not match.", entityModelName);
                                        return false;
                                    }
                                }

                                // The database still has rows after the last index document.
                                if (resultSet.next()) {
                                    logger.error("Failed check for entity-manager: '{}'. Count does not match (less in index).", entityModelName);
                                    return false;
                                }
                            }
                        }
                    } finally {
                        entityManager.destroy();
                    }
                } catch (SQLException | PersistException e) {
                    // Both failure types become one RuntimeException that names the model; the
                    // finally blocks still restore the business unit and leave privileged mode.
                    throw new RuntimeException(String.format("Error checking entity-model: '%s'", entityModelName), e);
                }

                return true;
            } finally {
                businessUnitManager.setBusinessUnit(businessUnit);
            }
        } finally {
            securityManager.exitPrivileged();
        }
    }

    /**
     * Queues a task that checks every indexed model in priority order and reindexes only the
     * models whose check fails, holding the exclusive flag for the whole run. There is no catch
     * inside the loop, so an exception from a check or a reindex ends the run for the remaining
     * models.
     */
    @Override
    public final void fixIndex() {
        // don't queue another task while an exclusive operation is running
        if (exclusiveOperationInProgress) {
            return;
        }

        AbstractTaskCallable<Void> taskCallable = new AbstractTaskCallable<Void>() {
            @Override
            public Void call() {
                exclusiveOperationInProgress = true;

                try {
                    ArrayList<EntityModel> list = getSortedEntityModels();

                    for (EntityModel entityModel : list) {
                        if (!isIndexed(entityModel)) {
                            continue;
                        }
                        String entityModelName = entityModel.getName();

                        if (!checkIndexForEntity(entityModelName)) {
                            runIndexingForEntity(entityModelName);
                        }
                    }
                } finally {
                    exclusiveOperationInProgress = false;
                }

                return null;
            }
        };

        taskQueue.submit("fulltext_index", "indexfixtask", Priority.MAINTENANCE, taskCallable);
    }

    /**
     * Order matters: prepareQuery rewrites the query string before the backend sees it, and
     * handleSecurity then filters the backend's hits using the same query's secure flag and
     * per-type conditions.
     */
    @Override
    @Nonnull
    public final FulltextSearchResponse query(@Nonnull FulltextSearchQuery fulltextSearchQuery) {
        fulltextSearchQuery = prepareQuery(fulltextSearchQuery);
        FulltextSearchResponseImpl fulltextSearchResponse = handleQuery(fulltextSearchQuery);
        fulltextSearchResponse = handleSecurity(fulltextSearchQuery, fulltextSearchResponse);
        return fulltextSearchResponse;
    }

    /**
     * Called with all records of one model, inside the anonymous, privileged setup with the
     * business unit cleared that runIndexingForEntity provides.
     */
    protected abstract void handleIndexingForEntity(@Nonnull EntityList execute);

    /**
     * Per-record helper: failures are logged and swallowed, so the remaining records can still be
     * indexed, and the record's cache entry is cleared whether indexing succeeded or not. If
     * entityHolder.get() itself throws, entity stays null, the log message shows null and no cache
     * entry is cleared.
     */
    protected void handleIndexingForRecord(String entityModelName, EntityList.EntityHolder entityHolder) {
        Entity entity = null;
        try {
            entity = entityHolder.get();
            logger.info("Indexing entity of model '{}' with pk: '{}'", entityModelName, entity.requireKey().stringify());
            handleIndexingForRecordImpl(entity);
        } catch (Exception e) {
            logger.error(String.format("Failure indexing entity: '%s", entity), e);
        } finally {
            if (entity != null) {
                cacheControl.clearEntity(entityModelName, entity.requireKey());
            }
        }
    }

    /**
     * Any exception thrown here is caught and logged by handleIndexingForRecord.
     */
    protected abstract void handleIndexingForRecordImpl(Entity entity);

    /**
     * Receives the query after prepareQuery has rewritten it; the response is filtered by
     * handleSecurity before the caller sees it.
     */
    @Nonnull
    protected abstract FulltextSearchResponseImpl handleQuery(@Nonnull FulltextSearchQuery fulltextSearchQuery);

    @Nonnull
    protected FulltextSearchQuery prepareQuery(@Nonnull FulltextSearchQuery fulltextSearchQuery) {
        // Processors run first, so the filters below wrap whatever string they produce.
        queryProcessorService.process(fulltextSearchQuery);

        String queryString = fulltextSearchQuery.getQueryString();

        // filter records by business unit
        BusinessUnit currentBusinessUnit = businessUnitManager.getCurrentBusinessUnit();
        // Records of the current unit and records stored under the null unit both match. With unit
        // U and query foo, the string becomes "(business_unit:U OR business_unit:N) AND (foo)",
        // where N is the null unit's id.
        if (currentBusinessUnit != BusinessUnit.NULL_BUSINESS_UNIT) {
            queryString = "(business_unit:" + currentBusinessUnit.getId() + " OR business_unit:"
                    + BusinessUnit.NULL_BUSINESS_UNIT.getId() + ") AND (" + queryString + ')';
        }

        // filter by entity type if set
        if (fulltextSearchQuery.getEntityType() != null) {
            // Applied after the business-unit wrap, so the type filter ends up outermost, as in
            // "entity_type:T AND ((business_unit:...) AND (foo))".
            queryString = "entity_type:" + fulltextSearchQuery.getEntityType()+ " AND (" + queryString + ')';
        }

        // Limit results to a lower boundary of entities to search in (!!!do not use greater-then!!!)
        if (fulltextSearchQuery.getEntityType() == null && fulltextSearchQuery.getMinimalIndexPriority() > 0) {
            // Applied only when no entity type is set, and a priority of 0 or less adds nothing.
            // With priority 3 the prefix is "index_priority:[3 TO 2147483647]", an inclusive
            // range.
            queryString = "index_priority:[" + fulltextSearchQuery.getMinimalIndexPriority() + " TO " + Integer
                    .MAX_VALUE + "] AND (" + queryString + ')';
        }

        // The query is changed in place and the same instance is returned, so passing one object
        // through twice would wrap its string twice.
        fulltextSearchQuery.setQueryString(queryString);
        return fulltextSearchQuery;
    }

    @Nonnull
    protected FulltextSearchResponseImpl handleSecurity(@Nonnull FulltextSearchQuery fulltextSearchQuery, @Nonnull FulltextSearchResponseImpl fulltextSearchResponse) {
        // Queries that are not marked secure are returned unchanged.
        if (fulltextSearchQuery.isSecure()) {
            final Iterable<FulltextSearchResponse.Document> results = fulltextSearchResponse.getResults();

            // Groups the hit pks by entity type so each type needs only one load query; the
            // multimap also drops duplicate pks within a type.
            HashMultimap<String, String> entitiesPerType = HashMultimap.create();
            final HashMultimap<String, String> securedEntitiesPerType = HashMultimap.create();

            for (FulltextSearchResponse.Document result : results) {
                entitiesPerType.put(result.getEntityType(), result.getPk());
            }

            for (Map.Entry<String, Collection<String>> entry : entitiesPerType.asMap().entrySet()) {
                String entityType = entry.getKey();
                try {

                    QueryBuilder queryBuilder = queryBuilderFactory.find(entityType);
                    EntityManager entityManager = context.getEntityManager(entityType);
                    ArrayList<PrimaryKey> pks = Lists.newArrayList();
                    for (String key : entry.getValue()) {
                        // Rebuilds a typed key from the pk string stored in the index, using the
                        // model's key definition.
                        PrimaryKey primaryKey = PrimaryKey.createPrimary(entityManager.getModel(), key);
                        pks.add(primaryKey);
                    }

                    // A hit survives only if this query, run in the caller's context, returns its
                    // record.
                    queryBuilder.where(Conditions.primaryKeyIn(pks));

                    // An optional extra condition supplied on the query for this type narrows the
                    // kept hits further.
                    Optional<Condition> conditionOptional = fulltextSearchQuery.getConditionForEntityType(entityType);
                    if (conditionOptional.isPresent()) {
                        queryBuilder.where(conditionOptional.get());
                    }

                    EntityList entityList = queryBuilder.build(context).execute();
                    for (EntityList.EntityHolder entityHolder : entityList) {
                        // Stored in string form so they can be matched against document.getPk() in
                        // the filter below.
                        securedEntitiesPerType.put(entityType, entityHolder.get().requireKey().stringify());
                    }
                } catch (PersistException e) {
                    // A failing type is logged and contributes no keys, so all of its hits are
                    // removed while other types keep theirs.
                    logger.warn(String.format("Load-check for entity-type failed - will not add it to result: '%s'", entityType), e);
                }
            }

            // keep only the records that are loadable
            Iterable<FulltextSearchResponse.Document> filteredDocuments = Iterables.filter(results, new Predicate<FulltextSearchResponse.Document>() {
                @Override
                public boolean apply(FulltextSearchResponse.Document document) {
                    // Iterables.filter is lazy: this predicate runs each time the results are
                    // iterated and reads securedEntitiesPerType, which is not changed after this
                    // point.
                    return securedEntitiesPerType.containsEntry(document.getEntityType(), document.getPk());
                }
            });
            fulltextSearchResponse.setResults(filteredDocuments);
        }
        return fulltextSearchResponse;
    }

    /**
     * Only -1 marks a model as not indexed; every other value, including 0, counts as indexed.
     */
    protected boolean isIndexed(@Nonnull EntityModel entityModel) {
        final int indexPriority = getIndexPriority(entityModel);
        return indexPriority != -1;
    }

    protected int getIndexPriority(@Nonnull EntityModel entityModel) {
        // Every entity model must be a NiceEntityModel; any other implementation makes this cast
        // throw ClassCastException.
        NiceEntityModel niceEntityModel = (NiceEntityModel) entityModel;
        return niceEntityModel.getIndexPriority();
    }

    @Nonnull
    protected Map<String, Object> getExtractorResult(Entity entity) {
        // Extractors are tried in contribution order and the first non-null map wins. With no
        // extractors, or with only null results, the method throws, so its @Nonnull result holds.
        Map<String, Object> result = null;
        for (Contribution extractor : extractors) {
            result = extractor.getExtractor().extract(entity);
            if (result != null) {
                break;
            }
        }
        if (result == null) {
            throw new RuntimeException("None of the extractors returned a result.");
        }
        return result;
    }

    /**
     * Replaces the execution context's SecurityContext with the shared anonymous one for the
     * duration of the call and restores the previous one afterwards. If there was none, the slot
     * is left empty. Checked and unchecked exceptions from the callable both come out wrapped in a
     * RuntimeException.
     */
    protected <T> T runAsAnonymous(Callable<T> callable) {
        SecurityContext oldCtx = SecurityUtil.getSecurityContext();

        ExecutionContext ec = ExecutionContext.Current.get();
        ec.removeContext(SecurityContext.class);
        ec.setContext(SecurityContext.class, anonymousContext);

        try {
            return callable.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            ec.removeContext(SecurityContext.class);
            if (oldCtx != null) {
                ec.setContext(SecurityContext.class, oldCtx);
            }
        }
    }

    /**
     * Copies the data model's entity models and sorts them by index priority, highest first. For
     * example, priorities 1, 10 and -1 come out as 10, 1, -1, so non-indexed models sort last.
     */
    private ArrayList<EntityModel> getSortedEntityModels() {
        ArrayList<EntityModel> list = Lists.newArrayList(dataModel.getEntityModels());
        Collections.sort(list, new Comparator<EntityModel>() {
            @Override
            public int compare(EntityModel e1, EntityModel e2) {
                NiceEntityModel niceEntityModel1 = (NiceEntityModel) e1;
                NiceEntityModel niceEntityModel2 = (NiceEntityModel) e2;
                return niceEntityModel2.getIndexPriority().compareTo(niceEntityModel1.getIndexPriority());
            }
        });
        return list;
    }

    /**
     * Pairs one IndexExtractor with the ordering data inherited from OrderableContribution, which
     * setExtractors uses to sort contributions.
     */
    public static class Contribution extends OrderableContribution {
        @Nonnull
        private IndexExtractor extractor;

        @Nonnull
        public IndexExtractor getExtractor() {
            return extractor;
        }

        public void setExtractor(@Nonnull IndexExtractor extractor) {
            this.extractor = extractor;
        }
    }
}
