/*
 * Runs a console program over a fulltext index module, backed by an H2 file database and a Solr
 * index. defineModel registers the value types and their fulltext extractor adapters, then builds
 * six entity types into dataModel. The constructor then creates a table for each type and wires
 * the index service, its extractors, query processors and search modifiers. main calls
 * startup.init and passes each line from standard input to execute. execute dispatches on the
 * first word: entity changes, backend, public and query-builder searches, or index actions, most
 * of which go through the shared taskQueue. close stops the task queue, the index, the Solr cores
 * and the database, in that order.
 */
package ch.tocco.nice2.example;

import ch.raffael.hiveapp.vfs.Resource;
import ch.tocco.nice2.boot.executioncontext.ExecutionContext;
import ch.tocco.nice2.businessunit.BusinessUnit;
import ch.tocco.nice2.businessunit.BusinessUnitManager;
import ch.tocco.nice2.dms.tree.ChildOfConditionService;
import ch.tocco.nice2.dms.tree.ContentTreeService;
import ch.tocco.nice2.enterprisesearch.FulltextSearchResponse;
import ch.tocco.nice2.enterprisesearch.impl.AbstractFulltextIndexService;
import ch.tocco.nice2.enterprisesearch.impl.action.FulltextIndexActionServiceImpl;
import ch.tocco.nice2.enterprisesearch.impl.indexing.extractor.DefaultEntityIndexExtractor;
import ch.tocco.nice2.enterprisesearch.impl.indexing.extractor.SearchConfigEntityIndexExtractor;
import ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter.*;
import ch.tocco.nice2.enterprisesearch.impl.listener.FulltextIndexEntityListener;
import ch.tocco.nice2.enterprisesearch.impl.publicflow.FulltextSearchFlowServiceImpl;
import ch.tocco.nice2.enterprisesearch.impl.queryfunction.FulltextSearchFunction;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.FieldNameQueryProcessor;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.QueryProcessorServiceImpl;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.EnterpriseFulltextSearchBuilderFactory;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.FulltextSearchBuilderModifier;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.LiveSearchModifier;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.PublicSearchModifier;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.QuoteSearchModifier;
import ch.tocco.nice2.enterprisesearch.impl.solr.SolrCoreInitializerImpl;
import ch.tocco.nice2.enterprisesearch.impl.solr.SolrFulltextIndexService;
import ch.tocco.nice2.enterprisesearch.impl.startup.FulltextIndexStartupImpl;
import ch.tocco.nice2.enterprisesearch.impl.ui.BackendFulltextSearchServiceImpl;
import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.i18n.L10N;
import ch.tocco.nice2.model.EntityModelUtils;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.NiceEntityModel.BusinessUnitType;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.model.entity.defaultdisplay.DefaultDisplayService;
import ch.tocco.nice2.model.search.FulltextSearchBuilder;
import ch.tocco.nice2.model.search.SearchFieldsModel;
import ch.tocco.nice2.model.search.SqlFulltextSearchBuilderFactory;
import ch.tocco.nice2.netui.bind.entity.RebindValue;
import ch.tocco.nice2.netui.bind.entity.SearchService;
import ch.tocco.nice2.netui.bind.grid.Cell;
import ch.tocco.nice2.netui.bind.grid.DetailedGridResultData;
import ch.tocco.nice2.netui.bind.grid.Row;
import ch.tocco.nice2.netui.client.ClientType;
import ch.tocco.nice2.netui.dwr.TextresourceInformationException;
import ch.tocco.nice2.netui.spi.bind.SimpleRebindValue;
import ch.tocco.nice2.persist.Context;
import ch.tocco.nice2.persist.PersistException;
import ch.tocco.nice2.persist.entity.CacheControl;
import ch.tocco.nice2.persist.entity.Entity;
import ch.tocco.nice2.persist.entity.EntityList;
import ch.tocco.nice2.persist.entity.EntityManager;
import ch.tocco.nice2.persist.entity.PrimaryKey;
import ch.tocco.nice2.persist.exec.CommandExecutor;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.persist.model.EntityModel;
import ch.tocco.nice2.persist.model.FieldModel;
import ch.tocco.nice2.persist.model.RelationModel;
import ch.tocco.nice2.persist.qb2.Condition;
import ch.tocco.nice2.persist.qb2.QueryBuilder;
import ch.tocco.nice2.persist.qb2.QueryBuilderFactory;
import ch.tocco.nice2.persist.query.QueryCompiler;
import ch.tocco.nice2.security.SecurityContext;
import ch.tocco.nice2.security.SecurityManager;
import ch.tocco.nice2.tasks.TaskQueue;
import ch.tocco.nice2.textresources.TextResources;
import ch.tocco.nice2.textresources.locale.LocaleResolverService;
import ch.tocco.nice2.toolbox.container.OrderableContribution;
import ch.tocco.nice2.types.Type;
import ch.tocco.nice2.types.TypeManager;
import ch.tocco.nice2.types.TypedValue;

