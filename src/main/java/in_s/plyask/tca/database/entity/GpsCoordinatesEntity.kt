/*
 * Room table of stored locations; a null id is generated by Room on insert.
 */
package in_s.plyask.tca.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "gps")
data class GpsCoordinatesEntity (
    @PrimaryKey(autoGenerate = true) val id:Long?,
    val location: String,
    val date: Long,
    val web: Boolean
)
