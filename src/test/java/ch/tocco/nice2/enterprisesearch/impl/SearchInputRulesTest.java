/*
 * Unit tests that pin how search input is rewritten and how values reach the index. The live,
 * quote and public modifiers each map an input string to query syntax, the field-name processor
 * renames model fields to their index fields, and the type adapters turn typed values into index
 * content and name the field it goes to. The suffixes pinned in the last test are the ones the
 * end-to-end searches query, such as salary_f or birthdate_dt.
 */
package ch.tocco.nice2.enterprisesearch.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tocco.nice2.enterprisesearch.FulltextSearchQuery;
import ch.tocco.nice2.enterprisesearch.impl.indexing.typeadapter.*;
import ch.tocco.nice2.enterprisesearch.impl.queryprocessor.FieldNameQueryProcessor;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.LiveSearchModifier;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.PublicSearchModifier;
import ch.tocco.nice2.enterprisesearch.impl.searchbuilder.QuoteSearchModifier;
import ch.tocco.nice2.enterprisesearch.indexing.FulltextExtractorTypeAdapter;
import ch.tocco.nice2.model.NiceEntityModel;
import ch.tocco.nice2.model.NiceFieldModel;
import ch.tocco.nice2.netui.client.ClientType;
import ch.tocco.nice2.persist.model.DataModel;
import ch.tocco.nice2.types.Type;
import ch.tocco.nice2.types.TypeManager;
import ch.tocco.nice2.types.TypedValue;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

/**
 * The rules that the search input and the index fields rest on.
 */
class SearchInputRulesTest {
    /**
     * JUnit makes a new test instance for each test by default, so every test gets its own manager
     * and string type, and an adapter registered in one test does not carry over to the next.
     */
    private final TypeManager types = new TypeManager();
    private final Type<String> string = types.register("string", String.class);

    @Test
    void liveSearchMakesTheLastTermAPrefixSearch() {
        LiveSearchModifier live = new LiveSearchModifier();
        // Only the last term is widened: foo stays as typed, while ba becomes an OR of the exact
        // word and its prefix form.
        assertEquals("foo (ba OR ba*)", live.handle("foo ba"));
        assertEquals("(ab OR ab*)", live.handle("ab"));
        // Each of these comes back unchanged: input ending in a space, a quoted phrase, a term
        // that already has a wildcard, field and range syntax, a last term like 12.5, and a single
        // letter.
        for (String kept : List.of("foo ", "\"foo\"", "fo*", "fo?", "f:(x)", "a:[1 TO 2]", "order 12.5", "a")) {
            assertEquals(kept, live.handle(kept));
        }
    }

    @Test
    void quoteSearchClosesAnOpenQuote() {
        QuoteSearchModifier quote = new QuoteSearchModifier();
        // An unmatched opening quote gets its closing quote appended, and balanced quotes are left
        // alone.
        assertEquals("\"foo bar\"", quote.handle("\"foo bar"));
        assertEquals("\"foo\" bar", quote.handle("\"foo\" bar"));
    }

    @Test
    void publicSearchWidensUnquotedTermsForTheFrontendOnly() {
        PublicSearchModifier frontend = new PublicSearchModifier(new ClientType("frontend"));
        // Only the unquoted term is widened to its exact, prefix and suffix forms; the text after
        // the open quote passes through, still unclosed.
        assertEquals("((test) OR (test*) OR (*test)) \"exact", frontend.handle("test \"exact"));
        assertEquals("title:((news) OR (news*) OR (*news))", frontend.handle("title:(news)"));
        // A term that already ends in a star keeps a single star in its prefix form and gains a
        // leading star in its suffix form.
        assertEquals("((te*) OR te* OR (*te*))", frontend.handle("te*"));
        assertEquals("test", new PublicSearchModifier(new ClientType("backend")).handle("test"));
    }