import com.google.common.base.Optional;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcDataSource;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The start. It does the host application's part: it defines a small data model, creates the
 * host's stand-ins and the module's classes, joins them as the host's module descriptor would and
 * reads typed commands from standard input, one a line.
 */
public class Start implements AutoCloseable {
    /** How long a change takes to show in the index: the soft auto commit of solrconfig.xml, and a margin. */
    static final long INDEX_VISIBLE_MILLIS = 2000;
    /**
     * Matches name=value pairs. The name is the shortest non-space run before an '=', and the
     * value is either a double-quoted run without inner quotes or a possibly empty non-space run.
     * For example, firstname="Ann Lee" age=30 gives (firstname, "Ann Lee") and (age, 30); values
     * strips the quotes.
     */
    private static final Pattern ARGUMENT = Pattern.compile("(\\S+?)=(\"[^\"]*\"|\\S*)");
    /**
     * One logger category is shared by every module object built here, so all their output lands
     * in one place.
     */
    private static final Logger LOG = LoggerFactory.getLogger("ch.tocco.nice2.enterprisesearch");

    /**
     * Filled by defineModel; the query compiler and the fulltext function resolve types through
     * the same registry.
     */
    public final TypeManager types = new TypeManager();
    /**
     * Its availableLocales("application") supplies the locales of Person's localized label field.
     */
    public final L10N l10n = new L10N(Locale.ENGLISH, Locale.GERMAN);
    public final DataModel dataModel = new DataModel();
    public final JdbcDataSource dataSource = new JdbcDataSource();
    public final Context context;
    public final SecurityManager securityManager = new SecurityManager();
    public final BusinessUnitManager businessUnitManager = new BusinessUnitManager();
    public final TaskQueue taskQueue;
    /**
     * Shared by both extractors, the index service and find, so indexed and printed display texts
     * come from one service.
     */
    private final DefaultDisplayService defaultDisplayService = new DefaultDisplayService(l10n);
    public final QueryCompiler queryCompiler = new QueryCompiler(types);
    public final QueryBuilderFactory queryBuilderFactory = new QueryBuilderFactory(queryCompiler);
    public final SolrCoreInitializerImpl solrCoreInitializer = new SolrCoreInitializerImpl();
    public final SolrFulltextIndexService indexService;
    public final FulltextIndexActionServiceImpl actions;
    public final BackendFulltextSearchServiceImpl backendSearch;
    public final FulltextIndexStartupImpl startup;
    public final FulltextSearchFlowServiceImpl publicSearch;
    /**
     * Set in defineModel and kept because publicSearch wraps its parameters as values of this
     * type.
     */
    private Type<String> string;
    /**
     * Used only by find; its modifiers are set at the end of the constructor.
     */
    public final EnterpriseFulltextSearchBuilderFactory searchBuilderFactory = new EnterpriseFulltextSearchBuilderFactory(LOG, new SqlFulltextSearchBuilderFactory());

