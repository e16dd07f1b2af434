/*
 * End-to-end tests of the find command, which runs an entity query with a fulltext condition and
 * prints the matching rows and a count. The setup links an address in Bern to Anna Keller, so bern
 * is a first name on one path and a city on another.
 */
package ch.tocco.nice2.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Entity queries with a fulltext condition, through the query function.
 */
class EntityQueryTest extends StartTestBase {
    private String anna;
    private String bern;

    @BeforeEach
    void people() {
        anna = create("Person firstname=Anna lastname=Keller");
        bern = create("Person firstname=Bern lastname=Meier");
        create("Address city=Bern relPerson=" + anna);
    }

    @Test
    void plainInputFindsByTheIndex() {
        // kell is only the start of Keller, yet it still finds her.
        String output = run("find Person kell");
        assertTrue(output.contains("Person " + anna + " Anna Keller") && output.contains("1 found"), output);
    }

    @Test
    void fieldPathSearchesThatFieldOnly() {
        String output = run("find Person field=firstname bern");
        assertTrue(output.contains("Person " + bern + " Bern Meier") && output.contains("1 found"), output);
    }

    @Test
    void relationPathSearchesTheRelatedEntities() {
        String output = run("find Person field=relAddress.city bern");
        assertTrue(output.contains("Person " + anna + " Anna Keller") && output.contains("1 found"), output);
    }

    @Test
    void typeWithoutIndexUsesTheSqlSearch() {
        create("Memo title=\"Call Anna\"");
        create("Memo title=\"Call Berta\"");
        // Both memos start with Call, so only the word anna tells them apart in a type that has no
        // index.
        String output = run("find Memo anna");
        assertTrue(output.contains("Call Anna") && output.contains("1 found"), output);
    }

    @Test
    void emptyInputKeepsEveryRow() {
        assertTrue(run("find Person").contains("2 found"));
    }
}
