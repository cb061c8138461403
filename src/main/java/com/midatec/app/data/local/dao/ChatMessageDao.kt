/*
 * Reads chat messages as Flows that Room re-emits whenever chat_messages changes, and writes by
 * upsert on the row id, so re-inserting a fetched message overwrites the stored copy.
 */
package com.midatec.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.midatec.app.data.local.entity.ChatMessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ChatMessageDao {

    /** All messages in a contact's conversation, oldest-first. */
    @Query("SELECT * FROM chat_messages WHERE contactId = :contactId ORDER BY sentAt ASC")
    fun getMessagesForContact(contactId: Long): Flow<List<ChatMessageEntity>>

    /** Latest message row. */
    @Query("SELECT * FROM chat_messages ORDER BY sentAt DESC LIMIT 1")
    fun getLatestMessage(): Flow<ChatMessageEntity?>

    /** All non-deleted messages for a tenant, newest-first. */
    @Query("SELECT * FROM chat_messages WHERE tenantId = :tenantId AND isDeleted = 0 ORDER BY sentAt DESC")
    fun getAllMessages(tenantId: Long): Flow<List<ChatMessageEntity>>

    /**
     * REPLACE deletes any row with the same id and inserts the new one whole.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: ChatMessageEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<ChatMessageEntity>)

    /**
     * A call whose id matches no row changes nothing and raises no error.
     */
    @Query("UPDATE chat_messages SET status = :status, sentAt = :sentAt WHERE id = :id")
    suspend fun updateStatus(id: Long, status: String, sentAt: String)
}
