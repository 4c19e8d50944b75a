package top.beldator.musictv.local;

import androidx.room.Database;
import androidx.room.RoomDatabase;

/** The device's own store for DIRECT_SOURCE mode: one table holding the library as JSON. */
@Database(entities = {LocalLibraryEntity.class}, version = 1, exportSchema = false)
public abstract class MugglesDatabase extends RoomDatabase {
    public abstract LocalLibraryDao localLibrary();
}
