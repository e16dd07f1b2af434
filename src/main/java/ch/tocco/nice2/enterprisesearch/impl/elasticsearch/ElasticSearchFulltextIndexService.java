/*
 * Elasticsearch variant of the fulltext index service that plugs into the shared base class, which
 * receives all collaborators through the constructor. Its own overrides keep no state: the
 * entity-list indexing hook, truncation and the add, update and delete callbacks return without
 * effect, the single-record hook throws, queries answer with a fresh response object, and
 * suggestion requests get an empty list.
 */
package ch.tocco.nice2.enterprisesearch.impl.elasticsearch;

import ch.tocco.nice2.businessunit.BusinessUnitManager;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.impl.AbstractFulltextIndexService;
import ch.tocco.nice2.enterprisesearch.impl.FulltextSearchResponseImpl;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.QueryProcessorService;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.entity.CacheControl;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;
import ch.tocco.nice2.tasks.TaskQueue;
import ch.tocco.nice2.textresources.TextResources;
import ch.tocco.nice2.textresources.locale.LocaleResolverService;
import ch.tocco.nice2.types.TypeManager;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.sql.DataSource;

import org.slf4j.Logger;

public class ElasticSearchFulltextIndexService extends AbstractFulltextIndexService {


    /**
     * Takes every collaborator the base class needs and keeps none itself; all of them are handed
     * to the base constructor in its parameter order.
     */
    public ElasticSearchFulltextIndexService(
            @Nonnull DataModel dataModel,
            @Nonnull Context context,
            @Nonnull QueryProcessorService queryProcessorService,
            @Nonnull DefaultDisplayService defaultDisplayService,
            @Nonnull BusinessUnitManager businessUnitManager,
            @Nonnull QueryBuilderFactory queryBuilderFactory,
            @Nonnull ch.tocco.nice2.security.SecurityManager securityManager,
            @Nonnull LocaleResolverService localeResolverService,
            @Nonnull TaskQueue taskQueue,
            @Nonnull DataSource dataSource,
            @Nonnull TextResources textResources,
            @Nonnull TypeManager typeManager,
            @Nonnull CacheControl cacheControl,
			@Nonnull Logger logger) {
        super(
                dataModel,
                context,
                queryProcessorService,
                defaultDisplayService,
                businessUnitManager,
                queryBuilderFactory,
                securityManager,
                localeResolverService,
                taskQueue,
                dataSource,
                textResources,
                typeManager,
                cacheControl,
				logger
        );
    }

    /**
     * Receives an entity list from the base class; the list is left unread, so no document is
     * written.
     */
    @Override
    protected void handleIndexingForEntity(@Nonnull EntityList entityList) {

    }

    /**
     * Every call throws an unchecked RuntimeException, so a caller reaching it aborts unless it
     * catches that exception.
     */
    @Override
    protected void handleIndexingForRecordImpl(Entity entity) {
        throw new RuntimeException("Not implemented; unused atm.");
    }

    @Override
    public void truncateIndex() {

    }

    @Override
    public void addEntity(@Nonnull Entity entity) {
    }

    @Override
    public void updateEntity(@Nonnull Entity entity) {
    }

    @Override
    public void deleteEntity(@Nonnull EntityId entityId) {
    }

    /**
     * The response is created with its results left unset and numFound at the long default of 0;
     * the query object is not read.
     */
    @Nonnull
    @Override
    protected FulltextSearchResponseImpl handleQuery(@Nonnull FulltextSearchQuery fulltextSearchQuery) {
        return new FulltextSearchResponseImpl();
    }

    /**
     * Returns the shared immutable empty list from Collections, so callers must not add to it; the
     * query string is not read.
     */
    @Nonnull
    @Override
    public List<String> fetchSuggestions(@Nonnull String queryString) {
        return Collections.emptyList();
    }

}
