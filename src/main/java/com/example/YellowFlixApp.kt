/*
 * The app's root: gets the StreamViewModel, collects its state and navigates by StreamRoutes,
 * handing each screen's callbacks to the view model or to the function objects beside this file.
 * A snackbar shows the view model's messages over every screen, the call screen covers the app
 * while a call is joined, and a banner offers the live calls of the user's rooms.
 */
package com.example

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.screens.AuthScreen
import com.example.models.ActiveCallSession
import com.example.models.StaffGroupRoom
import com.example.screens.CommunityScreen
import com.example.screens.HomeBrowseScreen
import com.example.screens.MessengerCallScreen
import com.example.screens.ProfileScreen
import com.example.screens.PublicRequestScreen
import com.example.screens.SignupChatScreen
import com.example.screens.SupportChatScreen
import com.example.screens.WatchPlayerScreen
import com.example.ui.theme.YellowFlixTheme
import com.example.ui.theme.oledBackground
import com.example.ui.theme.oledBorder
import com.example.ui.theme.oledSurfaceElevated
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.viewmodel.StreamUiState
import com.example.viewmodel.StreamViewModel
import com.example.widgets.LaunchFollowAdminPopup
import com.example.widgets.MessengerChatComponentsSingletons

/**
 * Draws three layers in one Box, in this order: the banner and navigation column, the call screen
 * while a call is joined, then the launch popup and the snackbar host. Later children draw above
 * earlier ones, so a joined call covers every route and the snackbar stays visible over the call.
 */