    /** The database lies in the folder's var/; the index in var/ of the working folder. */
    public Start(File folder) throws PersistException {
        // Must run first, because the Context and the table loop below read the entity models from
        // dataModel.
        defineModel();
        // The database file is var/db/nice2 under the given folder, resolved to an absolute path.
        dataSource.setURL("jdbc:h2:file:" + new File(folder, "var/db/nice2").getAbsolutePath());
        context = new Context(dataSource, dataModel);
        // Creates a table for every entity model defined above, including the content types and
        // Memo.
        for (EntityModel model : dataModel.getEntityModels()) {
            context.getEntityManager(model.getName()).createTable();
        }
        // Created after the context, which it needs; the index and check commands wait on it with
        // awaitDue.
        taskQueue = new TaskQueue(context);

        QueryProcessorServiceImpl queryProcessorService = new QueryProcessorServiceImpl(LOG);
        QueryProcessorServiceImpl.Contribution processor = new QueryProcessorServiceImpl.Contribution();
        processor.setProcessor(new FieldNameQueryProcessor(dataModel));
        // The only query processor contribution is the field-name processor over the data model.
        queryProcessorService.setProcessors(List.of(processor));

        Map<String, String> texts = new LinkedHashMap<>();
        // Gives each entity type a text under "entities.<name>" equal to its own name, e.g.
        // "entities.Person" maps to "Person".
        dataModel.getEntityModels().forEach(model -> texts.put("entities." + model.getName(), model.getName()));
        indexService = new SolrFulltextIndexService(dataModel, context, queryProcessorService, defaultDisplayService,
                businessUnitManager, queryBuilderFactory, securityManager, new LocaleResolverService(Locale.ENGLISH),
                taskQueue, dataSource, new TextResources(texts), types, new CacheControl(), LOG);
        indexService.setSolrConfigPath(new Resource(new File(resource("/solr"))));
        indexService.setSolrCoreInitializer(solrCoreInitializer);
        // The order values put the search-config extractor (1) before the default extractor (2).
        indexService.setExtractors(List.of(
                extractor(1, new SearchConfigEntityIndexExtractor(defaultDisplayService, queryBuilderFactory, l10n, LOG)),
                extractor(2, new DefaultEntityIndexExtractor(defaultDisplayService, l10n, LOG))));
        indexService.setSolrUrl(System.getProperty("solr.url"));
        // Called only after every setter above, so the service starts with its config path, core
        // initializer, extractors and URL in place.
        indexService.initializeService();

        new FulltextIndexEntityListener(context, new CommandExecutor(context), securityManager, indexService, LOG);
        actions = new FulltextIndexActionServiceImpl(indexService);
        backendSearch = new BackendFulltextSearchServiceImpl(indexService, dataModel);
        // The action, backend search and startup services all wrap the same index service, so they
        // act on one index.
        startup = new FulltextIndexStartupImpl(indexService, taskQueue, LOG);

        // The content tree covers Page and Resource, the types publicSearch queries by default and
        // the ones that carry the path field.
        publicSearch = new FulltextSearchFlowServiceImpl(indexService, context, dataModel,
                new ContentTreeService(context, "Page", "Resource"), LOG, new ChildOfConditionService());
        // The quote modifier is ordered before the public modifier, which gets the client type
        // "frontend".
        publicSearch.setModifiers(List.of(modifier(1, new QuoteSearchModifier()), modifier(2, new PublicSearchModifier(new ClientType("frontend")))));

        FulltextSearchFunction fulltextFunction = new FulltextSearchFunction(types, indexService, context, LOG);
        fulltextFunction.setQueryLimit(1000);
        fulltextFunction.setNodeLimit(1000);
        fulltextFunction.setSecurityCheckThreshold(500);
        // After this registration, queries compiled by queryCompiler, and so built by
        // queryBuilderFactory, can use the fulltext function with the limits set above.
        queryCompiler.registerFunction(fulltextFunction);
        // find's builder runs the quote modifier first, then the live-search modifier.
        searchBuilderFactory.setModifiers(List.of(modifier(1, new QuoteSearchModifier()), modifier(2, new LiveSearchModifier())));

        // The security context of a login as "user" is stored in the current execution context of
        // the constructing thread; main runs every command on that same thread.
        ExecutionContext.Current.get().setContext(SecurityContext.class, securityManager.login(() -> "user"));
    }

