package com.example.viewmodel

import com.example.models.ActiveCallSession
import com.example.models.AnonymousVisitorItem
import com.example.models.AuthUser
import com.example.models.CategoryItem
import com.example.models.CommunityPostItem
import com.example.models.MediaType
import com.example.models.MovieItem
import com.example.models.MovieRequestItem
import com.example.models.PendingLocalSignup
import com.example.models.RequestStatus
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.SocialPopupConfig
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.models.StreamDefaults
import com.example.models.SupportChatThread
import com.example.models.TagItem
import com.example.models.TeamDirectSummary
import com.example.models.UserAccountItem
import com.example.models.UserRole

data class StreamUiState(
    val movies: List<MovieItem> = emptyList(),
    val categories: List<CategoryItem> = emptyList(),
    val tags: List<TagItem> = emptyList(),
    val requests: List<MovieRequestItem> = emptyList(),
    val communityPosts: List<CommunityPostItem> = emptyList(),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isCommunityLoading: Boolean = true,
    val isCommunityRefreshing: Boolean = false,
    val isRequestsLoading: Boolean = true,
    val isRequestsRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val snackbarMessage: String? = null,

    val selectedCategory: String = "Home",
    val mediaFilter: MediaFilter = MediaFilter.ALL,
    val searchQuery: String = "",
    val isSearchExpanded: Boolean = false,

    val currentUser: AuthUser? = null,
    val pendingSignup: PendingLocalSignup? = null,
    val activeSignupTicket: SignupRequestTicket? = null,
    val signupRequests: List<SignupRequestTicket> = emptyList(),
    val isSignupRequestsLoading: Boolean = false,
    val isFinalizingApprovedSignup: Boolean = false,
    val savingId: String? = null,

    val supportChatThreads: List<SupportChatThread> = emptyList(),
    val activeSupportChat: SupportChatThread? = null,
    val mySupportChatThread: SupportChatThread? = null,
    val isSupportChatsLoading: Boolean = false,

    val staffChatMessages: List<StaffChatMessage> = emptyList(),
    val staffGroups: List<StaffGroupRoom> = listOf(StaffGroupRoom()),
    val teamDirectSummaries: List<TeamDirectSummary> = emptyList(),
    val selectedStaffGroupId: String = "main_staff_room",
    val isStaffChatLoading: Boolean = false,
    val lastSeenStaffChatTs: Long = 0L,
    // 가려진 채팅 메시지 ID 목록.
    val hiddenMessageIds: Set<String> = emptySet(),
    // 채팅 이미지 업로드 진행 중 플래그
    val isUploadingChatPhoto: Boolean = false,

    // 진행 중인 통화 세션 목록
    val activeCalls: List<ActiveCallSession> = emptyList(),
    // 현재 사용자가 입장한 세션
    val joinedCallSession: ActiveCallSession? = null,
    // 사용자가 닫은 콜 룸 ID 목록
    val dismissedCallRoomIds: Set<String> = emptySet(),

    val developerModeEnabled: Boolean = false,
    val teamUsers: List<UserAccountItem> = emptyList(),
    /**
     * 비로그인 방문자 목록.
     */
    val anonymousVisitors: List<AnonymousVisitorItem> = emptyList(),
    val isUsersLoading: Boolean = false,
    val isAuthBusy: Boolean = false,
    val authError: String? = null,

    val isSaving: Boolean = false,
    val isUploadingPoster: Boolean = false,
    val uploadProgress: Float = 0f,
    val lastSeenCommunityPostTs: Long = 0L,

    val socialPopupConfig: SocialPopupConfig = SocialPopupConfig(),
    val isSocialPopupConfigLoaded: Boolean = false,
    val hasShownLaunchSocialPopup: Boolean = false
) {
    val effectiveCategories: List<CategoryItem> get() =
        if (categories.isNotEmpty()) categories else StreamDefaults.DEFAULT_CATEGORIES

    val effectiveTags: List<String> get() =
        if (tags.isNotEmpty()) tags.map { it.name } else StreamDefaults.DEFAULT_TAGS
        
    val filteredMovies: List<MovieItem>
        get() {
            val query = searchQuery.trim().lowercase()
            return movies.filter { item ->
                val typeMatch = when (mediaFilter) {
                    MediaFilter.ALL -> true
                    MediaFilter.MOVIES -> item.type == MediaType.MOVIE
                    MediaFilter.SERIES -> item.type == MediaType.SERIES
                }
                // 전체 보기용 카테고리는 카테고리/태그 필터를 건너뛴다
                val categoryMatch = when {
                    selectedCategory.equals("Ground Movie", ignoreCase = true) -> true
                    selectedCategory.equals("Home", ignoreCase = true) -> true
                    selectedCategory.equals("Latest", ignoreCase = true) -> true
                    else -> {
                        item.categories.any { it.equals(selectedCategory, ignoreCase = true) } ||
                        item.tags.any { it.equals(selectedCategory, ignoreCase = true) }
                    }
                }
                val searchMatch = query.isEmpty() || listOf(item.title, item.slug, item.year).any {
                    it.lowercase().contains(query)
                } || item.categories.any { it.lowercase().contains(query) } || item.tags.any { it.lowercase().contains(query) }
                
                typeMatch && categoryMatch && searchMatch
            }
        }

    val totalMoviesCount: Int get() = movies.count { it.type == MediaType.MOVIE }
    val totalSeriesCount: Int get() = movies.count { it.type == MediaType.SERIES }
    val totalEpisodesCount: Int get() = movies.sumOf { it.episodes.size }
    /** 등록된 유저 수 */
    val registeredUsersCount: Int get() = teamUsers.size
    /** 비로그인 방문자 수 */
    val anonymousUsersCount: Int get() = anonymousVisitors.size
    /** 등록 유저 + 비로그인 방문자 합계 */
    val totalUsersCount: Int get() = registeredUsersCount + anonymousUsersCount
    val pendingRequestsCount: Int get() = requests.count { it.status == RequestStatus.PENDING }
    val pendingSignupsCount: Int get() = signupRequests.count { it.status == SignupRequestStatus.PENDING }
    val unreadSupportChatsCount: Int get() = supportChatThreads.count { it.hasUnreadForAdmin }
    /** 팀 멤버 1:1 DM 채팅 중 새 메시지가 온 스레드 수. */
    val unreadTeamDmCount: Int get() {
        val myUid = currentUser?.uid.orEmpty()
        // 새 메시지 = 본인이 보낸 게 아니면서 마지막으로 본 시점보다 updatedAt 이 최신
        return teamDirectSummaries.count { summary ->
            summary.lastSenderUid != myUid && summary.updatedAt > lastSeenStaffChatTs
        }
    }
    /**
     * 그룹 메시지 + 1:1 DM 스레드 합계.
     * 본인이 보낸 메시지는 제외.
     */
    val unreadStaffChatCount: Int get() {
        val myUid = currentUser?.uid.orEmpty()
        val groupUnread = staffChatMessages.count { message ->
            message.senderUid != myUid && message.createdAt > lastSeenStaffChatTs
        }
        return unreadTeamDmCount + groupUnread
    }
    val hasUnreadUserChat: Boolean get() = mySupportChatThread?.hasUnreadForUser == true || (currentUser == null && activeSignupTicket?.hasUnreadForUser == true)
    /** 새 커뮤니티 게시글이 마지막 확인 이후 도착했는지. */
    val hasUnreadCommunityPosts: Boolean get() {
        val newestTs = communityPosts.maxOfOrNull { it.createdAt } ?: 0L
        return newestTs > 0L && newestTs > lastSeenCommunityPostTs
    }
    val userRole: UserRole get() = currentUser?.role ?: UserRole.USER
    val canToggleDeveloperMode: Boolean get() = userRole.canUseDeveloperMode
    val canManageTeam: Boolean get() = userRole.canManageStaff
    val canManageSignups: Boolean get() = userRole.canManageSignups
    val isAdmin: Boolean get() = canToggleDeveloperMode && developerModeEnabled
}
