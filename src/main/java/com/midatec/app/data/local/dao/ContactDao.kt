/*
 * Stores conversation contacts, listing them newest activity first and replacing any row sharing
 * an id on insert.
 */
package com.midatec.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.midatec.app.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {

    /**
     * lastMessageAt is compared as text; contacts with a null lastMessageAt sort last here.
     */
    @Query("SELECT * FROM contacts ORDER BY lastMessageAt DESC")
    fun getAllContacts(): Flow<List<ContactEntity>>

    /**
     * Returns null when no contact has this id.
     */
    @Query("SELECT * FROM contacts WHERE id = :contactId LIMIT 1")
    suspend fun getContactById(contactId: Long): ContactEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContacts(contacts: List<ContactEntity>)

    /**
     * Removes every contact regardless of tenant.
     */
    @Query("DELETE FROM contacts")
    suspend fun clearAll()
}