    /**
     * Wraps the checked URISyntaxException as an IllegalStateException, so the constructor need
     * not declare it.
     */
    private static java.net.URI resource(String name) {
        try {
            return Start.class.getResource(name).toURI();
        } catch (java.net.URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private void defineModel() {
        string = types.register("string", String.class);
        Type<String> text = types.register("text", String.class);
        Type<String> html = types.register("html", String.class);
        Type<String> phone = types.register("phone", String.class);
        Type<Boolean> bool = types.register("boolean", Boolean.class);
        Type<Integer> integer = types.register("integer", Integer.class);
        Type<Long> longType = types.register("long", Long.class);
        Type<BigDecimal> decimal = types.register("decimal", BigDecimal.class);
        Type<Double> doubleType = types.register("double", Double.class);
        Type<LocalDate> date = types.register("date", LocalDate.class);
        Type<DateTime> datetime = types.register("datetime", DateTime.class);
        // The four string types get a StringFulltextExtractorTypeAdapter or a subclass, chosen by
        // reference: text gets Text, html gets Html, phone gets Phone, and string gets the plain
        // adapter.
        for (Type<String> type : List.of(string, text, html, phone)) {
            StringFulltextExtractorTypeAdapter adapter = type == text ? new TextFulltextExtractorTypeAdapter(LOG)
                    : type == html ? new HtmlFulltextExtractorTypeAdapter(LOG)
                    : type == phone ? new PhoneFulltextExtractorTypeAdapter(LOG) : new StringFulltextExtractorTypeAdapter(LOG);
            // All four string adapters get the same setting.
            adapter.setMaxLengthOfFileComparedToMaxMemory(5);
            type.registerAdapter(FulltextExtractorTypeAdapter.class, adapter);
        }
        // Each of the other seven types gets its own adapter, so every registered type can be
        // extracted for the index.
        bool.registerAdapter(FulltextExtractorTypeAdapter.class, new BooleanFulltextExtractorTypeAdapter());
        integer.registerAdapter(FulltextExtractorTypeAdapter.class, new IntegerFulltextExtractorTypeAdapter());
        longType.registerAdapter(FulltextExtractorTypeAdapter.class, new LongFulltextExtractorTypeAdapter());
        decimal.registerAdapter(FulltextExtractorTypeAdapter.class, new DecimalFulltextExtractorTypeAdapter());
        doubleType.registerAdapter(FulltextExtractorTypeAdapter.class, new DoubleFulltextExtractorTypeAdapter());
        date.registerAdapter(FulltextExtractorTypeAdapter.class, new DateFulltextExtractorTypeAdapter());
        datetime.registerAdapter(FulltextExtractorTypeAdapter.class, new DateTimeFulltextExtractorTypeAdapter());

        // Index priority 1; Person refers to it through relBusiness_unit.
        NiceEntityModel businessUnit = model("Business_unit", 1, BusinessUnitType.NONE, "unique_id")
                .addField(new NiceFieldModel("unique_id", string, "Identifier"));
        // Index priority 10 and an optional business unit. Person holds one field of each
        // registered type, so every adapter is exercised. Its search fields model names remark and
        // the path relAddress.city.
        NiceEntityModel person = model("Person", 10, BusinessUnitType.OPTIONAL, "firstname", "lastname")
                .addField(new NiceFieldModel("firstname", string, "First name"))
                .addField(new NiceFieldModel("lastname", string, "Last name"))
                .addField(new NiceFieldModel("remark", string, "Remark"))
                .addField(new NiceFieldModel("notes", text, "Notes"))
                .addField(new NiceFieldModel("cv", html, "CV"))
                .addField(new NiceFieldModel("phone", phone, "Phone"))
                .addField(new NiceFieldModel("active", bool, "Active"))
                .addField(new NiceFieldModel("age", integer, "Age"))
                .addField(new NiceFieldModel("visits", longType, "Visits"))
                .addField(new NiceFieldModel("salary", decimal, "Salary"))
                .addField(new NiceFieldModel("score", doubleType, "Score"))
                .addField(new NiceFieldModel("birthdate", date, "Birth date"))
                .addField(new NiceFieldModel("last_login", datetime, "Last login"))
                .addLocalizedField("label", string, "Label", l10n.availableLocales("application"))
                .addRelation(new RelationModel("relBusiness_unit", businessUnit, "business_unit_id", false))
                .setSearchFieldsModel(new SearchFieldsModel(Set.of("remark"), "relAddress.city"));
        // Priority 0 is below the default minimal priority 1 of FulltextSearchQuery, so a query
        // built with defaults leaves Address out.
        NiceEntityModel address = model("Address", 0, BusinessUnitType.NONE, "street", "city")
                .addField(new NiceFieldModel("street", string, "Street"))
                .addField(new NiceFieldModel("city", string, "City"))
                .addRelation(new RelationModel("relPerson", person, "person_id", false));
        // Added only now because Address must exist first and itself needs Person; both relations
        // use the column person_id.
        person.addRelation(new RelationModel("relAddress", address, "person_id", true));
        // Page and Resource get priority 5 and the path field that ContentTreeService reads; Page
        // content is html and Resource content is text.
        for (String name : List.of("Page", "Resource")) {
            model(name, 5, BusinessUnitType.NONE, "title")
                    .addField(new NiceFieldModel("title", string, "Title"))
                    .addField(new NiceFieldModel("content", name.equals("Page") ? html : text, "Content"))
                    .addField(new NiceFieldModel(ContentTreeService.PATH_FIELD, string, "Path"));
        }
        // Priority -1, the lowest of all types here.
        model("Memo", -1, BusinessUnitType.NONE, "title")
                .addField(new NiceFieldModel("title", string, "Title"))
                .addField(new NiceFieldModel("content", text, "Content"));
    }

    /**
     * Every entity type gets a long key "pk" and a long "version" field stored in the column
     * "_nice_version". The model is added to dataModel and returned so callers can chain fields
     * onto it.
     */
    private NiceEntityModel model(String name, int indexPriority, BusinessUnitType businessUnitType, String... displayFields) {
        return dataModel.add(new NiceEntityModel(name, indexPriority, businessUnitType)
                .addKey(new NiceFieldModel("pk", types.getType("long"), "Key"))
                .addField(new NiceFieldModel("version", "_nice_version", types.getType("long"), "Version", false))
                .setDisplayFields(displayFields));
    }

    /**
     * Wraps an extractor with its order, the form setExtractors takes.
     */
    private static AbstractFulltextIndexService.Contribution extractor(int order, ch.tocco.nice2.enterprisesearch.indexing.IndexExtractor extractor) {
        AbstractFulltextIndexService.Contribution contribution = new AbstractFulltextIndexService.Contribution();
        contribution.setOrder(order);
        contribution.setExtractor(extractor);
        return contribution;
    }

    /**
     * Serves both publicSearch and searchBuilderFactory, whose setModifiers both take this
     * contribution type.
     */
    private static EnterpriseFulltextSearchBuilderFactory.Contribution modifier(int order, FulltextSearchBuilderModifier modifier) {
        EnterpriseFulltextSearchBuilderFactory.Contribution contribution = new EnterpriseFulltextSearchBuilderFactory.Contribution();
        contribution.setOrder(order);
        contribution.setModifier(modifier);
        return contribution;
    }

    /**
     * The working folder is the base, so the database lies in ./var/db. The index starts before
     * the first command is read. The loop ends at end of input or on a line that trims to "quit",
     * and try-with-resources calls close even when a command throws.
     */
    public static void main(String[] args) throws Exception {
        try (Start start = new Start(new File("."))) {
            start.startup.init();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.println("ready; type a command, 'quit' to end");
            for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
                start.execute(line, System.out);
            }
        }
    }

    /** Runs one command line and prints its result; a bad line prints a short message. */
    public void execute(String line, PrintStream out) {
        // Splits off the command at the first whitespace run. A blank line trims to "", giving
        // words[0] = "" and rest = "", which the first case ignores.
        String[] words = line.trim().split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            switch (words[0]) {
                case "" -> { }
                case "create", "update", "delete" -> change(words[0], rest, out);
                case "index" -> {
                    if (rest.isEmpty()) {
                        // Only the complete run is followed by awaitDue; both paths then sleep
                        // INDEX_VISIBLE_MILLIS so that a following search sees the result.
                        actions.runCompleteIndexing();
                        taskQueue.awaitDue();
                    } else {
                        actions.runIndexingForEntity(model(rest).getName());
                    }
                    Thread.sleep(INDEX_VISIBLE_MILLIS);
                    out.println("indexed " + (rest.isEmpty() ? "all" : rest));
                }
                case "truncate" -> {
                    actions.truncateIndex();
                    out.println("truncated");
                }
                case "search" -> search(rest, out);
                case "suggest" -> out.println("suggestion: " + backendSearch.fetchBestSuggestion(rest));
                case "bu" -> {
                    // "none" selects NULL_BUSINESS_UNIT; otherwise the text is the unique_id, and
                    // a blank one fails with "missing unique_id".
                    businessUnitManager.setBusinessUnit(rest.equals("none") ? BusinessUnit.NULL_BUSINESS_UNIT : new BusinessUnit(required(rest, "unique_id")));
                    out.println("business unit " + businessUnitManager.getCurrentBusinessUnit().getId());
                }
                case "deny" -> {
                    // Splits at the first dot: "Person.salary" gives ["Person", "salary"]. The
                    // type must exist and have that field, and then the whole text is passed to
                    // denyRead.
                    String[] field = required(rest, "<Type>.<field>").split("\\.", 2);
                    if (field.length < 2 || !model(field[0]).hasField(field[1])) {
                        throw new IllegalArgumentException("no field " + rest);
                    }
                    securityManager.denyRead(rest);
                    out.println("denied read of " + rest);
                }
                case "check" -> {
                    if (rest.isEmpty()) {
                        // The complete check runs through the task queue and reports only to the
                        // log.
                        actions.runCompleteIndexCheck();
                        taskQueue.awaitDue();
                        out.println("checked all (see the log)");
                    } else {
                        actions.checkIndexForEntity(model(rest).getName());
                        out.println(rest + " is consistent");
                    }
                }
                case "fix" -> {
                    // Waits for the queue and then the index delay, as index does, before
                    // reporting.
                    actions.fixIndex();
                    taskQueue.awaitDue();
                    Thread.sleep(INDEX_VISIBLE_MILLIS);
                    out.println("fixed");
                }
                case "public" -> publicSearch(rest, out);
                case "find" -> find(rest, out);
                default -> out.println("unknown command: " + words[0]);
            }
        } catch (TextresourceInformationException e) {
            out.println(e.getKey());
        } catch (Exception e) {
            out.println("error: " + e.getMessage());
        }
    }

