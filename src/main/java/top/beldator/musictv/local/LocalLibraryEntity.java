/*
 * Room entity for the local_library table: a row keyed by id, with a nullable json text column and
 * an updatedAt long.
 */
package top.beldator.musictv.local;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "local_library")
public class LocalLibraryEntity {
    @PrimaryKey
    public int id;   // 固定 = 1

    @ColumnInfo(name = "json")
    public String json;

    @ColumnInfo(name = "updatedAt")
    public long updatedAt;
}
