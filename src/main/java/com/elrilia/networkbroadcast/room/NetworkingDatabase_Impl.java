/*
 * Concrete Room database for two tables, log_network_transactions and files_disposability_network.
 * The delegate built in h creates both tables, a unique index on nameFile, ip and port, and
 * room_master_table holding the identity hash; it can also drop both tables, and it compares an
 * expected schema description against one read from the connection, failing on the first table
 * that differs. g builds an InvalidationTracker over both tables, and r maps each DAO interface to
 * the converters its implementation requires. The DAO implementations come from suppliers set up
 * in the constructor, each bound to this database.
 */
package com.elrilia.networkbroadcast.room;

import dao.FilesDisposabilityDao;
import dao.LogTransactionsDao;

import L3.f_2;

import M3.o_2;

import Z3.k_2;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class NetworkingDatabase_Impl extends NetworkingDatabase {
    /**
     * Holds the FilesDisposabilityDaoImpl supplied in the constructor; getFilesDisposabilityDao
     * casts its getValue result.
     */
    private final f_2 filesDao;

    /**
     * Built the same way for LogTransactionsDaoImpl.
     */
    private final f_2 logDao;

    private static LogTransactionsDaoImpl createLogTransactionsDao(NetworkingDatabase_Impl impl) {
        return new LogTransactionsDaoImpl(impl);
    }

    /**
     * Called from the delegate's g with each connection passed there, handing it to this
     * database's z.
     */
    public static final void initConnection(NetworkingDatabase_Impl impl, j1.b_2 connection) {
        impl.z(connection);
    }

    private static FilesDisposabilityDaoImpl createFilesDisposabilityDao(NetworkingDatabase_Impl impl) {
        return new FilesDisposabilityDaoImpl(impl);
    }

    public NetworkingDatabase_Impl() {
        // The local lets each lambda pass this database to the DAO constructor.
        NetworkingDatabase_Impl impl = this;
        this.filesDao = kotlin.a_2.a(() -> createFilesDisposabilityDao(impl));
        this.logDao = kotlin.a_2.a(() -> createLogTransactionsDao(impl));
    }

    @Override
    protected RoomOpenDelegate h() {
        // The first hash string here must stay identical to the one written into room_master_table
        // below, so a schema change has to update both together.
        RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "3c4a8d2642035cf67c58986e8be372f0", "22de9370f8de3cb583aeebfc2b8643ab") {
            @Override
            public void a(j1.b_2 connection) {
                // IF NOT EXISTS makes these statements no-ops for tables and indices already
                // present; every column is NOT NULL and id is an AUTOINCREMENT primary key.
                j1.a_2.a(connection, "CREATE TABLE IF NOT EXISTS `log_network_transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `typeTCP` TEXT NOT NULL, `commandTCP` TEXT NOT NULL, `msg` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
                j1.a_2.a(connection, "CREATE TABLE IF NOT EXISTS `files_disposability_network` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `url` TEXT NOT NULL, `nameFile` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)");
                // The unique index means SQLite rejects a second row with the same nameFile, ip
                // and port triple unless the inserting statement names another conflict
                // resolution.
                j1.a_2.a(connection, "CREATE UNIQUE INDEX IF NOT EXISTS `index_files_disposability_network_nameFile_ip_port` ON `files_disposability_network` (`nameFile`, `ip`, `port`)");
                j1.a_2.a(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps exactly one row, id 42, overwriting its hash on each
                // run.
                j1.a_2.a(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3c4a8d2642035cf67c58986e8be372f0')");
            }

            @Override
            public void b(j1.b_2 connection) {
                // Only the two data tables are dropped; room_master_table is left in place.
                j1.a_2.a(connection, "DROP TABLE IF EXISTS `log_network_transactions`");
                j1.a_2.a(connection, "DROP TABLE IF EXISTS `files_disposability_network`");
            }

            @Override
            public void f(j1.b_2 connection) {
            }

            @Override
            public void g(j1.b_2 connection) {
                NetworkingDatabase_Impl.initConnection(NetworkingDatabase_Impl.this, connection);
            }

            @Override
            public void h(j1.b_2 connection) {
            }

            @Override
            public void i(j1.b_2 connection) {
                androidx.room.util.a_2.a(connection);
            }

            @Override
            public RoomOpenDelegate.ValidationResult j(j1.b_2 connection) {
                // Expected columns mirror the CREATE statement above; id is the only entry with 1
                // as the fourth argument, matching its primary key.
                Map _columnsLogNetworkTransactions = new LinkedHashMap();
                _columnsLogNetworkTransactions.put("id", new h1.i_2.a_2("id", "INTEGER", true, 1, null, 1));
                _columnsLogNetworkTransactions.put("typeTCP", new h1.i_2.a_2("typeTCP", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("commandTCP", new h1.i_2.a_2("commandTCP", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("msg", new h1.i_2.a_2("msg", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("ip", new h1.i_2.a_2("ip", "TEXT", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("port", new h1.i_2.a_2("port", "INTEGER", true, 0, null, 1));
                _columnsLogNetworkTransactions.put("createdAt", new h1.i_2.a_2("createdAt", "INTEGER", true, 0, null, 1));
                // Empty sets: this table is expected to have no foreign keys and no indices.
                LinkedHashSet _foreignKeysLogNetworkTransactions = new LinkedHashSet();
                LinkedHashSet _indicesLogNetworkTransactions = new LinkedHashSet();
                h1.i_2 _infoLogNetworkTransactions = new h1.i_2("log_network_transactions", _columnsLogNetworkTransactions, _foreignKeysLogNetworkTransactions, _indicesLogNetworkTransactions);
                h1.i_2.b_2 reader = h1.i_2.e;
                h1.i_2 _existingLogNetworkTransactions = reader.a(connection, "log_network_transactions");
                // The expected description is compared with the one read back from the connection;
                // on a mismatch the failure message shows both, and the second table is never
                // checked.
                if (!_infoLogNetworkTransactions.equals(_existingLogNetworkTransactions)) {
                    return new RoomOpenDelegate.ValidationResult(false, "log_network_transactions(com.elrilia.networkbroadcast.room.LogTransactions).\n Expected:\n" + _infoLogNetworkTransactions + "\n Found:\n" + _existingLogNetworkTransactions);
                } else {
                    Map _columnsFilesDisposabilityNetwork = new LinkedHashMap();
                    _columnsFilesDisposabilityNetwork.put("id", new h1.i_2.a_2("id", "INTEGER", true, 1, null, 1));
                    _columnsFilesDisposabilityNetwork.put("url", new h1.i_2.a_2("url", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposabilityNetwork.put("nameFile", new h1.i_2.a_2("nameFile", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposabilityNetwork.put("ip", new h1.i_2.a_2("ip", "TEXT", true, 0, null, 1));
                    _columnsFilesDisposabilityNetwork.put("port", new h1.i_2.a_2("port", "INTEGER", true, 0, null, 1));
                    _columnsFilesDisposabilityNetwork.put("createdAt", new h1.i_2.a_2("createdAt", "INTEGER", true, 0, null, 1));
                    LinkedHashSet _foreignKeysFilesDisposabilityNetwork = new LinkedHashSet();
                    Set _indicesFilesDisposabilityNetwork = new LinkedHashSet();
                    // The expected index must match the CREATE INDEX above in name, unique flag
                    // and column order, with all three columns ascending.
                    _indicesFilesDisposabilityNetwork.add(new h1.i_2.d_2("index_files_disposability_network_nameFile_ip_port", true, o_2.h(new String[]{"nameFile", "ip", "port"}), o_2.h(new String[]{"ASC", "ASC", "ASC"})));
                    h1.i_2 _infoFilesDisposabilityNetwork = new h1.i_2("files_disposability_network", _columnsFilesDisposabilityNetwork, _foreignKeysFilesDisposabilityNetwork, _indicesFilesDisposabilityNetwork);
                    h1.i_2 _existingFilesDisposabilityNetwork = reader.a(connection, "files_disposability_network");
                    if (!_infoFilesDisposabilityNetwork.equals(_existingFilesDisposabilityNetwork)) {
                        return new RoomOpenDelegate.ValidationResult(false, "files_disposability_network(com.elrilia.networkbroadcast.room.FilesDisposability).\n Expected:\n" + _infoFilesDisposabilityNetwork + "\n Found:\n" + _existingFilesDisposabilityNetwork);
                    } else {
                        // Success only when both tables match their expected descriptions.
                        return new RoomOpenDelegate.ValidationResult(true, null);
                    }
                }
            }
        };
        return _openDelegate;
    }

    @Override
    public FilesDisposabilityDao getFilesDisposabilityDao() {
        return (FilesDisposabilityDao)this.filesDao.getValue();
    }

    @Override
    public List d(Map autoMigrationSpecs) {
        // No automatic migrations are supplied; the argument map is ignored.
        return new ArrayList();
    }

    @Override
    protected InvalidationTracker g() {
        LinkedHashMap shadowTablesMap = new LinkedHashMap();
        LinkedHashMap viewTables = new LinkedHashMap();
        // The tracker watches both data tables; no shadow tables or views are declared.
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "log_network_transactions", "files_disposability_network");
    }

    @Override
    public Set p() {
        // Returns a fresh empty set on each call.
        return new LinkedHashSet();
    }

    @Override
    protected Map r() {
        // Each DAO interface maps to the converter list that its implementation's companion
        // reports.
        Map _typeConvertersMap = new LinkedHashMap();
        _typeConvertersMap.put(k_2.b(FilesDisposabilityDao.class), FilesDisposabilityDaoImpl.Companion.getRequiredConverters());
        _typeConvertersMap.put(k_2.b(LogTransactionsDao.class), LogTransactionsDaoImpl.Companion.getRequiredConverters());
        return _typeConvertersMap;
    }
}