    /**
     * Expects "<Type> [pk] [name=value ...]". The finally block's rollback undoes the transaction
     * when any step throws, and it also runs after a successful commit.
     */
    private void change(String command, String rest, PrintStream out) throws Exception {
        String[] words = rest.split("\\s+", 3);
        EntityManager manager = context.getEntityManager(model(words[0]).getName());
        context.beginTransaction();
        try {
            // create starts from no entity; update and delete need the second word as key. For
            // example, "update Person 3 age=31" splits into ["Person", "3", "age=31"].
            Entity entity = command.equals("create") ? null : manager.get(PrimaryKey.createPrimary(manager.getModel(), required(words.length > 1 ? words[1] : "", "pk")));
            if (command.equals("delete")) {
                manager.delete(entity);
            } else {
                // For create, the arguments are everything after the type name: "Person
                // firstname=Ann age=30" gives " firstname=Ann age=30". For update, they are the
                // third part, or "" when it is missing, which yields an empty map.
                Map<String, Object> values = values(manager.getModel(), command.equals("create") ? rest.substring(words[0].length()) : words.length > 2 ? words[2] : "");
                entity = command.equals("create") ? manager.create(values) : manager.update(entity, values);
            }
            context.commit();
            // Waits until the listener's index change can be visible before reporting.
            Thread.sleep(INDEX_VISIBLE_MILLIS);
            // Appending "d" to the command gives "created", "updated" or "deleted", followed by
            // the type and the key.
            out.println(command + "d " + words[0] + " " + entity.requireKey());
        } finally {
            context.rollback();
        }
    }

