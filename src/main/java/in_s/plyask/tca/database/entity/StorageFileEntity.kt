package in_s.plyask.tca.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A null id lets Room assign the next key on insert.
 */
@Entity(tableName = "files")
data class StorageFileEntity (
    @PrimaryKey(autoGenerate = true) val id:Long?,
    val path: String,
    val size: Long,
    val modif: String
)
