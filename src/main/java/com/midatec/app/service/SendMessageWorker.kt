/*
 * Sends one queued chat text: reads contact id, account id and text from input data, calls
 * ChatRepository.sendText, and maps the outcome to a WorkManager result.
 */
package com.midatec.app.service

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.midatec.app.data.preferences.TokenManager
import com.midatec.app.data.repository.ChatRepository

class SendMessageWorker(
    context: Context,
    workerParams: WorkerParameters,
    private val tokenManager: TokenManager
) : CoroutineWorker(context, workerParams) {
    override suspend fun doWork(): Result {
        val contactId = inputData.getLong("contact_id", -1L)
        val accountId = inputData.getLong("account_id", -1L)
        val text = inputData.getString("text") ?: return Result.failure()

        // Absent ids read as -1; bad input fails permanently instead of retrying.
        if (contactId == -1L || accountId == -1L) return Result.failure()

        return try {
            val repository = ChatRepository(tokenManager)
            val result = repository.sendText(contactId, accountId, text)
            // Unsuccessful sends and exceptions both return retry, so WorkManager reschedules
            // under its backoff policy.
            return if (result.isSuccess) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (e: Exception) {
            Result.retry()
        }
    }
}
