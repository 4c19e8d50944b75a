/*
 * Implements LocalLibraryDao on a RoomDatabase. put binds the entity into an INSERT OR REPLACE
 * statement, and get runs a SELECT for id 1 and maps the first row back into an entity. Both calls
 * block the calling thread through DBUtil.performBlocking: put runs as a write inside a
 * transaction, and get as a read-only call without one.
 */
package top.beldator.musictv.local;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocalLibraryDao_Impl implements LocalLibraryDao {
    private final RoomDatabase __db;

    private final EntityInsertAdapter<LocalLibraryEntity> __insertAdapterOfLocalLibraryEntity;

    public LocalLibraryDao_Impl(@NonNull final RoomDatabase __db) {
        this.__db = __db;
        this.__insertAdapterOfLocalLibraryEntity = new EntityInsertAdapter<LocalLibraryEntity>() {
            @Override
            protected String createQuery() {
                // OR REPLACE means a second put with the same id rewrites that row, so the table
                // holds at most one row per id.
                return "INSERT OR REPLACE INTO `local_library` (`id`,`json`,`updatedAt`) VALUES (?,?,?)";
            }

            @Override
            protected void bind(final SQLiteStatement statement,
                    final LocalLibraryEntity entity) {
                statement.bindLong(1, entity.id);
                // json is nullable in the schema, so a null field is bound as SQL NULL instead of
                // being passed to bindText.
                if (entity.json == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindText(2, entity.json);
                }
                statement.bindLong(3, entity.updatedAt);
            }
        };
    }

    @Override
    public void put(@NonNull final LocalLibraryEntity entity) {
        DBUtil.performBlocking(__db, false, true, (_connection) -> {
            __insertAdapterOfLocalLibraryEntity.insert(_connection, entity);
            return null;
        });
    }

    @Override
    public LocalLibraryEntity get() {
        final String _sql = "SELECT * FROM local_library WHERE id = 1";
        return DBUtil.performBlocking(__db, true, false, (_connection) -> {
            final SQLiteStatement _stmt = _connection.prepare(_sql);
            try {
                // Columns are found by name, so the mapping does not depend on the order that
                // SELECT * returns; a missing column throws.
                final int _columnIndexOfId = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "id");
                final int _columnIndexOfJson = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "json");
                final int _columnIndexOfUpdatedAt = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "updatedAt");
                final LocalLibraryEntity _result;
                // Only the first row is read, and with id as the primary key at most one row
                // matches. When no row exists the result is null, so callers must handle an empty
                // database.
                if (_stmt.step()) {
                    _result = new LocalLibraryEntity();
                    // The INTEGER column is read as a long and narrowed to int to fit the field.
                    _result.id = (int) (_stmt.getLong(_columnIndexOfId));
                    if (_stmt.isNull(_columnIndexOfJson)) {
                        _result.json = null;
                    } else {
                        _result.json = _stmt.getText(_columnIndexOfJson);
                    }
                    _result.updatedAt = _stmt.getLong(_columnIndexOfUpdatedAt);
                } else {
                    _result = null;
                }
                return _result;
            } finally {
                // Runs in finally so the statement is closed even when a column lookup throws.
                _stmt.close();
            }
        });
    }

    // No type converters are declared for this DAO; the database's converter map uses this empty
    // list.
    @NonNull
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
