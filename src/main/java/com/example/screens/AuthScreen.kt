/*
 * Renders the account screen where a user signs in, requests a sign-up, or leaves as a guest. All
 * shared data comes in through a StreamUiState, and every action goes out through callbacks the
 * caller passes in. AuthScreen keeps only local form state: the active tab, the name, email and
 * password, and password visibility. It reads the pending sign-up, the busy flag and the error
 * text from uiState, so the caller does the auth work and reports results by supplying a new
 * state. When a pending sign-up exists, a card shows its code with copy, chat and cancel actions,
 * and the form is hidden on the Sign Up tab. authTextFieldColors gives the three text fields one
 * shared palette.
 */
package com.example.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.HourglassTop
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.models.AuthUser
import com.example.models.SignupRequestStatus
import com.example.models.StreamDefaults
import com.example.ui.theme.amberAccent
import com.example.ui.theme.amberAccentSoft
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurface
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.statusGreen
import com.example.ui.theme.statusGreenSoft
import com.example.ui.theme.statusRed
import com.example.ui.theme.statusRedSoft
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.widgets.StreamHubLogo

/**
 * Lays out the whole screen from uiState plus local form state. onSignIn and onRequestSignUpCode
 * receive the typed values with onAuthComplete as their success callback, so the screen never
 * finishes authentication itself. isFirebaseAuthConfigured only toggles a warning banner and plays
 * no part in whether the submit button is enabled. Switching tabs calls onClearError, and both the
 * back arrow and the system back action call onContinueAsGuest.
 */
