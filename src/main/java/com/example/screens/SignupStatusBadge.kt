/*
 * Badge for a sign-up request's status: amber while pending, green once approved, red when
 * declined.
 */
package com.example.screens

import androidx.compose.runtime.Composable
import com.example.models.SignupRequestStatus
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusGreenSoft
import com.example.ui.theme.statusRed
import com.example.ui.theme.statusRedSoft
import com.example.widgets.StatusPill

@Composable
fun SignupStatusBadge(status: SignupRequestStatus) {
    when (status) {
        SignupRequestStatus.PENDING -> StatusPill(status.label, amberAccent, amberAccentSoft)
        SignupRequestStatus.APPROVED -> StatusPill(status.label, statusGreen, statusGreenSoft)
        SignupRequestStatus.REJECTED -> StatusPill(status.label, statusRed, statusRedSoft)
    }
}
