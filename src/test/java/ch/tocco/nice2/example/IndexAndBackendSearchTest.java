/*
 * End-to-end tests of the search, index, truncate, check and suggest commands against the started
 * application. Each test writes data through create or update commands, or straight into the
 * database with sql. It then reads back what the search command prints: the hits with their
 * highlighted fields, or a hit count.
 */
package ch.tocco.nice2.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Live index updates, indexing, truncating, the back-end search and suggestions, run as a user
 * types them.
 */
class IndexAndBackendSearchTest extends StartTestBase {

    @Test
    void liveUpdatesFollowCommittedChanges() {
        String pk = create("Person firstname=Anna lastname=Muller");
        // The new person is searchable as soon as the create command returns, without any index
        // run.
        assertTrue(run("search anna").contains("Person " + pk + " Anna Muller"));

        run("update Person " + pk + " firstname=Berta");
        // After the update the old first name no longer matches, so the document was replaced
        // rather than added to.
        assertTrue(run("search anna").contains("0 hits"));
        assertTrue(run("search berta").contains("Person " + pk + " Berta Muller"));

        run("delete Person " + pk);
        assertTrue(run("search berta").contains("0 hits"));
    }

    @Test
    void completeIndexingIndexesEveryAdaptedTypeAndTheOverride() {
        String pk = create("Person firstname=Anna remark=hidden notes=\"likes hiking\" cv=\"<p>Senior <b>engineer</b></p>\""
                + " phone=\"044 123 45 67\" active=true age=42 visits=7 salary=1234.50 score=3.5 birthdate=1980-03-05"
                + " last_login=2024-01-02T03:04:05Z label_en=Boss label_de=Chef");
        create("Address street=Main city=Bern relPerson=" + pk);
        // Truncating first, and checking that anna then misses, proves that every later hit comes
        // from the index run.
        run("truncate");
        assertTrue(run("search anna").contains("0 hits"));

        run("index");
        String hiking = run("search hiking");
        // A highlight wraps the matched word in a strong tag with the search-term-match class and
        // is printed after the field label.
        assertTrue(hiking.contains("Notes=[likes <strong class=\"search-term-match\">hiking</strong>]"), hiking);
        assertTrue(run("search engineer").contains("CV=[Senior <strong class=\"search-term-match\">engineer</strong>]"));
        assertTrue(run("search 0441234567").contains("Phone="));
        assertTrue(run("search boss").contains("Label="));
        assertTrue(run("search bern").contains("Person " + pk), "the override indexes the cities of the addresses");
        assertTrue(run("search hidden").contains("0 hits"), "the search configuration excludes remark");
        // The suffixed index fields can be queried directly: 1234.5 matches the stored 1234.50 as
        // a number, and the birth date is found through a UTC range.
        assertTrue(run("search salary_f:1234.5 AND age_i:42 AND active_b:true AND birthdate_dt:[1980-01-01T00:00:00Z TO 1981-01-01T00:00:00Z]")
                .contains("Person " + pk));
        run("check Person");
        assertTrue(run("check Person").contains("Person is consistent"));
    }

    @Test
    void indexingOneTypeLeavesTheOthers() {
        create("Person firstname=Anna");
        create("Page title=Annual path=/a");
        // Only Person is reindexed after the truncate, so Annual, which ann* would match, stays
        // out and one hit remains.
        run("truncate", "index Person");
        String hits = run("search ann*");
        assertTrue(hits.contains("Person") && hits.contains("1 hits"), hits);
    }

    @Test
    void truncateEmptiesTheIndex() {
        create("Person firstname=Anna");
        assertTrue(run("truncate").contains("truncated"));
        assertTrue(run("search anna").contains("0 hits"));
    }

    @Test
    void businessUnitFilterKeepsTheUnitsHitsAndThoseOfNone() {
        String acme = create("Business_unit unique_id=acme");
        String other = create("Business_unit unique_id=other");
        create("Person firstname=Anna lastname=Acme relBusiness_unit=" + acme);
        create("Person firstname=Anna lastname=Other relBusiness_unit=" + other);
        create("Person firstname=Anna lastname=Nobody");

        // With acme selected, the hits of acme and of the person without a unit are kept and the
        // hit of other is dropped; selecting none keeps all three.
        String hits = run("bu acme", "search anna");
        assertTrue(hits.contains("Anna Acme") && hits.contains("Anna Nobody") && !hits.contains("Anna Other"), hits);
        assertTrue(run("bu none", "search anna").contains("3 hits"));
    }

    @Test
    void hitWhoseRowIsGoneIsDropped() throws Exception {
        String pk = create("Person firstname=Anna");
        // The row is deleted outside the application, so its document stays in the index, yet the
        // search shows no hit for it.
        sql("DELETE FROM Person WHERE pk = ?", pk);
        assertTrue(run("search anna").contains("0 hits"));
    }

    @Test
    void deniedFieldsLoseTheirHighlightAlsoOnARelationPath() {
        String pk = create("Person firstname=Anna lastname=Bern");
        create("Address city=Bern relPerson=" + pk);
        run("index Person");
        String before = run("search bern");
        assertTrue(before.contains("Last name=") && before.contains("City="), before);

        // Denying a field hides its highlighted label but keeps the hit, and this also holds for
        // the city reached through the address relation.
        run("deny Person.lastname", "deny Address.city");
        String after = run("search bern");
        assertTrue(after.contains("Person " + pk) && !after.contains("Last name=") && !after.contains("City="), after);
    }

    @Test
    void typeWithPriorityMinusOneIsNotIndexed() {
        create("Memo title=Anna");
        run("index");
        assertTrue(run("search anna").contains("0 hits"));
    }

    @Test
    void suggestionCorrectsAMisspelledWord() {
        create("Person lastname=Muller");
        assertEquals("suggestion: muller", run("suggest Mullr").trim());
        // A correctly spelled word gives no suggestion.
        assertFalse(run("suggest Muller").contains("suggestion: m"));
    }
}