    @Test
    void fieldNamesWithAnAdapterBecomeIndexFieldNames() {
        Type<String> plain = types.register("plain", String.class);
        // Only string gets an adapter, so code, whose type is plain, keeps its name in the
        // rewritten query.
        string.registerAdapter(FulltextExtractorTypeAdapter.class, new StringFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test")));
        DataModel dataModel = new DataModel();
        dataModel.add(new NiceEntityModel("Person", 1, NiceEntityModel.BusinessUnitType.NONE)
                .addField(new NiceFieldModel("firstname", string, "First name"))
                .addField(new NiceFieldModel("code", plain, "Code")));

        FulltextSearchQuery query = new FulltextSearchQuery("firstname:anna AND (code:x1 OR other:y)").withEntityType("Person");
        new FieldNameQueryProcessor(dataModel).process(query);
        // firstname gains the string suffix _t, while other names no field of Person and stays as
        // written.
        assertEquals("firstname_t:anna AND (code:x1 OR other:y)", query.getQueryString());

        FulltextSearchQuery untyped = new FulltextSearchQuery("firstname:anna");
        new FieldNameQueryProcessor(dataModel).process(untyped);
        assertEquals("firstname:anna", untyped.getQueryString());
    }

    @Test
    void stringAdapterSkipsEmptyValuesAndCutsLongOnes() {
        StringFulltextExtractorTypeAdapter adapter = new StringFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test"));
        // Extraction throws until the length limit has been set.
        assertThrows(IllegalStateException.class, () -> adapter.extractContent(new TypedValue<>(string, "x")));
        adapter.setMaxLengthOfFileComparedToMaxMemory(5);
        // Empty and null strings both give null, which the adapter contract reads as nothing to
        // index.
        assertNull(adapter.extractContent(new TypedValue<>(string, "")));
        assertNull(adapter.extractContent(new TypedValue<>(string, null)));
        assertEquals("abc", adapter.extractContent(new TypedValue<>(string, "abc")));
        // a limit past the int range, as a large heap gives it, keeps the whole value
        adapter.setMaxLengthOfFileComparedToMaxMemory((int) (Integer.MAX_VALUE * 100L / Runtime.getRuntime().maxMemory()) + 1);
        assertEquals("abc", adapter.extractContent(new TypedValue<>(string, "abc")));
        adapter.setMaxLengthOfFileComparedToMaxMemory(0);
        // At zero even a three-character value is over the limit, and the whole value is replaced
        // by the marker string rather than shortened.
        assertEquals("TOCCOTRUNCATED", adapter.extractContent(new TypedValue<>(string, "abc")));
    }

    @Test
    void textAdaptersStripHtmlAndPhoneSpaces() {
        HtmlFulltextExtractorTypeAdapter html = new HtmlFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test"));
        PhoneFulltextExtractorTypeAdapter phone = new PhoneFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test"));
        html.setMaxLengthOfFileComparedToMaxMemory(5);
        phone.setMaxLengthOfFileComparedToMaxMemory(5);
        assertEquals("Hello World", html.extractContent(new TypedValue<>(string, "<p>Hello <b>World</b></p>\n")));
        assertNull(html.extractContent(new TypedValue<>(string, "")));
        // The spaces between the digit groups are removed, and this is what lets the end-to-end
        // search for 0441234567 hit a number stored with spaces.
        assertEquals("+41441234567", phone.extractContent(new TypedValue<>(string, "+41 44 123 45 67")));
    }

    @Test
    void datesAreIndexedAsUtcTimestamps() {
        assertEquals("2020-03-05T00:00:00Z", new DateFulltextExtractorTypeAdapter()
                .extractContent(new TypedValue<>(types.register("date", LocalDate.class), new LocalDate(2020, 3, 5))));
        // The 345 milliseconds are dropped, so the indexed form has whole seconds and ends in Z
        // for UTC.
        assertEquals("2020-03-05T10:11:12Z", new DateTimeFulltextExtractorTypeAdapter()
                .extractContent(new TypedValue<>(types.register("datetime", DateTime.class), new DateTime(2020, 3, 5, 10, 11, 12, 345, DateTimeZone.UTC))));
    }

    @Test
    void suffixesNameTheIndexFields() {
        NiceFieldModel field = new NiceFieldModel("f", string, "F");
        NiceFieldModel localized = new NiceFieldModel("label_de", "label_de", string, "Label", true);
        StringFulltextExtractorTypeAdapter text = new StringFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test"));
        assertEquals("f_t", text.makeFieldName(field));
        // For this localized field the string adapter keeps the bare name, while the phone adapter
        // still appends _t.
        assertEquals("label_de", text.makeFieldName(localized));
        assertEquals("label_de_t", new PhoneFulltextExtractorTypeAdapter(LoggerFactory.getLogger("test")).makeFieldName(localized));
        // Date and datetime share _dt, while decimal gets _f and double gets _d.
        assertEquals(List.of("f_b", "f_dt", "f_dt", "f_f", "f_d", "f_i", "f_l"), List.of(
                new BooleanFulltextExtractorTypeAdapter().makeFieldName(field),
                new DateFulltextExtractorTypeAdapter().makeFieldName(field),
                new DateTimeFulltextExtractorTypeAdapter().makeFieldName(field),
                new DecimalFulltextExtractorTypeAdapter().makeFieldName(field),
                new DoubleFulltextExtractorTypeAdapter().makeFieldName(field),
                new IntegerFulltextExtractorTypeAdapter().makeFieldName(field),
                new LongFulltextExtractorTypeAdapter().makeFieldName(field)));
    }
}
