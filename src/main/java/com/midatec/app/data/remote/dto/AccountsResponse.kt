/*
 * Wraps the list of accounts found under the JSON key accounts.
 */
package com.midatec.app.data.remote.dto

data class AccountsResponse(
    val accounts: List<AccountDto>
)
