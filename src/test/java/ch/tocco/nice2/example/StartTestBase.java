/*
 * Shared base of the end-to-end tests. Each test class launches one Start on its own temporary
 * folder. Every test then talks to it through text commands whose output is captured, or through
 * plain SQL on the same data source.
 */
package ch.tocco.nice2.example;

import ch.tocco.nice2.persist.model.EntityModel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the start on a temporary folder; each test begins with empty tables and an empty index.
 */
abstract class StartTestBase {
    @TempDir
    static Path folder;
    /**
     * It is static, so one application serves all tests of a class, and the clear step keeps those
     * tests apart.
     */
    static Start start;

    @BeforeAll
    static void launch() throws Exception {
        start = new Start(folder.toFile());
    }

    @AfterAll
    static void quit() throws Exception {
        start.close();
    }

    @BeforeEach
    void clear() throws Exception {
        try (Connection connection = start.dataSource.getConnection()) {
            for (EntityModel model : start.dataModel.getEntityModels()) {
                connection.createStatement().execute("DELETE FROM " + model.getTarget());
            }
        }
        // truncate empties the index and bu none resets the business-unit filter, so neither a
        // document nor a unit selection leaks into the next test.
        run("truncate", "bu none");
    }

    /** The output of the command lines, the log included. */
    static String run(String... lines) {
        return capture(() -> {
            for (String line : lines) {
                // System.out is read here, inside the capture, so each command writes into the
                // buffer and not to the console.
                start.execute(line, System.out);
            }
        });
    }

    /** What the work printed and logged. */
    static String capture(Runnable work) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream console = System.out;
        System.setOut(new PrintStream(bytes, true));
        try {
            work.run();
        } finally {
            // Restoring the console in finally means a failing command can't leave later output
            // going into the buffer.
            System.setOut(console);
        }
        return bytes.toString();
    }

    /** Runs a create command and returns the new entity's key. */
    static String create(String line) {
        // The create output must contain created, a type and a numeric key, and that key is
        // returned; any other output fails the test.
        Matcher created = Pattern.compile("created \\S+ (\\d+)").matcher(run("create " + line));
        if (!created.find()) {
            throw new AssertionError("not created: " + line);
        }
        return created.group(1);
    }

    /** Changes the database outside the application. */
    static void sql(String statement, Object... parameters) throws Exception {
        try (Connection connection = start.dataSource.getConnection()) {
            PreparedStatement prepared = connection.prepareStatement(statement);
            for (int i = 0; i < parameters.length; i++) {
                // JDBC parameters count from 1.
                prepared.setObject(i + 1, parameters[i]);
            }
            prepared.execute();
        }
    }
}