@Composable
fun AuthScreen(
    uiState: StreamUiState,
    isFirebaseAuthConfigured: Boolean,
    onSignIn: (email: String, password: String, onSuccess: (AuthUser) -> Unit) -> Unit,
    onRequestSignUpCode: (
        displayName: String,
        email: String,
        password: String,
        onSuccess: (AuthUser) -> Unit,
        onError: (String) -> Unit
    ) -> Unit,
    onGoChatWithAdmin: () -> Unit,
    onCancelPendingSignup: () -> Unit,
    onCopySuccess: (String) -> Unit,
    onClearError: () -> Unit,
    onContinueAsGuest: () -> Unit,
    onAuthComplete: (AuthUser) -> Unit
) {
    // Only copyCode uses the context, to look up the clipboard system service.
    val context = LocalContext.current
    // Read from uiState on every recomposition, and every later test of pending uses this one
    // value. The code card and the form's visibility therefore always agree within a frame.
    val pending = uiState.pendingSignup
    // remember evaluates pending != null only on first composition. A screen opened with a pending
    // request starts on Sign Up, but a request that appears later does not switch the tab by
    // itself.
    var activeTab by remember { mutableStateOf(pending != null) } // false = Sign In, true = Sign Up
    // The form fields are held with plain remember, so they reset when the screen leaves the
    // composition. Both tabs share them, so email and password typed on Sign In carry over to Sign
    // Up and back.
    var displayName by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Starts false, so the password is masked until the trailing icon is tapped.
    var passwordVisible by remember { mutableStateOf(false) }

    // A local function that captures context and onCopySuccess; only the copy button on the
    // pending card calls it, with the request's code.
    fun copyCode(code: String) {
        // The as? cast yields null instead of throwing when the service lookup does not return a
        // ClipboardManager.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        // When clipboard is null, the ?. call skips setting the clip, but the onCopySuccess call
        // below still runs.
        clipboard?.setPrimaryClip(
            ClipData.newPlainText("Verification Code", code)
        )
        // The code is placed into the message exactly as it appears in the pending request, with
        // no formatting applied.
        onCopySuccess("Code $code copied! Tap Go & Chat with Admin.")
    }

    // Keyed on activeTab, this effect runs once when the screen first composes and again after
    // every tab switch. An error raised in one mode is therefore cleared before the other mode
    // shows, while typing in the fields never triggers it.
    LaunchedEffect(activeTab) { onClearError() }
    // Makes the system back action do the same as the top bar arrow, so leaving this screen always
    // goes through onContinueAsGuest.
    BackHandler(onBack = onContinueAsGuest)

    // The safeDrawing insets reach the body through innerPadding, and the top bar adds its own
    // statusBarsPadding so its row clears the status bar.
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(oledBackground)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onContinueAsGuest,
                    modifier = Modifier.testTag("auth_back_button")
                ) {
                    Text(
                        text = "←",
                        color = textPrimary,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                // The title follows activeTab alone, so the Sign Up tab shows "Sign Up
                // Verification" whether or not a code exists yet.
                Text(
                    text = if (activeTab) "Sign Up Verification" else "Sign In",
                    color = textPrimary,
                    style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
                )
            }
        },
        containerColor = oledBackground,
        contentWindowInsets = WindowInsets.safeDrawing
    ) { innerPadding ->
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(oledBackground),
        contentAlignment = Alignment.TopCenter
    ) {
        // widthIn(max = 520.dp) comes before fillMaxSize, so on wide screens the column stops at
        // 520dp and the outer Box's TopCenter alignment centers it. verticalScroll comes before
        // padding, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            StreamHubLogo(subtitle = "Your Personal Streaming Account")

            // The card appears whenever uiState holds a pending request, on either tab. On the
            // Sign In tab it sits above the normal form instead of replacing it.
            pending?.let { pendingRequest ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("pending_verification_code_card"),
                    shape = RoundedCornerShape(18.dp),
                    color = oledSurface,
                    border = BorderStroke(1.5.dp, amberAccent.copy(alpha = 0.7f))
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            Icon(
                                imageVector = Icons.Rounded.HourglassTop,
                                contentDescription = null,
                                tint = amberAccent,
                                modifier = Modifier.size(18.dp)
                            )
                            Text(
                                text = "Profile: Unknown",
                                color = textPrimary,
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                            )
                            // The badge reflects pendingRequest.status. Only REJECTED adds the
                            // extra note further down the card.
                            SignupStatusBadge(pendingRequest.status)
                        }
                        Text(
                            text = "Your account data is NOT uploaded to Firebase yet. Copy your verification code and chat with Admin to get approved!",
                            color = textMuted,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Center
                        )

                        // An inner bordered surface that puts the code on the left and the copy
                        // button on the right, with SpaceBetween pushing them apart.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(14.dp),
                            color = oledBackground,
                            border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.55f))
                        ) {
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.SpaceBetween
                            ) {
                                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                    Text(
                                        text = "YOUR VERIFICATION CODE",
                                        color = textMuted,
                                        style = MaterialTheme.typography.labelSmall.copy(letterSpacing = 1.sp)
                                    )
                                    Spacer(modifier = Modifier.height(2.dp))
                                    // Monospace with extra letter spacing keeps every character of
                                    // the code distinct. The test tag lets UI tests read the
                                    // displayed code.
                                    Text(
                                        text = pendingRequest.code,
                                        color = amberAccent,
                                        style = MaterialTheme.typography.headlineSmall.copy(
                                            fontWeight = FontWeight.ExtraBold,
                                            fontFamily = FontFamily.Monospace,
                                            letterSpacing = 1.5.sp
                                        ),
                                        modifier = Modifier.testTag("verification_code_text")
                                    )
                                }
                                // clip is applied before clickable, so the press ripple is bounded
                                // by the same rounded corners as the surface. A tap copies this
                                // request's code through copyCode.
                                Surface(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(10.dp))
                                        .testTag("copy_verification_code_button")
                                        .clickable { copyCode(pendingRequest.code) },
                                    shape = RoundedCornerShape(10.dp),
                                    color = amberAccentSoft,
                                    border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.6f))
                                ) {
                                    Box(
                                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                        contentAlignment = Alignment.Center
                                    ) {
                                        Text("📋", style = MaterialTheme.typography.titleSmall)
                                    }
                                }
                            }
                        }

                        // onGoChatWithAdmin takes no arguments, so the caller must already know
                        // which pending request the chat is about.
                        Button(
                            onClick = onGoChatWithAdmin,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("go_chat_with_admin_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = amberAccent,
                                contentColor = oledBackground
                            ),
                            contentPadding = PaddingValues(horizontal = 0.dp, vertical = 13.dp)
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text("💬", style = MaterialTheme.typography.bodyMedium)
                                Text(
                                    text = "Go & Chat with Admin",
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }

                        // Only a REJECTED status adds this explanation. Any other status shows
                        // just the badge in the header row.
                        if (pendingRequest.status == SignupRequestStatus.REJECTED) {
                            Text(
                                text = "Your previous request was declined. Cancel below to request a new code.",
                                color = statusRed,
                                style = MaterialTheme.typography.labelSmall,
                                textAlign = TextAlign.Center
                            )
                        }

                        // Cancelling is left to the caller. The card disappears, and the Sign Up
                        // form returns, only once uiState.pendingSignup becomes null.
                        TextButton(
                            onClick = onCancelPendingSignup,
                            modifier = Modifier.testTag("cancel_pending_signup_button")
                        ) {
                            Text("Cancel & Start Over", color = textMuted, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }

            // This banner is shown on both tabs and whether or not a request is pending.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = statusGreenSoft,
                border = BorderStroke(1.dp, statusGreen.copy(alpha = 0.45f))
            ) {
                Row(
                    modifier = Modifier.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("🟢", color = statusGreen, style = MaterialTheme.typography.titleMedium)
                    Text(
                        text = "Sign Up saves your profile directly to Firebase and opens a direct chat with Admin — no separate code needed.",
                        color = textPrimary,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(oledSurface)
                    .border(1.dp, oledBorder, RoundedCornerShape(12.dp))
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Each pair maps a tab value to its label, with false first so Sign In sits on the
                // left. A click sets activeTab, which changes the title and the form fields and
                // fires the error-clearing effect.
                listOf(false to "Sign In", true to "Sign Up").forEach { (tab, label) ->
                    val selected = activeTab == tab
                    // weight(1f) splits the row evenly between the two tabs. The selected tab gets
                    // the amber fill, and its label switches to the dark background color for
                    // contrast.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(40.dp)
                            .clip(RoundedCornerShape(9.dp))
                            .background(if (selected) amberAccent else Color.Transparent)
                            .testTag(if (tab) "tab_sign_up" else "tab_sign_in")
                            .clickable { activeTab = tab },
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = if (selected) oledBackground else textMuted,
                            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                        )
                    }
                }
            }

            // The form is hidden while a pending sign-up is shown on the Sign Up tab
            val isPendingSignUp = activeTab && pending != null
            // On the Sign In tab the form is always shown. On the Sign Up tab it is shown only
            // when no request is pending.
            if (!isPendingSignUp) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(18.dp),
                    color = oledSurface,
                    border = BorderStroke(1.dp, oledBorder)
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Purely informational: canSubmit never reads isFirebaseAuthConfigured, so
                        // the submit button can still be enabled while this warning is visible.
                        if (!isFirebaseAuthConfigured) {
                            Surface(
                                shape = RoundedCornerShape(12.dp),
                                color = amberAccentSoft,
                                border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.5f))
                            ) {
                                Text(
                                    text = "Firebase Auth is not active. Add your app to the Firebase console and download google-services.json to enable real server-backed Sign In & Sign Up.",
                                    color = textPrimary,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(12.dp)
                                )
                            }
                        }

                        // The Sign Up notice and the Name field exist only on the Sign Up tab.
                        // displayName keeps its value while hidden, and canSubmit checks it only
                        // in Sign Up mode.
                        if (activeTab) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp),
                                color = amberAccentSoft,
                                border = BorderStroke(1.dp, amberAccent.copy(alpha = 0.45f))
                            ) {
                                Text(
                                    text = "Submit your details once — this account is saved to Firebase and an Admin must approve you before chat or pipeline features unlock.",
                                    color = textPrimary,
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(12.dp)
                                )
                            }
                            // Any edit that would make the name longer than 60 characters is
                            // dropped as a whole. For example, pasting 10 characters into a
                            // 55-character name leaves the 55 characters unchanged rather than
                            // truncating to 60.
                            OutlinedTextField(
                                value = displayName,
                                onValueChange = { if (it.length <= 60) displayName = it },
                                label = { Text("Name") },
                                placeholder = { Text("Full name") },
                                singleLine = true,
                                leadingIcon = { Text("👤", style = MaterialTheme.typography.bodyMedium) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .testTag("auth_name_input"),
                                shape = RoundedCornerShape(12.dp),
                                colors = authTextFieldColors()
                            )
                        }

                        // Flagged only on the Sign Up tab and only for a non-blank email, so an
                        // empty field is never shown in red. canSubmit applies the same
                        // StreamDefaults.isAllowedSignupEmail check in Sign Up mode, so a red
                        // email field always comes with a disabled submit button.
                        val emailIsInvalidForSignUpFeedback =
                            activeTab && email.isNotBlank() && !StreamDefaults.isAllowedSignupEmail(email)
                        // The email is neither trimmed nor length-limited. It reaches the
                        // callbacks exactly as typed, and on Sign In any non-blank value can be
                        // submitted.
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it },
                            label = { Text("Email") },
                            placeholder = {
                                Text(
                                    if (activeTab) "yourname@gmail.com or @outlook.com" else "name@gmail.com",
                                    color = textMuted
                                )
                            },
                            singleLine = true,
                            leadingIcon = { Text("✉", style = MaterialTheme.typography.bodyMedium) },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            isError = emailIsInvalidForSignUpFeedback,
                            supportingText = if (activeTab) {
                                {
                                    // supportingText is a composable lambda on Sign Up and null on
                                    // Sign In. As a result the Sign In field shows no helper line,
                                    // and the red hint shares its condition with isError.
                                    Text(
                                        text = if (emailIsInvalidForSignUpFeedback) {
                                            "Only @gmail.com and @outlook.com emails are allowed (temp-mail blocked)."
                                        } else {
                                            "Allowed for Sign Up: @gmail.com or @outlook.com only"
                                        },
                                        color = if (emailIsInvalidForSignUpFeedback) statusRed else textMuted
                                    )
                                }
                            } else null,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("auth_email_input"),
                            shape = RoundedCornerShape(12.dp),
                            colors = authTextFieldColors()
                        )

                        // The six-character minimum is enforced only through canSubmit. The field
                        // itself accepts any length and any characters.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Password") },
                            placeholder = { Text("At least 6 characters") },
                            singleLine = true,
                            leadingIcon = { Text("🔒", style = MaterialTheme.typography.bodyMedium) },
                            trailingIcon = {
                                IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                    // The icon shows the action a tap will perform: the
                                    // crossed-out eye while the password is visible, the open eye
                                    // while it is masked.
                                    Icon(
                                        imageVector = if (passwordVisible) Icons.Rounded.VisibilityOff else Icons.Rounded.Visibility,
                                        contentDescription = if (passwordVisible) "Hide password" else "Show password",
                                        tint = textMuted
                                    )
                                }
                            },
                            visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("auth_password_input"),
                            shape = RoundedCornerShape(12.dp),
                            colors = authTextFieldColors()
                        )

                        // isNullOrBlank hides the box for null, empty or whitespace-only errors.
                        // The text comes from uiState, so it disappears only when the caller
                        // clears it, for example through onClearError on a tab switch.
                        if (!uiState.authError.isNullOrBlank()) {
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(10.dp),
                                color = statusRedSoft,
                                border = BorderStroke(1.dp, statusRed.copy(alpha = 0.5f))
                            ) {
                                // orEmpty supplies the non-null String that Text requires, because
                                // the nullable property is read again here instead of being
                                // smart-cast.
                                Text(
                                    text = uiState.authError.orEmpty(),
                                    color = Color(0xFFFCA5A5),
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.padding(12.dp)
                                )
                            }
                        }

                        val canSubmit = !uiState.isAuthBusy &&
                            email.isNotBlank() &&
                            password.length >= 6 &&
                            (!activeTab || (displayName.isNotBlank() && StreamDefaults.isAllowedSignupEmail(email))) // sign-up mode requires strict allowlist

                        // Which callback runs is decided by activeTab at the moment of the click,
                        // not at the moment the text was typed.
                        Button(
                            onClick = {
                                if (activeTab) {
                                    // Passes the name, email and password as typed, with
                                    // onAuthComplete as the success callback. The trailing lambda
                                    // fills the onError parameter.
                                    onRequestSignUpCode(displayName, email, password, onAuthComplete) { }
                                } else {
                                    // Sign In sends only email and password. Any name typed
                                    // earlier on the Sign Up tab is ignored here.
                                    onSignIn(email, password, onAuthComplete)
                                }
                            },
                            enabled = canSubmit,
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(50.dp)
                                .testTag("auth_submit_button"),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = amberAccent,
                                contentColor = oledBackground,
                                disabledContainerColor = oledSurfaceElevated,
                                disabledContentColor = textMuted
                            )
                        ) {
                            // While isAuthBusy is true, a spinner replaces the label. The same
                            // flag has already disabled the button through canSubmit.
                            if (uiState.isAuthBusy) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = oledBackground,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                // The label follows activeTab, so switching tabs changes the
                                // button text right away.
                                Text(
                                    text = if (activeTab) "Sign Up & Get Verification Code" else "Sign In",
                                    style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Bold)
                                )
                            }
                        }
                    }
                }
            }

            // Sits outside the form and the pending card, so leaving as a guest stays available
            // while a request is busy or pending.
            OutlinedButton(
                onClick = onContinueAsGuest,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .testTag("continue_guest_button"),
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, oledBorder)
            ) {
                Text("Continue as Guest", color = textPrimary)
            }
        }
    }
    }
}

/**
 * One palette for the name, email and password fields. Focus turns the border, label and cursor
 * amber, and the colors not set here, including the error colors shown when the email field sets
 * isError, come from the OutlinedTextFieldDefaults.colors defaults.
 */
@Composable
private fun authTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textPrimary,
    unfocusedTextColor = textPrimary,
    focusedContainerColor = oledBackground,
    unfocusedContainerColor = oledBackground,
    focusedBorderColor = amberAccent,
    unfocusedBorderColor = oledBorder,
    cursorColor = amberAccent,
    focusedLabelColor = amberAccent,
    unfocusedLabelColor = textMuted
)
