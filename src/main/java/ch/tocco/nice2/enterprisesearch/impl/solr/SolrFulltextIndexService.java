/*
 * Keeps a Solr index of entities in step with the data and answers fulltext and suggestion queries
 * against it. The setters run first; initializeService then builds the one client every later call
 * uses, either an HTTP client when a URL was set or an embedded server over the core container
 * from the initializer. registryDidShutdown closes that client. Entities become documents from the
 * base class's extractor result. Search hits become response documents, optionally with
 * highlighting whose field names lose known type suffixes and are filtered by system fields,
 * default-display fields and per-field read permission.
 */
package ch.tocco.nice2.enterprisesearch.impl.solr;

import ch.raffael.hiveapp.vfs.Resource;
import ch.tocco.nice2.businessunit.BusinessUnitManager;
import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.enterprisesearch.impl.AbstractFulltextIndexService;
import ch.tocco.nice2.enterprisesearch.impl.FulltextSearchResponseImpl;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.QueryProcessorService;
import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.model.EntityModelUtils;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.CacheControl;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityId;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.entity.NoEntityToLoadException;
import ch.tocco.nice2.persist.entity.Path;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;
import ch.tocco.nice2.persist.security.AccessPermission;
import ch.tocco.nice2.security.SecurityContext;
import ch.tocco.nice2.security.SecurityUtil;
import ch.tocco.nice2.security.UnauthorizedException;
import ch.tocco.nice2.tasks.TaskQueue;
import ch.tocco.nice2.textresources.TextResources;
import ch.tocco.nice2.textresources.locale.LocaleResolverService;
import ch.tocco.nice2.types.Type;
import ch.tocco.nice2.types.TypeManager;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.embedded.EmbeddedSolrServer;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.SpellCheckResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.core.CoreContainer;
import org.slf4j.Logger;

public class SolrFulltextIndexService extends AbstractFulltextIndexService
{
	/**
	 * Row count sent to Solr when the query's limit is zero or negative.
	 */
	public static final int ROW_LIMIT = 2000000;

	/**
	 * Highlighting keys hidden from callers; they are compared after type suffixes have been
	 * stripped.
	 */
	private static final Set<String> SYSTEM_DOCUMENT_FIELDS = ImmutableSet.of(
			"business_unit",
			"entity_type",
			"id",
			"pk",
			"entity_version",
			"index_priority"
	);

	/**
	 * Assigned only by initializeService, so that must run before any index, query or shutdown
	 * call.
	 */
	@Nonnull
	private SolrClient solrServer;

	/**
	 * Used only in embedded mode; set by setSolrConfigPath.
	 */
	@Nullable
	private File solrConfigDirectory;
	/**
	 * Stays null unless setSolrUrl got a non-empty value, and a non-null value selects remote
	 * mode.
	 */
	@Nullable
	private String solrUrl;
	/**
	 * Needed only in embedded mode, where initializeService calls init and getCores on it.
	 */
	private SolrCoreInitializer solrCoreInitializer;

	/**
	 * Field-name suffixes of all types with a fulltext extractor adapter, stripped from
	 * highlighting keys in handleHighlighting.
	 */
	private Set<String> fieldSuffixes;

	public SolrFulltextIndexService(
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
			@Nonnull Logger logger
			)
	{
		super(dataModel, context, queryProcessorService, defaultDisplayService, businessUnitManager, queryBuilderFactory, securityManager, localeResolverService, taskQueue, dataSource, textResources, typeManager, cacheControl, logger);
		// Suffixes are gathered once here, from the types the manager holds at construction.
		collectFieldSuffixes(typeManager);
	}

	private void collectFieldSuffixes(TypeManager typeManager) {
		this.fieldSuffixes = Sets.newHashSet();

		Collection<Type<?>> types = typeManager.getTypes();
		for (Type<?> type : types) {
			FulltextExtractorTypeAdapter adapter = type.findAdapter(FulltextExtractorTypeAdapter.class);
			if (adapter != null) {

				// Null or empty suffixes are skipped: an empty one would match every key in
				// handleHighlighting and end the search before a real suffix is tried.
				String suffix = adapter.getSuffix(null);
				if (!Strings.isNullOrEmpty(suffix)) {
					// A set, so a suffix shared by several types is kept once.
					fieldSuffixes.add(suffix);
				}
			}
		}
	}

	public void setSolrCoreInitializer(SolrCoreInitializer solrCoreInitializer)
	{
		this.solrCoreInitializer = solrCoreInitializer;
	}

