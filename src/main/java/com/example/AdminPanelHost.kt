/*
 * The admin panel's part of the root: keeps the open tab and the title being edited, and hands
 * each tab's screen its share of the state and the view model's members, mostly through the
 * function objects beside this file.
 */
package com.example

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.example.models.MovieItem
import com.example.screens.admin.AdminCommunityScreen
import com.example.screens.admin.AdminDashboardScreen
import com.example.screens.admin.AdminEditorScreen
import com.example.screens.admin.AdminLibraryScreen
import com.example.screens.admin.AdminPanelScreen
import com.example.screens.admin.AdminRequestsScreen
import com.example.screens.admin.AdminSections
import com.example.screens.admin.AdminSignupRequestsScreen
import com.example.screens.admin.AdminSupportChatsScreen
import com.example.screens.admin.AdminTab
import com.example.screens.admin.AdminTaxonomyScreen
import com.example.viewmodel.StreamUiState
import com.example.viewmodel.StreamViewModel

/**
 * Keeps two pieces of state, the open tab and the movie handed to the editor, and switches on the
 * tab that AdminPanelScreen asks to show. The Library tab writes both, so one tap on a title fills
 * the editor and opens it.
 */
@Composable
fun AdminPanelHost(
    viewModel: StreamViewModel,
    uiState: StreamUiState,
    startTab: String?,
    onOpenSignupChat: (String) -> Unit,
    onOpenSupportChat: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The start tab is matched against the enum names exactly: "LIBRARY" opens Library, while
    // "library", an unknown name or null opens the dashboard. The remember has no key, so a later
    // startTab does not move the tab once it is chosen.
    var tab by remember { mutableStateOf(AdminTab.entries.firstOrNull { it.name == startTab } ?: AdminTab.DASHBOARD) }
    // Null hands the editor no movie; the Library's edit action sets it and the editor's onDone
    // clears it.
    var editing by remember { mutableStateOf<MovieItem?>(null) }

    // The trailing lambda gets the tab to draw; selecting a tab only writes tab, and the
    // recomposition picks the new branch.
    AdminPanelScreen(uiState = uiState, selectedTab = tab, onSelectTab = { tab = it }, onBack = onBack) { shown ->
        when (shown) {
            // The dashboard's refresh reloads the signup tickets through the same kind of function
            // object that the Signups section uses.
            AdminTab.DASHBOARD -> AdminDashboardScreen(uiState, onRefresh = RefreshAllSignupTickets(viewModel))
            // AdminSections passes the index of the chosen label: 0 is the title editor, and any
            // other index is the categories and tags.
            AdminTab.EDITOR -> AdminSections("Title", "Categories & Tags") { section ->
                if (section == 0) {
                    AdminEditorScreen(
                        uiState = uiState,
                        editingMovie = editing,
                        isImgBbConfigured = viewModel.repository.isImgBbConfigured(),
                        onUploadPoster = viewModel::uploadCommunityImage,
                        onSaveMovie = viewModel::saveMovie,
                        onDone = { editing = null },
                    )
                } else {
                    AdminTaxonomyScreen(
                        categories = uiState.categories,
                        tags = uiState.tags,
                        isSaving = uiState.isSaving,
                        onAddCategory = viewModel::addCategory,
                        onDeleteCategory = viewModel::deleteCategory,
                        onAddTag = viewModel::addTag,
                        onDeleteTag = viewModel::deleteTag,
                        onSeedDefaults = SeedDefaults(viewModel),
                    )
                }
            }
            // Setting editing before switching the tab means the editor composes with the chosen
            // movie already in place.
            AdminTab.LIBRARY -> AdminLibraryScreen(
                movies = uiState.movies,
                onEditMovie = { editing = it; tab = AdminTab.EDITOR },
                onDeleteMovie = viewModel::deleteMovie,
            )
            AdminTab.POSTS -> AdminCommunityScreen(
                uiState = uiState,
                isImgBbConfigured = viewModel.repository.isImgBbConfigured(),
                onUploadImage = viewModel::uploadCommunityImage,
                onUploadMyAvatar = UploadMyAvatar(viewModel),
                onRemoveMyAvatar = RemoveMyAvatar(viewModel),
                onSavePost = SaveCommunityPost(viewModel),
                onDeletePost = DeleteCommunityPost(viewModel),
            )
            AdminTab.REQUESTS -> AdminRequestsScreen(
                requests = uiState.requests,
                isSaving = uiState.isSaving,
                onUpdateRequest = UpdateRequestAdmin(viewModel),
                onDeleteRequest = DeleteRequestAdmin(viewModel),
            )
            // Both sections update a signup's status through UpdateSignupTicketStatus. Opening a
            // chat goes to the caller, which navigates to the chat routes with the admin flag set
            // to true.
            AdminTab.SIGNUPS -> AdminSections("Signups", "User Chats") { section ->
                if (section == 0) {
                    AdminSignupRequestsScreen(
                        uiState = uiState,
                        onRefresh = RefreshAllSignupTickets(viewModel),
                        onOpenChat = onOpenSignupChat,
                        onUpdateStatus = UpdateSignupTicketStatus(viewModel),
                        onDeleteTicket = DeleteSignupTicket(viewModel),
                    )
                } else {
                    AdminSupportChatsScreen(
                        uiState = uiState,
                        onRefresh = RefreshAllSupportChatThreads(viewModel),
                        onOpenChat = onOpenSupportChat,
                        onDeleteChat = DeleteSupportChatThread(viewModel),
                        onOpenSignupChat = onOpenSignupChat,
                        onUpdateSignupStatus = UpdateSignupTicketStatus(viewModel),
                    )
                }
            }
            // The Team and Staff chat tabs reuse the composables from the staff room host.
            // StaffRoom gets no onBack here, so it takes its default of null.
            AdminTab.TEAM -> TeamTab(viewModel, uiState)
            AdminTab.STAFF_CHAT -> StaffRoom(viewModel, uiState)
        }
    }
}