    /**
     * Keeps argument order, and a repeated name keeps its last value. A relation name is parsed
     * with the type of its target's first key, so relBusiness_unit=2 becomes a long. An empty
     * value, as in remark= or remark="", becomes null.
     */
    private Map<String, Object> values(EntityModel model, String arguments) {
        Map<String, Object> values = new LinkedHashMap<>();
        Matcher matcher = ARGUMENT.matcher(arguments);
        while (matcher.find()) {
            String name = matcher.group(1);
            // Strips one quote at each end; unquoted values pass unchanged.
            String value = matcher.group(2).replaceAll("^\"|\"$", "");
            FieldModel field = model.hasField(name) ? model.getFieldByName(name)
                    : model.hasRelation(name) ? model.getRelation(name).getTargetEntity().getKeys().get(0) : null;
            if (field == null) {
                throw new IllegalArgumentException("no field " + model.getName() + "." + name);
            }
            values.put(name, value.isEmpty() ? null : field.getType().fromString(value));
        }
        return values;
    }

    private void search(String term, PrintStream out) throws PersistException {
        // A blank term fails with "missing term"; each hit prints its type, key, default display
        // and highlighting map.
        List<FulltextSearchResponse.Document> hits = backendSearch.getGridData(required(term, "term")).getRecords();
        for (FulltextSearchResponse.Document hit : hits) {
            out.println(hit.getEntityType() + " " + hit.getPk() + " " + hit.getDefaultDisplay() + " " + hit.getHighlighting());
        }
        out.println(hits.size() + " hits");
    }