	/**
	 * Chooses remote or embedded mode from the state the setters left.
	 */
	public void initializeService() {
		if (solrUrl != null) {
			solrServer = new HttpSolrClient.Builder(solrUrl).build();
		} else {
			final String indexName = "nice2_index"; // must match the name in the solr folder

			// These system properties must be set before the initializer loads the cores; the data
			// directory is resolved against the current working directory.
			System.setProperty("solr.data.dir", new File("var/index/" + indexName).getAbsolutePath());

			// Embedded mode needs setSolrConfigPath to have been called.
			assert solrConfigDirectory != null;
			System.setProperty("solr.solr.home", solrConfigDirectory.getAbsolutePath());

			solrCoreInitializer.init();
			CoreContainer container = solrCoreInitializer.getCores();
			// Waits at most 10000 ms for core loading before the embedded client is bound to the
			// core named indexName.
			container.waitForLoadingCoresToFinish(10000);
			solrServer = new EmbeddedSolrServer(container, indexName);
		}
	}

	public void registryDidShutdown() {
		try {
			// Closes whichever client initializeService created; an IOException is rethrown
			// unchecked.
			solrServer.close();
		} catch (IOException e) {
			throw Throwables.propagate(e);
		}
	}

	public void setSolrConfigPath(@Nonnull Resource solrConfigResource) {
		// Only an existing folder is accepted; anything else fails at once instead of at startup.
		if (!solrConfigResource.exists() || !solrConfigResource.isContainer())
			throw new RuntimeException("Failed to load solr config folder: " + solrConfigResource);
		try
		{
			// File(URI) needs a file: URI, so the resource must lie on the local file system.
			solrConfigDirectory = new File(solrConfigResource.toURI());
		}
		catch (URISyntaxException e)
		{
			throw new RuntimeException(e);
		}
	}

	public void setSolrUrl(@Nullable final String solrUrl) {
		// when solrUrl is defined, a remote solr index will be used
		if (!Strings.isNullOrEmpty(solrUrl)) {
			this.solrUrl = solrUrl;
		}
	}

