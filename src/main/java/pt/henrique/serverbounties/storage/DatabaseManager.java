package pt.henrique.serverbounties.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import pt.henrique.serverbounties.ServerBounties;
import pt.henrique.serverbounties.manager.BountyEntry;
import pt.henrique.serverbounties.model.ContractStatus;
import pt.henrique.serverbounties.model.HitmanContract;
import pt.henrique.serverbounties.model.HitmanSettings;

/**
 * Handles all SQLite operations for persistent data storage.
 * Uses a single-threaded executor for async access and the WAL journal mode.
 */
public final class DatabaseManager {

    /**
     * Supplies the data folder, the logger and the debug output used throughout.
     */
    private final ServerBounties plugin;
    /**
     * A single worker thread runs every async statement, so no two tasks ever use the shared
     * connection at the same time and writes land in submission order.
     */
    private final ExecutorService executor;
    /**
     * Null until init succeeds; opened once and shared by all operations until shutdown closes it.
     */
    private Connection connection;

    public DatabaseManager(ServerBounties plugin) {
        this.plugin = plugin;
        // The thread is a daemon so a queued or running task cannot keep the JVM alive, and its
        // name makes it easy to spot in thread dumps.
        this.executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "ServerBounties-DB");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Initialize the database connection and create tables if they don't exist.
     */
    public void init() {
        try {
            // The database always lives in data.db inside the plugin's data folder.
            File dbFile = new File(plugin.getDataFolder(), "data.db");

            // The mkdirs result is ignored; if the folder cannot be created, the getConnection
            // call below fails and is handled by the catch block.
            if (!dbFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                dbFile.getParentFile().mkdirs();
            }

            // The connection is opened on the calling thread, not on the executor, so init blocks
            // until the file is open and the schema is ready.
            connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());

            try (Statement stmt = connection.createStatement()) {
                // WAL lets reads go on while a write is in progress. synchronous=NORMAL cuts the
                // number of disk syncs per commit.
                stmt.execute("PRAGMA journal_mode=WAL;");
                stmt.execute("PRAGMA synchronous=NORMAL;");
                stmt.execute("PRAGMA foreign_keys=ON;");
            }

            createTables();
            plugin.debug("Database initialized: " + dbFile.getAbsolutePath());
        } catch (SQLException e) {
            // The error is logged before it is rethrown, so the cause shows up in the server log
            // even if the caller only reports the wrapper.
            plugin.getLogger().severe("Failed to initialize database: " + e.getMessage());
            // Thrown on, so the plugin does not enable without a database.
            throw new IllegalStateException("Failed to initialize database", e);
        }
    }

    /**
     * Money is stored as whole cents in BIGINT columns, and every timestamp is epoch milliseconds
     * from System.currentTimeMillis.
     */
    private void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS bounty_entries (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            target_uuid TEXT NOT NULL,
                            contributor_uuid TEXT NOT NULL,
                            amount_cents BIGINT NOT NULL,
                            created_at BIGINT NOT NULL
                        )
                    """);

            stmt.execute("""
                        CREATE INDEX IF NOT EXISTS idx_bounty_target
                        ON bounty_entries (target_uuid)
                    """);

            stmt.execute("""
                        CREATE INDEX IF NOT EXISTS idx_bounty_contributor
                        ON bounty_entries (contributor_uuid)
                    """);

            // The migration has to run before the CREATE TABLE for hitman_contracts, so a table
            // dropped here is rebuilt with the current columns in the same pass.
            migrateHitmanSchema(stmt);

            // The defaults fill every column that insertContract leaves out: the time columns and
            // counter values start at 0, and the text columns start as NULL.
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS hitman_contracts (
                            id INTEGER PRIMARY KEY AUTOINCREMENT,
                            client_uuid TEXT NOT NULL,
                            hitman_uuid TEXT NOT NULL,
                            target_uuid TEXT NOT NULL,
                            amount_cents BIGINT NOT NULL,
                            status TEXT NOT NULL DEFAULT 'PENDING',
                            proposed_hours INTEGER NOT NULL DEFAULT 24,
                            created_at BIGINT NOT NULL,
                            updated_at BIGINT NOT NULL DEFAULT 0,
                            accepted_at BIGINT DEFAULT 0,
                            expires_at BIGINT DEFAULT 0,
                            completed_at BIGINT DEFAULT 0,
                            counter_value_cents BIGINT DEFAULT 0,
                            counter_hours INTEGER DEFAULT 0,
                            counter_from TEXT,
                            rescission_client_percent INTEGER DEFAULT 0,
                            rescission_proposed_by TEXT,
                            rescission_pending INTEGER DEFAULT 0
                        )
                    """);

            // Each index pairs a party column with status, which covers lookups of one player's
            // contracts filtered by state.
            stmt.execute("""
                        CREATE INDEX IF NOT EXISTS idx_hitman_target
                        ON hitman_contracts (target_uuid, status)
                    """);

            stmt.execute("""
                        CREATE INDEX IF NOT EXISTS idx_hitman_hitman
                        ON hitman_contracts (hitman_uuid, status)
                    """);

            stmt.execute("""
                        CREATE INDEX IF NOT EXISTS idx_hitman_client
                        ON hitman_contracts (client_uuid, status)
                    """);

            // uuid is the primary key, so each player has at most one settings row.
            // saveHitmanSettings relies on this unique key for its ON CONFLICT upsert.
            stmt.execute("""
                        CREATE TABLE IF NOT EXISTS hitman_settings (
                            uuid TEXT PRIMARY KEY,
                            available INTEGER DEFAULT 0,
                            min_price_cents BIGINT DEFAULT 100000,
                            min_hours INTEGER DEFAULT 1,
                            max_hours INTEGER DEFAULT 168,
                            max_concurrent INTEGER DEFAULT 3
                        )
                    """);
        }
    }

    /**
     * Stops accepting new tasks, then waits up to five seconds for queued statements to finish
     * before interrupting the worker.
     */
    public void shutdown() {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
        }

        // The connection is still null here if init never ran or failed before opening it.
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().warning("Error closing database: " + e.getMessage());
            }
        }
    }

    // ===== Bounty Operations =====

    public CompletableFuture<Integer> insertBountyEntry(UUID target, UUID contributor, long amountCents) {
        // Resolves to the generated row id, or to -1 if the insert fails or no key comes back.
        // created_at is the time the task runs on the worker thread, not the time of the call.
        return CompletableFuture.supplyAsync(() -> {
            String sql = "INSERT INTO bounty_entries (target_uuid, contributor_uuid, amount_cents, created_at) VALUES (?, ?, ?, ?)";
            try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, target.toString());
                ps.setString(2, contributor.toString());
                ps.setLong(3, amountCents);
                ps.setLong(4, System.currentTimeMillis());
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) {
                        return rs.getInt(1);
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error inserting bounty entry: " + e.getMessage());
            }
            return -1;
        }, executor);
    }

    /**
     * Resolves to true only if a row with that id existed and was removed. An unknown id and an
     * SQL error both give false.
     */
    public CompletableFuture<Boolean> deleteBountyEntry(int entryId) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM bounty_entries WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setInt(1, entryId);
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().severe("Error deleting bounty entry: " + e.getMessage());
                return false;
            }
        }, executor);
    }

    /**
     * Resolves to true even when the target had no entries and nothing was deleted; false means
     * only that an SQL error occurred.
     */
    public CompletableFuture<Boolean> deleteAllBountyEntries(UUID target) {
        return CompletableFuture.supplyAsync(() -> {
            String sql = "DELETE FROM bounty_entries WHERE target_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, target.toString());
                ps.executeUpdate();
                return true;
            } catch (SQLException e) {
                plugin.getLogger().severe("Error deleting bounty entries for " + target + ": " + e.getMessage());
                return false;
            }
        }, executor);
    }

    /**
     * Loads every entry for every target. If an SQL error occurs partway through, the entries read
     * so far are still returned.
     */
    public CompletableFuture<List<BountyEntry>> loadAllBountyEntries() {
        return CompletableFuture.supplyAsync(() -> {
            List<BountyEntry> entries = new ArrayList<>();
            String sql = "SELECT id, target_uuid, contributor_uuid, amount_cents, created_at FROM bounty_entries";
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {

                while (rs.next()) {
                    entries.add(new BountyEntry(
                            rs.getInt("id"),
                            UUID.fromString(rs.getString("target_uuid")),
                            UUID.fromString(rs.getString("contributor_uuid")),
                            rs.getLong("amount_cents"),
                            rs.getLong("created_at")));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading bounty entries: " + e.getMessage());
            }
            plugin.debug("Loaded " + entries.size() + " bounty entries from database.");
            return entries;
        }, executor);
    }

    /**
     * Same row mapping as loadAllBountyEntries, limited to one target by the idx_bounty_target
     * index. On an SQL error it returns whatever was collected.
     */
    public CompletableFuture<List<BountyEntry>> getBountyEntriesForTarget(UUID target) {
        return CompletableFuture.supplyAsync(() -> {
            List<BountyEntry> entries = new ArrayList<>();
            String sql = "SELECT id, target_uuid, contributor_uuid, amount_cents, created_at FROM bounty_entries WHERE target_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, target.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        entries.add(new BountyEntry(
                                rs.getInt("id"),
                                UUID.fromString(rs.getString("target_uuid")),
                                UUID.fromString(rs.getString("contributor_uuid")),
                                rs.getLong("amount_cents"),
                                rs.getLong("created_at")));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading bounty entries for target: " + e.getMessage());
            }
            return entries;
        }, executor);
    }

    // ===== Hitman / Contract Operations =====

    /**
     * Detect the legacy hitman_contracts schema (missing {@code proposed_hours}) and rebuild it.
     * CREATE TABLE IF NOT EXISTS is a no-op on existing old tables, so we must drop+recreate.
     */
    private void migrateHitmanSchema(Statement stmt) {
        // LIMIT 0 reads no rows, so this only checks that the column exists. The probe also fails
        // when the table does not exist at all, as on a fresh database. In that case the DROP
        // below does nothing, but the info message is still logged.
        try {
            stmt.execute("SELECT proposed_hours FROM hitman_contracts LIMIT 0");
        } catch (SQLException e) {
            // Column missing — old schema. Drop so it is recreated with the new schema.
            try {
                // Dropping the table discards every stored contract. The rows are not copied into
                // the new schema.
                stmt.execute("DROP TABLE IF EXISTS hitman_contracts");
                plugin.getLogger().info("Migrated hitman_contracts table to new schema.");
            } catch (SQLException ex) {
                // If the drop fails, only a warning is logged. The old table then stays, because
                // the CREATE TABLE IF NOT EXISTS that follows does nothing to an existing table.
                plugin.getLogger().warning("Error migrating hitman schema: " + ex.getMessage());
            }
        }
    }

    /** Insert a new contract. Returns the generated id, or -1 on failure. */
    public CompletableFuture<Integer> insertContract(UUID client, UUID hitman, UUID target, long amountCents, int proposedHours) {
        // A new contract always starts as PENDING. created_at and updated_at share one timestamp,
        // and all other columns take their table defaults. Resolves to -1 if the insert fails.
        return CompletableFuture.supplyAsync(() -> {
            final String sql = """
                    INSERT INTO hitman_contracts
                    (client_uuid, hitman_uuid, target_uuid, amount_cents, status, proposed_hours, created_at, updated_at)
                    VALUES (?, ?, ?, ?, 'PENDING', ?, ?, ?)
                """;
            // Taking the time once guarantees that created_at equals updated_at on the new row.
            long now = System.currentTimeMillis();
            try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, client.toString());
                ps.setString(2, hitman.toString());
                ps.setString(3, target.toString());
                ps.setLong(4, amountCents);
                ps.setInt(5, proposedHours);
                ps.setLong(6, now);
                ps.setLong(7, now);
                ps.executeUpdate();
                try (ResultSet rs = ps.getGeneratedKeys()) {
                    if (rs.next()) return rs.getInt(1);
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error inserting hitman contract: " + e.getMessage());
            }
            return -1;
        }, executor);
    }

    /** Update the mutable columns of a contract. */
    public CompletableFuture<Boolean> updateContract(HitmanContract c) {
        // Writes only the columns that change during negotiation. The parties, amount,
        // proposed_hours and created_at are never touched. updated_at is copied from the object,
        // not set here. Resolves to false when no row has the contract's id or when an SQL error
        // occurs.
        return CompletableFuture.supplyAsync(() -> {
            final String sql = """
                    UPDATE hitman_contracts SET
                        status = ?, updated_at = ?, accepted_at = ?, expires_at = ?, completed_at = ?,
                        counter_value_cents = ?, counter_hours = ?, counter_from = ?,
                        rescission_client_percent = ?, rescission_proposed_by = ?, rescission_pending = ?
                    WHERE id = ?
                """;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                // Status is stored as the enum constant name, and readContract parses it back with
                // valueOf. Renaming a constant would make rows that were already stored fail to
                // load.
                ps.setString(1, c.getStatus().name());
                ps.setLong(2, c.getUpdatedAt());
                ps.setLong(3, c.getAcceptedAt());
                ps.setLong(4, c.getExpiresAt());
                ps.setLong(5, c.getCompletedAt());
                ps.setLong(6, c.getCounterValueCents());
                ps.setInt(7, c.getCounterHours());
                // counter_from and rescission_proposed_by may be null, and JDBC setString then
                // stores SQL NULL.
                ps.setString(8, c.getCounterFrom());
                ps.setInt(9, c.getRescissionClientPercent());
                ps.setString(10, c.getRescissionProposedBy());
                // Booleans are stored as 0 or 1, and readContract treats only 1 as true.
                ps.setInt(11, c.isRescissionPending() ? 1 : 0);
                ps.setInt(12, c.getId());
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().severe("Error updating hitman contract " + c.getId() + ": " + e.getMessage());
                return false;
            }
        }, executor);
    }

    /** Load all non-terminal contracts (PENDING / any COUNTER / ACCEPTED). */
    public CompletableFuture<List<HitmanContract>> loadAllNonTerminalContracts() {
        // The status list has to match ContractStatus names. Rows in any other status stay in the
        // table but are never loaded. On an SQL error the contracts read so far are returned.
        return CompletableFuture.supplyAsync(() -> {
            List<HitmanContract> contracts = new ArrayList<>();
            final String sql = """
                    SELECT * FROM hitman_contracts
                    WHERE status IN ('PENDING','COUNTER_FROM_HITMAN','COUNTER_FROM_CLIENT','ACCEPTED')
                """;
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    contracts.add(readContract(rs));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading hitman contracts: " + e.getMessage());
            }
            plugin.debug("Loaded " + contracts.size() + " non-terminal hitman contracts from database.");
            return contracts;
        }, executor);
    }

    /**
     * Maps one row to a contract by column name, in the order the HitmanContract constructor takes
     * its arguments. JDBC getLong and getInt return 0 for NULL columns, which matches the 0
     * defaults.
     */
    private HitmanContract readContract(ResultSet rs) throws SQLException {
        return new HitmanContract(
                rs.getInt("id"),
                UUID.fromString(rs.getString("client_uuid")),
                UUID.fromString(rs.getString("hitman_uuid")),
                UUID.fromString(rs.getString("target_uuid")),
                rs.getLong("amount_cents"),
                ContractStatus.valueOf(rs.getString("status")),
                rs.getInt("proposed_hours"),
                rs.getLong("created_at"),
                rs.getLong("updated_at"),
                rs.getLong("accepted_at"),
                rs.getLong("expires_at"),
                rs.getLong("completed_at"),
                rs.getLong("counter_value_cents"),
                rs.getInt("counter_hours"),
                rs.getString("counter_from"),
                rs.getInt("rescission_client_percent"),
                rs.getString("rescission_proposed_by"),
                rs.getInt("rescission_pending") == 1);
    }

    /** Load a single player's hitman settings, or null if none stored. */
    public CompletableFuture<HitmanSettings> loadHitmanSettings(UUID uuid) {
        // Resolves to null both when the player has no row and when an SQL error occurs, so a
        // caller cannot tell the two apart.
        return CompletableFuture.supplyAsync(() -> {
            final String sql = "SELECT * FROM hitman_settings WHERE uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        return new HitmanSettings(
                                UUID.fromString(rs.getString("uuid")),
                                rs.getInt("available") == 1,
                                rs.getLong("min_price_cents"),
                                rs.getInt("min_hours"),
                                rs.getInt("max_hours"),
                                rs.getInt("max_concurrent"));
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading hitman settings for " + uuid + ": " + e.getMessage());
            }
            return null;
        }, executor);
    }

    /**
     * Loads the settings of every player who has a row. If an SQL error occurs, the entries read
     * so far are returned.
     */
    public CompletableFuture<List<HitmanSettings>> loadAllHitmanSettings() {
        return CompletableFuture.supplyAsync(() -> {
            List<HitmanSettings> list = new ArrayList<>();
            final String sql = "SELECT * FROM hitman_settings";
            try (Statement stmt = connection.createStatement(); ResultSet rs = stmt.executeQuery(sql)) {
                while (rs.next()) {
                    list.add(new HitmanSettings(
                            UUID.fromString(rs.getString("uuid")),
                            rs.getInt("available") == 1,
                            rs.getLong("min_price_cents"),
                            rs.getInt("min_hours"),
                            rs.getInt("max_hours"),
                            rs.getInt("max_concurrent")));
                }
            } catch (SQLException e) {
                plugin.getLogger().severe("Error loading all hitman settings: " + e.getMessage());
            }
            return list;
        }, executor);
    }

    /**
     * This is an upsert. If the uuid already has a row, the primary-key conflict turns the insert
     * into an update of the five value columns. Resolves to true when a row was inserted or
     * updated, and false on an SQL error.
     */
    public CompletableFuture<Boolean> saveHitmanSettings(HitmanSettings s) {
        return CompletableFuture.supplyAsync(() -> {
            final String sql = """
                    INSERT INTO hitman_settings (uuid, available, min_price_cents, min_hours, max_hours, max_concurrent)
                    VALUES (?, ?, ?, ?, ?, ?)
                    ON CONFLICT(uuid) DO UPDATE SET
                        available = excluded.available,
                        min_price_cents = excluded.min_price_cents,
                        min_hours = excluded.min_hours,
                        max_hours = excluded.max_hours,
                        max_concurrent = excluded.max_concurrent
                """;
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ps.setString(1, s.getUuid().toString());
                // available is stored as 1 or 0, and both loaders turn it back into a boolean with
                // == 1.
                ps.setInt(2, s.isAvailable() ? 1 : 0);
                ps.setLong(3, s.getMinPriceCents());
                ps.setInt(4, s.getMinHours());
                ps.setInt(5, s.getMaxHours());
                ps.setInt(6, s.getMaxConcurrent());
                return ps.executeUpdate() > 0;
            } catch (SQLException e) {
                plugin.getLogger().severe("Error saving hitman settings for " + s.getUuid() + ": " + e.getMessage());
                return false;
            }
        }, executor);
    }
}