@Composable
fun YellowFlixApp() {
    // Requested here, before the NavHost, so the owner is the one that hosts this composable and
    // not a back stack entry. Every route therefore shares this single view model.
    val viewModel: StreamViewModel = viewModel()
    // Collection pauses while the lifecycle is below STARTED; each new state value recomposes
    // everything that reads uiState.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    // A guest has no uid, so the support chat id is used instead. titledFor compares this value
    // with a call's hostUid to decide whose name a one-to-one call shows.
    val myUid = uiState.currentUser?.uid ?: viewModel.mySupportChatId
    LaunchedEffect(uiState.snackbarMessage) {
        // Cleared only once shown: clearing changes this effect's key, which would cancel the snackbar.
        uiState.snackbarMessage?.let {
            // showSnackbar suspends until the snackbar is dismissed or times out, and a call made
            // while another snackbar is showing waits its turn.
            snackbarHostState.showSnackbar(it)
            viewModel.clearSnackbar()
        }
    }
    // Errors are shown but not cleared, so the effect reruns only when the text changes: the same
    // error set twice in a row shows once.
    LaunchedEffect(uiState.errorMessage) { uiState.errorMessage?.let { snackbarHostState.showSnackbar(it) } }

    YellowFlixTheme {
        Box(Modifier.fillMaxSize().background(oledBackground)) {
            // The live-call banner takes its own place above the screen, so it hides none of its controls.
            val liveCall = if (uiState.joinedCallSession == null) liveCallOfMyRooms(uiState, viewModel.mySupportChatId) else null
            // The banner takes its natural height, and the NavHost, weighted 1, fills what is
            // left.
            Column(Modifier.fillMaxSize()) {
                // The banner shows the call retitled for this user, but onJoin passes the call as
                // received and onDismiss passes its room id. liveCall is null whenever a call is
                // already joined, so no banner shows during a call.
                liveCall?.let { call ->
                    LiveCallBanner(
                        call = call.titledFor(myUid),
                        onJoin = { viewModel.joinCall(call) },
                        onDismiss = { viewModel.dismissCall(call.roomId) },
                    )
                }
                NavHost(
                    navController = navController,
                    startDestination = StreamRoutes.ROUTE_HOME,
                    // The banner already keeps clear of the status bar.
                    modifier = Modifier.weight(1f).then(if (liveCall != null) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
                ) {
                    // On the auth route, a guest may leave by popping back, and a finished sign-in
                    // pops to home, leaving home on the stack. The admin chat button navigates
                    // only when a pending signup exists, and it opens that signup's chat with the
                    // admin flag false.
                    composable(StreamRoutes.ROUTE_AUTH) {
                        AuthScreen(
                            uiState = uiState,
                            isFirebaseAuthConfigured = viewModel.repository.isFirebaseAuthConfigured(),
                            onSignIn = viewModel::signIn,
                            onRequestSignUpCode = viewModel::requestSignUpCode,
                            onGoChatWithAdmin = {
                                viewModel.openVerificationChat()
                                uiState.pendingSignup?.let { navController.navigate(StreamRoutes.signupChatRoute(it.code, false)) }
                            },
                            onCancelPendingSignup = viewModel::cancelPendingSignup,
                            onCopySuccess = viewModel::showSnackbar,
                            onClearError = viewModel::clearAuthError,
                            onContinueAsGuest = { navController.popBackStack() },
                            onAuthComplete = { navController.popBackStack(StreamRoutes.ROUTE_HOME, inclusive = false) },
                        )
                    }
                    // The profile button sends a guest to auth and a signed-in user to the
                    // profile. The admin button uses adminRoute() with no arguments.
                    composable(StreamRoutes.ROUTE_HOME) {
                        HomeBrowseScreen(
                            uiState = uiState,
                            onSearchQueryChange = viewModel::setSearchQuery,
                            onMediaFilterChange = viewModel::setMediaFilter,
                            onCategorySelected = viewModel::selectCategory,
                            onRetry = viewModel::refresh,
                            onOpenMovie = { navController.navigate(StreamRoutes.watchRoute(it.id)) },
                            onOpenCommunity = { navController.navigate(StreamRoutes.ROUTE_COMMUNITY) },
                            // A guest waiting on a signup chats about it; everyone else has a support thread.
                            onOpenChat = {
                                val pending = uiState.pendingSignup
                                navController.navigate(
                                    if (uiState.currentUser == null && pending != null) StreamRoutes.signupChatRoute(pending.code, false)
                                    else StreamRoutes.supportChatRoute(viewModel.mySupportChatId, false)
                                )
                            },
                            onOpenRequests = { navController.navigate(StreamRoutes.ROUTE_REQUESTS) },
                            onOpenProfile = { navController.navigate(if (uiState.currentUser == null) StreamRoutes.ROUTE_AUTH else StreamRoutes.ROUTE_PROFILE) },
                            onOpenAdmin = { navController.navigate(StreamRoutes.adminRoute()) },
                        )
                    }
                    // The movie is looked up in the loaded list by the path's id. When no loaded
                    // movie has that id, the route draws nothing, and the lookup runs again on
                    // each new state.
                    composable(
                        StreamRoutes.ROUTE_WATCH,
                        arguments = listOf(navArgument("movieId") { type = NavType.StringType }),
                    ) { entry ->
                        val movieId = entry.arguments?.getString("movieId")
                        uiState.movies.firstOrNull { it.id == movieId }?.let { movie ->
                            WatchPlayerScreen(movie = movie, onBack = { navController.popBackStack() })
                        }
                    }
                    // The tab argument is passed on as a string; AdminPanelHost turns an unknown
                    // or missing name into the dashboard. Chats opened from the panel pass true as
                    // the admin flag of their routes.
                    composable(
                        StreamRoutes.ROUTE_ADMIN,
                        arguments = listOf(navArgument("tab") { type = NavType.StringType }),
                    ) { entry ->
                        AdminPanelHost(
                            viewModel, uiState, entry.arguments?.getString("tab"),
                            onOpenSignupChat = { navController.navigate(StreamRoutes.signupChatRoute(it, true)) },
                            onOpenSupportChat = { navController.navigate(StreamRoutes.supportChatRoute(it, true)) },
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // The avatar actions use the same function objects as the admin posts tab.
                    // Sign-out calls the view model first, then pops back to the previous screen.
                    composable(StreamRoutes.ROUTE_PROFILE) {
                        ProfileScreen(
                            uiState = uiState,
                            onUploadAvatar = UploadMyAvatar(viewModel),
                            onRemoveAvatar = RemoveMyAvatar(viewModel),
                            onSetDeveloperMode = viewModel::setDeveloperMode,
                            onOpenStaffRoom = { navController.navigate(StreamRoutes.ROUTE_STAFF_ROOM) },
                            onSignOut = { viewModel.signOut(); navController.popBackStack() },
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // Reached from the profile, the staff room gets an onBack here, unlike the
                    // admin panel's Staff chat tab.
                    composable(StreamRoutes.ROUTE_STAFF_ROOM) {
                        StaffRoom(viewModel, uiState, onBack = { navController.popBackStack() })
                    }
                    composable(StreamRoutes.ROUTE_REQUESTS) {
                        PublicRequestScreen(
                            uiState = uiState,
                            onSubmitRequest = viewModel::submitRequest,
                            onRefresh = viewModel::refreshRequests,
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // The community's sign-in button opens auth, and a finished sign-in there pops
                    // back to home rather than to the community.
                    composable(StreamRoutes.ROUTE_COMMUNITY) {
                        CommunityScreen(
                            uiState = uiState,
                            onRefresh = viewModel::refreshCommunity,
                            onMarkSeen = viewModel::markCommunitySeen,
                            onToggleLike = viewModel::toggleCommunityLike,
                            onAddComment = viewModel::addCommunityComment,
                            onAddReply = viewModel::addCommunityReply,
                            onDeleteComment = viewModel::deleteCommunityComment,
                            onVote = viewModel::voteCommunityPoll,
                            onSignIn = { navController.navigate(StreamRoutes.ROUTE_AUTH) },
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // The code defaults to empty and the admin flag to false when either is
                    // missing, since == true turns a null into false. The panel opens this route
                    // with true; auth and home open it with false.
                    composable(
                        StreamRoutes.ROUTE_SIGNUP_CHAT,
                        arguments = listOf(navArgument("code") { type = NavType.StringType }, navArgument("isAdmin") { type = NavType.BoolType }),
                    ) { entry ->
                        val code = entry.arguments?.getString("code").orEmpty()
                        val isAdmin = entry.arguments?.getBoolean("isAdmin") == true
                        SignupChatScreen(
                            uiState = uiState,
                            code = code,
                            isAdmin = isAdmin,
                            onRefresh = { viewModel.refreshSignupChat(code, isAdmin) },
                            onSend = { viewModel.sendSignupChatMessage(code, it, isAdmin) },
                            onUpdateStatus = UpdateSignupTicketStatus(viewModel),
                            onContinue = { navController.popBackStack(StreamRoutes.ROUTE_HOME, inclusive = false) },
                            onBack = { navController.popBackStack() },
                        )
                    }
                    // The arguments default the same way as on the signup chat. A user's home
                    // screen opens its own thread under mySupportChatId.
                    composable(
                        StreamRoutes.ROUTE_SUPPORT_CHAT,
                        arguments = listOf(navArgument("chatId") { type = NavType.StringType }, navArgument("isAdmin") { type = NavType.BoolType }),
                    ) { entry ->
                        val chatId = entry.arguments?.getString("chatId").orEmpty()
                        val isAdmin = entry.arguments?.getBoolean("isAdmin") == true
                        // Each callback binds chatId and isAdmin, so the screen passes only what
                        // the user entered. A call started here uses the chat id as both room and
                        // target. liveCallOfMyRooms compares the target with a user's own chat id,
                        // so a call an admin starts in a thread shows on that user's banner. The
                        // title is the user's name only for an admin with an active chat loaded;
                        // otherwise it is "Support call".
                        SupportChatScreen(
                            uiState = uiState,
                            chatId = chatId,
                            isAdmin = isAdmin,
                            onRefresh = { viewModel.refreshSupportChat(chatId) },
                            onMarkSeen = { viewModel.markSupportChatSeen(chatId, isAdmin) },
                            onSend = { text, replyTo -> viewModel.sendSupportMessage(chatId, text, isAdmin, replyTo = replyTo) },
                            onSendPhoto = { ctx, uri -> viewModel.uploadChatPhoto(ctx, uri, chatId, isAdmin) },
                            onReact = { messageId, emoji -> viewModel.reactToSupportMessage(chatId, messageId, emoji) },
                            onUnsend = { viewModel.unsendSupportMessage(chatId, it) },
                            onHide = viewModel::hideMessageForMe,
                            onBack = { navController.popBackStack() },
                            onStartCall = {
                                val title = uiState.activeSupportChat?.userName?.takeIf { isAdmin } ?: "Support call"
                                viewModel.joinCall(ActiveCallSession(roomId = chatId, title = title, targetChatId = chatId))
                            },
                        )
                    }
                }
            }
            // Drawn after the column, the call screen lies over the banner and every route while
            // joinedCallSession is set.
            val joined = uiState.joinedCallSession
            if (joined != null) {
                // Keyed by room id: joining a different room disposes the call screen and builds a
                // fresh one, while new state for the same room keeps it.
                key(joined.roomId) {
                    // A user with no account joins as "Guest", and the peer id is always the
                    // support chat id.
                    MessengerCallScreen(
                        callSession = joined.titledFor(myUid),
                        myPeerId = viewModel.mySupportChatId,
                        myDisplayName = uiState.currentUser?.displayName ?: "Guest",
                        onLeaveCall = viewModel::leaveCall,
                        onPollSession = viewModel::pollJoinedCall,
                    )
                }
            }
            // Shown only once the popup config has loaded and while it has not yet been shown. The
            // third argument is the view model's callback for recording that it was shown.
            LaunchFollowAdminPopup(uiState.socialPopupConfig, uiState.isSocialPopupConfigLoaded && !uiState.hasShownLaunchSocialPopup, viewModel::markLaunchSocialPopupShown)
            // Placed last so it draws above the call screen, at the bottom edge and clear of the
            // navigation bar.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }
    }
}

// In a one-to-one call the caller stored the partner's name as the title; the other side sees the caller's.
private fun ActiveCallSession.titledFor(myUid: String) = if (!isGroupCall && hostUid != myUid) copy(title = hostName) else this

// The first live call not dismissed in one of the user's rooms: a call to the user's own chat,
// and for staff a call in a staff group or in one of their direct rooms.
private fun liveCallOfMyRooms(state: StreamUiState, myChatId: String): ActiveCallSession? {
    // Staff are users whose role allows developer mode; a guest never counts as staff.
    val isStaff = state.currentUser?.role?.canUseDeveloperMode == true
    // The first matching call in activeCalls order wins, after calls in dismissed rooms are
    // skipped. For example, if the first call is dismissed and the second targets this user's chat
    // id, the second one shows. A staff member also sees calls in any loaded staff group and in
    // any direct room they are a member of.
    return state.activeCalls.firstOrNull { call ->
        call.roomId !in state.dismissedCallRoomIds && (
            call.targetChatId == myChatId ||
                isStaff && (state.staffGroups.any { it.id == call.roomId } || StaffGroupRoom.isMemberOfDirectRoom(call.roomId, myChatId))
            )
    }
}

/**
 * A one-row card; the test tags let UI tests find the banner and its two buttons.
 */
@Composable
private fun LiveCallBanner(call: ActiveCallSession, onJoin: () -> Unit, onDismiss: () -> Unit) {
    // The 12dp padding comes after the status bar inset, so the card sits 12dp below the status
    // bar and 12dp in from each side.
    Surface(
        modifier = Modifier.statusBarsPadding().padding(12.dp).fillMaxWidth().testTag("call_banner"),
        shape = RoundedCornerShape(18.dp),
        color = oledSurfaceElevated,
        border = BorderStroke(1.dp, oledBorder),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The text column takes the width that the two buttons leave.
            Column(Modifier.weight(1f)) {
                // A blank title reads "Call".
                Text(call.title.ifBlank { "Call" }, style = MaterialTheme.typography.titleSmall.copy(color = textPrimary, fontWeight = FontWeight.Bold))
                // The second line joins the call type's label and the host's name with a bullet.
                Text("${call.callType.label} • ${call.hostName}", style = MaterialTheme.typography.labelSmall.copy(color = textMuted))
            }
            // Dismiss and Join only report the tap to the caller.
            IconButton(onClick = onDismiss, modifier = Modifier.testTag("call_banner_dismiss")) {
                MessengerChatComponentsSingletons.declineCallIcon()
            }
            Button(onClick = onJoin, modifier = Modifier.testTag("call_banner_join")) {
                Text("Join")
            }
        }
    }
}