    /**
     * The options default to types Page,Resource, offset 0 and limit 10. A word key=value with key
     * root, types, offset or limit sets an option; every other word is search text. For example,
     * "hello types=Page limit=5" searches "hello" in "entity_type:Page" with limit 5.
     */
    private void publicSearch(String rest, PrintStream out) throws Exception {
        Map<String, String> options = new LinkedHashMap<>(Map.of("types", "Page,Resource", "offset", "0", "limit", "10"));
        List<String> terms = new ArrayList<>();
        for (String word : rest.split("\\s+")) {
            String[] option = word.split("=", 2);
            if (option.length == 2 && Set.of("root", "types", "offset", "limit").contains(option[0])) {
                options.put(option[0], option[1]);
            } else {
                terms.add(word);
            }
        }
        List<RebindValue> parameters = new ArrayList<>();
        parameters.add(new SimpleRebindValue("txtFulltext", new TypedValue<>(string, String.join(" ", terms).trim())));
        // Joins the types into one clause, e.g. Page,Resource gives "entity_type:Page OR
        // entity_type:Resource".
        parameters.add(new SimpleRebindValue("search_in_type", new TypedValue<>(string, "entity_type:" + String.join(" OR entity_type:", options.get("types").split(",")))));
        if (options.containsKey("root")) {
            parameters.add(new SimpleRebindValue("root_node", new TypedValue<>(string, options.get("root"))));
        }
        // A non-numeric offset or limit throws NumberFormatException here, which execute prints as
        // an error.
        DetailedGridResultData grid = publicSearch.search(new SearchService.SearchParameters(parameters,
                new SearchService.Paging(Integer.parseInt(options.get("offset")), Integer.parseInt(options.get("limit")))));
        out.println("total " + grid.getTotalRows());
        for (Row row : grid.getRows()) {
            StringBuilder cells = new StringBuilder();
            for (Map.Entry<String, Cell> cell : row.getCells().entrySet()) {
                // Prints each cell as key=first value, joined by " | ".
                cells.append(cell.getKey()).append('=').append(cell.getValue().getValues().get(0).getValue()).append(" | ");
            }
            out.println(cells);
        }
    }

