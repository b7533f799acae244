package pt.henrique.serverbounties;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Starts the stand-in server on a temporary data folder with the plugin loaded from the test class
 * path through plugin.yml, and drives it with the runner's lines.
 */
public abstract class ServerTestBase {

    @TempDir
    protected Path dataDir;

    protected StandinServer server;

    protected void start(String... plugins) {
        server = StandinServer.start(dataDir.toFile(), List.of(plugins), () -> getClass().getClassLoader(), null);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the lines and returns what they printed. */
    protected List<String> run(String... lines) {
        int from = server.transcript().size();
        for (String line : lines) server.run(line);
        return server.since(from);
    }

    protected static void assertShows(List<String> out, String text) {
        assertTrue(out.stream().anyMatch(l -> l.contains(text)),
                () -> "expected \"" + text + "\" in:\n" + String.join("\n", out));
    }

    protected static void assertNotShown(List<String> out, String text) {
        if (out.stream().anyMatch(l -> l.contains(text))) {
            fail("did not expect \"" + text + "\" in:\n" + String.join("\n", out));
        }
    }

    protected long vault(String name) {
        return server.balanceCents("Vault", name);
    }

    /** The plugin instance as the server loaded it (a restart loads a new one). */
    protected ServerBounties plugin() {
        return (ServerBounties) server.plugin();
    }

    /** Runs one statement on the plugin's data.db. */
    protected void sql(String statement) {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataDir.resolve("data.db"));
             Statement st = c.createStatement()) {
            st.execute(statement);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Rows of a query on the plugin's data.db, each as its columns joined by '|'. */
    protected List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + dataDir.resolve("data.db"));
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                List<String> values = new ArrayList<>();
                for (int i = 1; i <= columns; i++) values.add(rs.getString(i));
                rows.add(String.join("|", values));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }
}