	@Override
	protected void handleIndexingForEntity(@Nonnull EntityList entityList) {
		final String entityModelName = entityList.getModel().getName();

		try {
			// For a model named User this sends entity_type:User.
			solrServer.deleteByQuery("entity_type:" + entityModelName);

			for(EntityList.EntityHolder entityHolder : entityList) {
				handleIndexingForRecord(entityModelName, entityHolder);
			}
		} catch (IOException |SolrServerException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void handleIndexingForRecordImpl(Entity entity) {
		try {
			// Adds one document without a commit.
			solrServer.add(createSolrInputDocument(entity));
		} catch (SolrServerException|PersistException|IOException  e) {
			throw Throwables.propagate(e);
		}
	}

	@Override
	public void truncateIndex() {
		logger.info("Truncating index.");
		try {
			// Removes every document and commits; this is the only commit the class issues itself.
			solrServer.deleteByQuery("*:*");
			solrServer.commit();
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	@Nonnull
	protected FulltextSearchResponseImpl handleQuery(@Nonnull final FulltextSearchQuery fulltextSearchQuery) {
		final FulltextSearchResponseImpl fulltextSearchResponse = new FulltextSearchResponseImpl();
		final SolrQuery query = new SolrQuery(fulltextSearchQuery.getQueryString());
		// Returned fields include the default display in the GUI language, e.g. default_display_de
		// for German.
		query.setParam("fl", "id,pk,entity_type,entity_version,default_display_" + localeResolverService.getLocaleForGui().getLanguage());
		query.setParam("q.op", "AND");
		// A limit of 20 sends rows=20; a limit of 0 sends ROW_LIMIT.
		query.setParam("rows", (fulltextSearchQuery.getLimit() > 0 ? fulltextSearchQuery.getLimit() + "" : ROW_LIMIT + ""));
		query.setParam("defType", "tedismax");
		// Terms without a field search catchall_text_ in the GUI language, e.g. catchall_text_en.
		query.setParam("df", "catchall_text_" + localeResolverService.getLocaleForGui().getLanguage());

		if (fulltextSearchQuery.getIncludeHighlighting()) {
			addHighlightingParams(query);
		}

		for (FulltextSearchQuery.Sort sort : fulltextSearchQuery.getSorting()) {
			// Sorts are added in the order the query lists them.
			query.addSort(sort.getItem(), sort.getOrder() == FulltextSearchQuery.Sort.ORDER.ASC ? SolrQuery.ORDER.asc : SolrQuery.ORDER.desc);
		}

		for (Map.Entry<String, String> entry : fulltextSearchQuery.getAdditionalParams().entrySet()) {
			// Applied last, so an additional parameter replaces any parameter set above under the
			// same name.
			query.setParam(entry.getKey(), entry.getValue());
		}

		try {
			// execute the query
			final QueryResponse rsp = solrServer.query(query);

			// calculate the response
			final SolrDocumentList results = rsp.getResults();
			// numFound is the total match count and can exceed the number of rows returned.
			fulltextSearchResponse.setNumFound(results.getNumFound());

			// transform solr documents to api documents
			final Iterable<FulltextSearchResponse.Document> docs = Iterables.transform(results, new Function<SolrDocument, FulltextSearchResponse.Document>() {
				@Override
				@Nullable
				public FulltextSearchResponse.Document apply(final SolrDocument solrDocument) {
					// The casts expect string ids and a Long entity_version; other stored types
					// throw ClassCastException during iteration.
					final FulltextSearchResponse.Document document =
							new FulltextSearchResponse.Document((String) solrDocument.getFieldValue("id"),
									(String) solrDocument.getFieldValue("pk"),
									(String) solrDocument.getFieldValue("entity_type"),
									(String) solrDocument.getFieldValue("default_display_" + localeResolverService.getLocaleForGui().getLanguage()),
									(Long) solrDocument.getFieldValue("entity_version")
							);

					if (fulltextSearchQuery.getIncludeHighlighting()) {
						document.setHighlighting(handleHighlighting(solrDocument, rsp));
					}

					return document;
				}
			});

			fulltextSearchResponse.setResults(docs);
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException(e);
		}

		return fulltextSearchResponse;
	}
	
	private void addHighlightingParams(SolrQuery query) {
		query.setParam("hl", "true");
		// Highlighting is asked for every field, with matches wrapped in a strong element carrying
		// a CSS class.
		query.setParam("hl.fl", "*");
		query.setParam("hl.simple.pre", "<strong class=\"search-term-match\">");
		query.setParam("hl.simple.post", "</strong>");
	}

	/**
	 * Returns null when the response holds no highlighting for this document's id.
	 */
	private Map<String, List<String>> handleHighlighting(SolrDocument solrDocument, QueryResponse rsp) {
		Map<String, List<String>> highlighting = rsp.getHighlighting().get(solrDocument.getFieldValue("id"));
		if (highlighting == null) {
			return null;
		}

		Map<String, List<String>> highlightingWithNiceFieldNames = Maps.newHashMap();
		for (Map.Entry<String, List<String>> entry : highlighting.entrySet()) {
			String key = entry.getKey();
			// At most one suffix is removed per key, the first match in set order, so a key equal
			// to field name plus suffix becomes the bare field name.
			for (String fieldSuffix: fieldSuffixes) {
				if (key.endsWith(fieldSuffix)) {
					key = key.replaceAll(fieldSuffix+"$", "");
					break;
				}
			}

			// Two keys that strip to the same name keep only the later value.
			highlightingWithNiceFieldNames.put(key, entry.getValue());
		}

		// Maps.filterEntries gives a live view, so the predicates run whenever the map is read,
		// not here.
		return Maps.filterEntries( highlightingWithNiceFieldNames, Predicates.and(
				Predicates.not(isSystemField),
				Predicates.not(isDefaultDisplayField),
				hasFieldReadPermission(solrDocument))
		);
	}

	/**
	 * Hides the entry whose stripped key is one of SYSTEM_DOCUMENT_FIELDS.
	 */
	private Predicate<Map.Entry<String, List<String>>> isSystemField = new Predicate<Map.Entry<String, List<String>>>() {
		@Override
		public boolean apply(Map.Entry<String, List<String>> input) {
			return SYSTEM_DOCUMENT_FIELDS.contains(input.getKey());
		}
	};

	/**
	 * Hides every default display variant, e.g. default_display_de.
	 */
	private Predicate<Map.Entry<String, List<String>>> isDefaultDisplayField = new Predicate<Map.Entry<String, List<String>>>() {
		@Override
		public boolean apply(Map.Entry<String, List<String>> input) {
			return input.getKey().startsWith("default_display");
		}
	};

	/**
	 * Decides per highlighted key whether the current user may read that field of the document's
	 * entity.
	 */
	private Predicate<Map.Entry<String, List<String>>> hasFieldReadPermission(final SolrDocument solrDocument) {
		return new Predicate<Map.Entry<String, List<String>>>() {
			@Override
			public boolean apply(Map.Entry<String, List<String>> input) {
				try {
					// retrieve the entity
					EntityManager entityManager = context.getEntityManager((String) solrDocument.getFieldValue("entity_type"));
					EntityModel model = entityManager.getModel();

					final String key = input.getKey();
					// The key is checked against the model first, without loading any data.
					final EntityModelUtils.DryResolveResult dryResolveResult = EntityModelUtils.dryResolveRelationOrFieldPath(entityManager.getModel(), key);
					// field does not exist in this environment
					if(dryResolveResult.getFieldModel() == null) {
						return true;
					}

					// The entity is loaded by the document's pk on each call, so each kept entry
					// costs a retrieve.
					final Entity entity = entityManager.retrieve(PrimaryKey.createPrimary(model, solrDocument.getFieldValue("pk")));
					//object does not exists in this environment ?!
					if (entity == null) {
						return true;
					}

					Entity targetEntity = entity;
					Path path = Path.parse(key);
					// For a path of more than one step, the path after stepUp is resolved from the
					// entity and the first entity found is the one whose guard is asked.
					if (path.length() > 1) {
						path = path.stepUp();
						final EntityList entities = EntityModelUtils.resolvePathToEntityList(entity, path.toString());
						if (entities.isEmpty()) {
							// this may be the case if the path does not exist anymore or if the entity was removed in the meanwhile
							return false;
						} else {
							targetEntity = entities.get(0);
						}
					}

					SecurityContext securityContext = SecurityUtil.getSecurityContext();
					// Without a security context the field is hidden.
					if (securityContext == null) {
						return false;
					}

					// Read permission is asked for the identifier of the key's last path element.
					return securityContext.getGuard(targetEntity).askPermission(AccessPermission.read(Path.parse(key).getTail().getIdentifier()));
				} catch(UnauthorizedException e) {
					return false;
				} catch(PersistException e) {
					throw Throwables.propagate(e);
				} catch (NoEntityToLoadException e) {
					return false;
				}
			}
		};
	}

	@Nonnull
	@Override
	public List<String> fetchSuggestions(@Nonnull String queryString) {
		try {
			List<String> outputResult = Lists.newArrayList();
			
			SolrQuery query = new SolrQuery();
			query.setRequestHandler("/suggest");
			query.setQuery(queryString);
			QueryResponse qr = solrServer.query(query);

			SpellCheckResponse resp = qr.getSpellCheckResponse();
			if (resp == null) {
				return outputResult;
			}
			
			List<SpellCheckResponse.Collation> results = resp.getCollatedResults();
			if (results == null) {
				return outputResult;
			}
			
			for (SpellCheckResponse.Collation result : results) {
				outputResult.add(result.getCollationQueryString());
			}
			return outputResult;			
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException(e);
		}	
	}

	@Override
	public void addEntity(@Nonnull Entity entity) {
		// Models that aren't indexed are ignored.
		if (!isIndexed(entity.getModel())) {
			return;
		}
		// The document is built inside runAsAnonymous, so field extraction happens within that
		// call; the add is not committed.
		runAsAnonymous(new Callable<Void>() {

			@Override
			public Void call() throws Exception {
				try {
					Collection<SolrInputDocument> docs = new ArrayList<>(); 
					SolrInputDocument document = createSolrInputDocument(entity);
					docs.add(document);
					solrServer.add(docs);
				} catch (IOException | PersistException | SolrServerException e) {
					throw new RuntimeException(e);
				}
				
				return null;
			}
		  });
	}

	@Override
	public void updateEntity(@Nonnull Entity entity) {
		// An update re-adds the document built from the entity's current state.
		addEntity(entity);
	}

	@Override
	public void deleteEntity(@Nonnull EntityId entityId) {
		if (!isIndexed(entityId.getModel())) {
			return;
		}
		
		try {
			// Ids have the form Model:key; with model User and a key stringified to 5 this sends
			// id:"User:5", quoted so the inner colon isn't read as a field separator.
			solrServer.deleteByQuery("id:\"" + entityId.getModel().getName() + ":" +entityId.getKey().stringify() + "\"");
		} catch (SolrServerException | IOException e) {
			throw new RuntimeException(e);
		}		
	}

	@Nonnull
	private SolrInputDocument createSolrInputDocument(@Nonnull Entity entity) throws PersistException {
		Map<String, Object> result = getExtractorResult(entity);
		
		final SolrInputDocument document = new SolrInputDocument();
		
		for(Map.Entry<String, Object> entry : result.entrySet()) {
			document.addField(entry.getKey(), entry.getValue());
		}
		
		return document;
	}
}
