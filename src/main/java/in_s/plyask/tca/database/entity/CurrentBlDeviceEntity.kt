/*
 * Room table of Bluetooth devices; a null id lets Room generate one on insert.
 */
package in_s.plyask.tca.database.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "current_bl_device")
data class CurrentBlDeviceEntity (
    @PrimaryKey(autoGenerate = true) val id:Long?,
    val btDevice: String?
)
