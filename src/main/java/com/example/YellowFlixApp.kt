/*
 * The app's root: gets the StreamViewModel, collects its state and navigates by StreamRoutes,
 * handing each screen's callbacks to the view model or to the function objects beside this file.
 * A snackbar shows the view model's messages over every screen.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.screens.AuthScreen
import com.example.screens.HomeBrowseScreen
import com.example.screens.PublicRequestScreen
import com.example.screens.SignupChatScreen
import com.example.screens.SupportChatScreen
import com.example.screens.WatchPlayerScreen
import com.example.ui.theme.YellowFlixTheme
import com.example.ui.theme.oledBackground
import com.example.viewmodel.StreamViewModel

@Composable
fun YellowFlixApp() {
    val viewModel: StreamViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val navController = rememberNavController()
    val snackbarHostState = remember { SnackbarHostState() }
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let {
            viewModel.clearSnackbar()
            snackbarHostState.showSnackbar(it)
        }
    }
    LaunchedEffect(uiState.errorMessage) { uiState.errorMessage?.let { snackbarHostState.showSnackbar(it) } }

    YellowFlixTheme {
        Box(Modifier.fillMaxSize().background(oledBackground)) {
            NavHost(navController = navController, startDestination = StreamRoutes.ROUTE_HOME) {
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
                composable(StreamRoutes.ROUTE_HOME) {
                    HomeBrowseScreen(
                        uiState = uiState,
                        onSearchQueryChange = viewModel::setSearchQuery,
                        onMediaFilterChange = viewModel::setMediaFilter,
                        onCategorySelected = viewModel::selectCategory,
                        onRetry = viewModel::refresh,
                        onOpenMovie = { navController.navigate(StreamRoutes.watchRoute(it.id)) },
                        // The community, profile and admin screens come with their own routes.
                        onOpenCommunity = {},
                        // A guest waiting on a signup chats about it; everyone else has a support thread.
                        onOpenChat = {
                            val pending = uiState.pendingSignup
                            navController.navigate(
                                if (uiState.currentUser == null && pending != null) StreamRoutes.signupChatRoute(pending.code, false)
                                else StreamRoutes.supportChatRoute(viewModel.mySupportChatId, false)
                            )
                        },
                        onOpenRequests = { navController.navigate(StreamRoutes.ROUTE_REQUESTS) },
                        onOpenProfile = { if (uiState.currentUser == null) navController.navigate(StreamRoutes.ROUTE_AUTH) },
                        onOpenAdmin = {},
                    )
                }
                composable(
                    StreamRoutes.ROUTE_WATCH,
                    arguments = listOf(navArgument("movieId") { type = NavType.StringType }),
                ) { entry ->
                    val movieId = entry.arguments?.getString("movieId")
                    uiState.movies.firstOrNull { it.id == movieId }?.let { movie ->
                        WatchPlayerScreen(movie = movie, onBack = { navController.popBackStack() })
                    }
                }
                composable(StreamRoutes.ROUTE_REQUESTS) {
                    PublicRequestScreen(
                        uiState = uiState,
                        onSubmitRequest = viewModel::submitRequest,
                        onRefresh = viewModel::refreshRequests,
                        onBack = { navController.popBackStack() },
                    )
                }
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
                composable(
                    StreamRoutes.ROUTE_SUPPORT_CHAT,
                    arguments = listOf(navArgument("chatId") { type = NavType.StringType }, navArgument("isAdmin") { type = NavType.BoolType }),
                ) { entry ->
                    val chatId = entry.arguments?.getString("chatId").orEmpty()
                    val isAdmin = entry.arguments?.getBoolean("isAdmin") == true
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
                    )
                }
            }
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter).navigationBarsPadding())
        }
    }
}