    /**
     * Expects "<Type> [field=<path> ]<term>". With field=, the path may cross relations, e.g.
     * field=relAddress.city Bern, and the condition covers only that field. Otherwise the default
     * scope of the type is used. With no condition, every entity of the type is listed.
     */
    private void find(String rest, PrintStream out) throws PersistException {
        String[] words = rest.split("\\s+", 2);
        EntityModel model = model(words[0]);
        String input = words.length > 1 ? words[1] : "";
        FulltextSearchBuilder builder = searchBuilderFactory.fulltext();
        Optional<Condition> condition;
        if (input.startsWith("field=")) {
            String[] fieldAndTerm = input.substring("field=".length()).split("\\s+", 2);
            FieldModel field = EntityModelUtils.dryResolveRelationOrFieldPath(model, fieldAndTerm[0]).getFieldModel();
            if (field == null) {
                throw new IllegalArgumentException("no field " + model.getName() + "." + fieldAndTerm[0]);
            }
            condition = builder.build(model, fieldAndTerm.length > 1 ? fieldAndTerm[1] : "", fieldAndTerm[0], field);
        } else {
            condition = builder.build(model, input, model, FulltextSearchBuilder.SearchScope.DEFAULT);
        }
        QueryBuilder query = queryBuilderFactory.find(model.getName());
        if (condition.isPresent()) {
            query.where(condition.get());
        }
        EntityList found = query.build(context).execute();
        for (EntityList.EntityHolder holder : found) {
            // Uses the "search" display for each found entity.
            out.println(model.getName() + " " + holder.get().requireKey() + " " + defaultDisplayService.evaluateDefaultDisplay(holder.get(), new String[]{"search"}));
        }
        out.println(found.size() + " found");
    }

    private EntityModel model(String name) {
        // A blank name fails with "missing type", and an unknown one with "unknown type".
        EntityModel model = dataModel.getEntityModel(required(name, "type"));
        if (model == null) {
            throw new IllegalArgumentException("unknown type: " + name);
        }
        return model;
    }

    /**
     * Returns the value trimmed; a blank value throws with the given description.
     */
    private static String required(String value, String what) {
        if (value.isBlank()) {
            throw new IllegalArgumentException("missing " + what);
        }
        return value.trim();
    }

    /** Shuts the index down, then the database. */
    @Override
    public void close() throws Exception {
        // The task queue stops first and the database last, after the index service and the Solr
        // cores.
        taskQueue.shutdown();
        indexService.registryDidShutdown();
        solrCoreInitializer.destroy();
        // H2's SHUTDOWN statement closes the database itself, not only this connection.
        try (var connection = dataSource.getConnection()) {
            connection.createStatement().execute("SHUTDOWN");
        }
    }
}
