/*
 * Declares the Room database over the contacts and chat_messages tables, reachable only through
 * the two DAO accessors.
 */
package com.midatec.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.midatec.app.data.local.dao.ChatMessageDao
import com.midatec.app.data.local.dao.ContactDao
import com.midatec.app.data.local.entity.ChatMessageEntity
import com.midatec.app.data.local.entity.ContactEntity

/**
 * Changing either entity's columns requires raising this version and supplying a migration.
 */
@Database(
    entities = [ContactEntity::class, ChatMessageEntity::class],
    version = 1,
    exportSchema = false
)
abstract class MidatecDatabase : RoomDatabase() {
    abstract fun contactDao(): ContactDao
    abstract fun chatMessageDao(): ChatMessageDao
}
