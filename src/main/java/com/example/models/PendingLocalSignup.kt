/*
 * Holds a signup awaiting decision; status starts PENDING, and createdAt is stamped at
 * construction.
 */
package com.example.models

data class PendingLocalSignup(
    val code: String,
    val displayName: String,
    val email: String,
    val password: String,
    val status: SignupRequestStatus = SignupRequestStatus.PENDING,
    val codeAutoSent: Boolean = false,
    val createdAt: Long = System.currentTimeMillis(),
)
