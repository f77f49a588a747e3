/*
 * Room map table; Room assigns an id on insert when it is null, and every other column is
 * nullable.
 */
package in_s.plyask.tca.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "map")
data class LoadMapEntity (
        @PrimaryKey(autoGenerate = true) val id:Long?,
        val idMap: String?,
        val map: String?,
        val time: String?
)
