/*
 * Looks up a signup request ticket by its code through the repository, sending no user token.
 */
package com.example.viewmodel

import com.example.models.SignupRequestTicket

// Any failure is swallowed and reported as null.
suspend fun fetchSignupTicket(
    viewModel: StreamViewModel,
    ticketCode: String,
): SignupRequestTicket? = runCatching {
    viewModel.repository.fetchSignupTicket(ticketCode)
}.getOrNull()
