/*
 * The root's part for the staff room and the Team tab: hands each screen its share of the state
 * and the view model's members, through the function objects beside this file where one exists.
 */
package com.example

import androidx.compose.runtime.Composable
import com.example.screens.admin.AdminStaffRoomScreen
import com.example.screens.admin.AdminTeamScreen
import com.example.viewmodel.StreamUiState
import com.example.viewmodel.StreamViewModel

@Composable
fun StaffRoom(viewModel: StreamViewModel, uiState: StreamUiState, onBack: (() -> Unit)? = null) {
    val refreshTeamUsers = RefreshTeamUsers(viewModel)
    AdminStaffRoomScreen(
        uiState = uiState,
        onRefresh = { viewModel.refreshStaffGroups(); refreshTeamUsers() },
        onSelectGroup = SelectStaffGroup(viewModel),
        onCreateGroup = CreateStaffGroup(viewModel),
        onMarkSeen = MarkStaffChatSeen(viewModel),
        onSendMessage = viewModel::sendStaffMessage,
        onReact = viewModel::reactToStaffMessage,
        onUnsend = viewModel::unsendStaffMessage,
        onStartCall = viewModel::joinCall,
        onBack = onBack,
    )
}

@Composable
fun TeamTab(viewModel: StreamViewModel, uiState: StreamUiState) {
    AdminTeamScreen(
        uiState = uiState,
        onRefresh = RefreshTeamUsers(viewModel),
        onUpdateRole = UpdateMemberRole(viewModel),
        onUpdateDisplayName = UpdateMemberDisplayName(viewModel),
        onRemoveAvatar = RemoveMemberAvatar(viewModel),
        onRemoveUser = RemoveTeamUser(viewModel),
        onRemoveVisitor = RemoveAnonymousVisitor(viewModel),
        onSavePopupConfig = SaveSocialPopupConfig(viewModel),
    )
}
