/*
 * End-to-end tests of the index check. Each test puts the database and the index out of step
 * through the sql helper and then reads the check's output. launchCheck replays the check that
 * runs at startup, whose outcome depends on the nice2.runEnv property.
 */
package ch.tocco.nice2.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The index check of one type and of all, the fix and the check at startup.
 */
class IndexCheckTest extends StartTestBase {
    private static final String FAILURE = "actions.fulltextIndexEntityCheckAction.failure";

    @AfterEach
    void defaultRunEnvironment() {
        System.clearProperty("nice2.runEnv");
    }

    @Test
    void checkPassesWhenIndexAndTableAgree() {
        create("Person firstname=Anna");
        create("Person firstname=Berta");
        assertTrue(run("check Person").contains("Person is consistent"));
    }

    @Test
    void checkFailsOnAnotherVersion() throws Exception {
        String pk = create("Person firstname=Anna");
        // Only the table's version moves, so the indexed version no longer matches it.
        sql("UPDATE Person SET _nice_version = _nice_version + 1 WHERE pk = ?", pk);
        String output = run("check Person");
        assertTrue(output.contains("Version does not match") && output.contains(FAILURE), output);
    }

    @Test
    void checkFailsWithFewerRowsInTheDatabase() throws Exception {
        String pk = create("Person firstname=Anna");
        sql("DELETE FROM Person WHERE pk = ?", pk);
        assertTrue(run("check Person").contains("less in database"));
    }

    @Test
    void checkFailsWithFewerDocumentsInTheIndex() throws Exception {
        create("Person firstname=Anna");
        // A row inserted by SQL never reaches the index, which leaves the index one document
        // short.
        sql("INSERT INTO Person (pk, firstname, _nice_version) VALUES (?, ?, ?)", 0, "Berta", 1);
        assertTrue(run("check Person").contains("less in index"));
    }

    @Test
    void completeCheckLogsEachFailingType() throws Exception {
        create("Person firstname=Anna");
        create("Page title=Home path=/home");
        sql("UPDATE Page SET _nice_version = ?", 7);
        String output = run("check");
        // Only Page fails, so the log must name Page and not Person.
        assertTrue(output.contains("Failed check for entity-manager: 'Page'") && !output.contains("'Person'. "), output);
    }

    @Test
    void fixReindexesTheFailingTypes() throws Exception {
        create("Person firstname=Anna");
        // The table changes behind the index; after the reindexing command the new name is
        // searchable and the check passes.
        sql("UPDATE Person SET firstname = ?, _nice_version = ?", "Berta", 2);
        run("fix");
        assertTrue(run("check Person").contains("Person is consistent"));
        assertTrue(run("search berta").contains("1 hits"));
    }

    @Test
    void startupRebuildsAnEmptyIndex() throws Exception {
        create("Person firstname=Anna");
        run("truncate");
        launchCheck();
        assertTrue(run("search anna").contains("1 hits"));
    }

    @Test
    void startupFixesTheIndexInTestAndProduction() throws Exception {
        create("Person firstname=Anna");
        sql("UPDATE Person SET _nice_version = ?", 5);
        System.setProperty("nice2.runEnv", "test");
        launchCheck();
        assertTrue(run("check Person").contains("Person is consistent"));
    }

    @Test
    void startupOnlyChecksTheIndexInDevelopment() throws Exception {
        create("Person firstname=Anna");
        sql("UPDATE Person SET _nice_version = ?", 5);
        assertTrue(launchCheck().contains("Failed check for entity-manager: 'Person'"));
        assertTrue(run("check Person").contains(FAILURE));
    }

    /** The check at startup, its minute's delay skipped. */
    private static String launchCheck() throws InterruptedException {
        String log = capture(() -> {
            // init schedules the startup check, runDelayedNow makes the delayed task due at once,
            // and awaitDue waits for it, so the captured log includes the check's output.
            start.startup.init();
            start.taskQueue.runDelayedNow();
            start.taskQueue.awaitDue();
        });
        // The pause lets the check's index writes become visible to the searches and checks that
        // follow.
        Thread.sleep(Start.INDEX_VISIBLE_MILLIS);
        return log;
    }
}
