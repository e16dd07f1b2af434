/*
 * End-to-end tests of the public command, which searches pages and resources and prints a total,
 * followed by one line per hit with its title, entity, pk, highlighted text and url.
 */
package ch.tocco.nice2.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The public web site's search over pages and resources.
 */
class PublicSearchTest extends StartTestBase {

    @BeforeEach
    void site() {
        create("Page title=News content=\"<p>Hello world</p>\" path=/site/news");
        create("Page title=Sport content=\"<p>Hello football</p>\" path=/site/news/sport");
        create("Resource title=Report content=\"hello annual report\" path=/files/report");
        // The person also contains Hello but must never turn up in the public results.
        create("Person firstname=Hello");
    }

    @Test
    void findsPagesAndResourcesWithTheirHighlightAndUrl() {
        String output = run("public hell");
        assertTrue(output.contains("total 3"), output);
        assertTrue(output.contains("title=Sport | entity=Page | pk=")
                && output.contains("text=<strong class=\"search-term-match\">Hello</strong> football | url=/site/news/sport"), output);
        assertTrue(output.contains("entity=Resource") && !output.contains("entity=Person"), output);
    }

    @Test
    void pagingTellsWhetherThereAreMore() {
        String first = run("public limit=2 hello");
        // Splitting on title= yields one piece more than there are hits, so 3 means two hits on
        // the first page and 2 means the single hit left at offset 2.
        assertTrue(first.contains("total 3") && first.split("title=").length == 3, first);
        String last = run("public offset=2 limit=2 hello");
        assertTrue(last.contains("total 3") && last.split("title=").length == 2, last);
    }

    @Test
    void quotedPhraseIsSearchedAsAPhrase() {
        String output = run("public \"hello football\"");
        assertTrue(output.contains("total 1") && output.contains("title=Sport"), output);
    }

    @Test
    void rootNodeKeepsOnlyWhatLiesBelowIt() {
        String output = run("public root=/site/news hello");
        // The root page /site/news is not counted itself; only Sport, which lies below it, is
        // kept.
        assertTrue(output.contains("total 1") && output.contains("title=Sport"), output);
    }

    @Test
    void emptyInputGivesAnEmptyGrid() {
        assertEquals("total 0", run("public").trim());
    }
}
