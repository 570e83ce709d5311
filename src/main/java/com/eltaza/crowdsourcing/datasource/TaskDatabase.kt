/*
 * Room database at schema version 1 over four entity tables.
 */
package com.eltaza.crowdsourcing.datasource

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [TaskData::class, TaskInfoData::class, TaskFeeData::class, TaskInfo::class], version = 1, exportSchema = false)
abstract class TaskDatabase : RoomDatabase() {

    abstract val dao: TaskDao

    /**
     * Returns the same DAO; Java code sees it as daoCompat.
     */
    @JvmName("daoCompat") fun getDao(): TaskDao = dao
}
