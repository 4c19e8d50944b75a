/*
 * Room database implementation for the single local_library table. The open delegate creates,
 * drops and validates that table at schema version 1, and the invalidation tracker watches it.
 * localLibrary lazily builds one LocalLibraryDao_Impl that every caller then shares. No
 * migrations, auto-migration specs or type converters are supplied.
 */
package top.beldator.musictv.local;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MugglesDatabase_Impl extends MugglesDatabase {
    // volatile so that a DAO published inside the synchronized block is visible to threads that
    // take the unlocked path in localLibrary.
    private volatile LocalLibraryDao _localLibraryDao;

    @Override
    @NonNull
    protected RoomOpenDelegate createOpenDelegate() {
        // The first argument is the schema version, and the first hash string is the same value
        // that createAllTables writes into room_master_table.
        final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "7095a795fb86a8428be10ae40c39b883", "a1410c7bd08723fe1c8273f1c740c697") {
            @Override
            public void createAllTables(@NonNull final SQLiteConnection connection) {
                // Column types and nullability here must agree with onValidateSchema: id and
                // updatedAt are NOT NULL, json is nullable, and id is the primary key.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `local_library` (`id` INTEGER NOT NULL, `json` TEXT, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // INSERT OR REPLACE keeps a single identity row at a fixed key even if table
                // creation runs again.
                SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7095a795fb86a8428be10ae40c39b883')");
            }

            @Override
            public void dropAllTables(@NonNull final SQLiteConnection connection) {
                // Only local_library is dropped; room_master_table stays.
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `local_library`");
            }

            @Override
            public void onCreate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull final SQLiteConnection connection) {
                // Sets up invalidation tracking on every open, so change notifications for
                // local_library work on each connection.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull final SQLiteConnection connection) {
                DBUtil.dropFtsSyncTriggers(connection);
            }

            @Override
            public void onPostMigrate(@NonNull final SQLiteConnection connection) {
            }

            @Override
            @NonNull
            public RoomOpenDelegate.ValidationResult onValidateSchema(
                    @NonNull final SQLiteConnection connection) {
                final Map<String, TableInfo.Column> _columnsLocalLibrary = new HashMap<String, TableInfo.Column>(3);
                // The arguments are name, type, notNull and primary-key position: id holds key
                // position 1 and the other columns 0.
                _columnsLocalLibrary.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalLibrary.put("json", new TableInfo.Column("json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLocalLibrary.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final Set<TableInfo.ForeignKey> _foreignKeysLocalLibrary = new HashSet<TableInfo.ForeignKey>(0);
                final Set<TableInfo.Index> _indicesLocalLibrary = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLocalLibrary = new TableInfo("local_library", _columnsLocalLibrary, _foreignKeysLocalLibrary, _indicesLocalLibrary);
                // Reads the live table's shape from the connection so it can be compared with the
                // shape the entity expects.
                final TableInfo _existingLocalLibrary = TableInfo.read(connection, "local_library");
                // Any mismatch returns an invalid result whose message shows both the expected and
                // the found table.
                if (!_infoLocalLibrary.equals(_existingLocalLibrary)) {
                    return new RoomOpenDelegate.ValidationResult(false, "local_library(top.beldator.musictv.local.LocalLibraryEntity).\n"
                            + " Expected:\n" + _infoLocalLibrary + "\n"
                            + " Found:\n" + _existingLocalLibrary);
                }
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
        return _openDelegate;
    }

    @Override
    @NonNull
    protected InvalidationTracker createInvalidationTracker() {
        final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // Only local_library is tracked, with no shadow tables and no views.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "local_library");
    }

    @Override
    public void clearAllTables() {
        // The false flag matches a table with no foreign keys, and only local_library is emptied.
        super.performClear(false, "local_library");
    }

    @Override
    @NonNull
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
        // Maps the DAO class to its converter list, which is empty.
        _typeConvertersMap.put(LocalLibraryDao.class, LocalLibraryDao_Impl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    @NonNull
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
        return _autoMigrationSpecsSet;
    }

    @Override
    @NonNull
    public List<Migration> getAutoMigrations(
            @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        // Returns an empty list whatever specs are passed in.
        final List<Migration> _autoMigrations = new ArrayList<Migration>();
        return _autoMigrations;
    }

    @Override
    public LocalLibraryDao localLibrary() {
        // Double-checked locking: the unlocked read returns an existing DAO, and the second check
        // under the lock keeps two threads from each building one.
        if (_localLibraryDao != null) {
            return _localLibraryDao;
        } else {
            synchronized(this) {
                if(_localLibraryDao == null) {
                    _localLibraryDao = new LocalLibraryDao_Impl(this);
                }
                return _localLibraryDao;
            }
        }
    }
}
