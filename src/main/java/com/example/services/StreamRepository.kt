/*
 * Gives the app's screens a single entry point to three services: the realtime database service,
 * the auth service and the image upload service. Almost every method forwards its arguments
 * unchanged and returns the service's result, so paths, validation and token checks all happen in
 * those services. Only a few methods combine calls: fetchAll runs five reads at once, signIn and
 * signUp chain auth, profile read and profile write, refreshSessionAndRole absorbs failures, and
 * updateUserAvatar writes the profile before updating posts. The repository holds no state beyond
 * the three service instances, and it caches nothing, so every fetch reaches the service.
 */
package com.example.services

import android.content.Context
import android.net.Uri
import com.example.models.ActiveCallSession
import com.example.models.AnonymousVisitorItem
import com.example.models.AuthUser
import com.example.models.CallType
import com.example.models.CategoryItem
import com.example.models.CommunityPostItem
import com.example.models.MovieItem
import com.example.models.MovieRequestItem
import com.example.models.RequestStatus
import com.example.models.SignupRequestStatus
import com.example.models.SignupRequestTicket
import com.example.models.SocialPopupConfig
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.models.SupportChatThread
import com.example.models.TagItem
import com.example.models.TeamDirectSummary
import com.example.models.UserAccountItem
import com.example.models.UserRole
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Each constructor default builds a new service instance, so two repositories created with
 * defaults do not share services; pass instances in to share them or to substitute test doubles.
 */
class StreamRepository(
    val firebaseService: FirebaseRtdbService = FirebaseRtdbService(),
    private val authService: FirebaseAuthService = FirebaseAuthService(),
    private val imgBbService: ImgBbService = ImgBbService()
) {
    /**
     * Fetches movies, categories, tags, requests and community posts concurrently.
     */
    suspend fun fetchAll(): StreamSnapshot = coroutineScope {
        // The five reads start together inside coroutineScope, so the wait is roughly the slowest
        // single read rather than the sum of all five. If any read throws, the scope cancels the
        // other four and fetchAll rethrows, so callers never get a partial snapshot.
        val moviesDeferred = async { MoviesDeferred(this@StreamRepository).fetch() }
        val catsDeferred = async { CategoriesDeferred(this@StreamRepository).fetch() }
        val tagsDeferred = async { TagsDeferred(this@StreamRepository).fetch() }
        val reqDeferred = async { RequestsDeferred(this@StreamRepository).fetch() }
        val postsDeferred = async { PostsDeferred(this@StreamRepository).fetch() }
        
        // The results are passed by position, so their order here must follow the parameter order
        // of StreamSnapshot.
        StreamSnapshot(
            moviesDeferred.await(),
            catsDeferred.await(),
            tagsDeferred.await(),
            reqDeferred.await(),
            postsDeferred.await()
        )
    }

    /**
     * Single-collection reads let a screen refresh one list without paying for the other four
     * reads in fetchAll.
     */
    suspend fun fetchMovies(): List<MovieItem> {
        return firebaseService.fetchMovies()
    }

    suspend fun fetchCategories(): List<CategoryItem> {
        return firebaseService.fetchCategories()
    }

    suspend fun fetchTags(): List<TagItem> {
        return firebaseService.fetchTags()
    }

    suspend fun fetchRequests(): List<MovieRequestItem> {
        return firebaseService.fetchRequests()
    }

    suspend fun fetchCommunityPosts(): List<CommunityPostItem> {
        return firebaseService.fetchCommunityPosts()
    }

    /**
     * The token is nullable and defaults to null, and it is forwarded as is; the service decides
     * what a missing token means.
     */
    suspend fun saveCommunityPost(post: CommunityPostItem, authToken: String? = null): String {
        return firebaseService.saveCommunityPost(post, authToken)
    }

    suspend fun deleteCommunityPost(id: String, authToken: String? = null) {
        firebaseService.deleteCommunityPost(id, authToken)
    }

    /**
     * Unlike saving or deleting a post, liking requires a non-null token, as do commenting,
     * replying and deleting comments.
     */
    suspend fun toggleCommunityLike(postId: String, uid: String, like: Boolean, authToken: String) {
        firebaseService.toggleCommunityPostLike(postId, uid, like, authToken)
    }

    suspend fun addCommunityComment(
        postId: String, uid: String, authorName: String, authorAvatarUrl: String, authorRole: UserRole, text: String, authToken: String
    ): String {
        return firebaseService.addCommunityComment(postId, uid, authorName, authorAvatarUrl, authorRole, text, authToken)
    }

    suspend fun addCommunityReply(
        postId: String, commentId: String, uid: String, authorName: String, authorAvatarUrl: String, authorRole: UserRole, text: String, authToken: String
    ): String {
        return firebaseService.addCommunityReply(postId, commentId, uid, authorName, authorAvatarUrl, authorRole, text, authToken)
    }

    suspend fun deleteCommunityComment(postId: String, commentId: String, authToken: String) {
        firebaseService.deleteCommunityComment(postId, commentId, authToken)
    }

    /**
     * Voting takes an optional token like post saving, and the option index reaches the service
     * without a range check here.
     */
    suspend fun voteCommunityPoll(postId: String, voterId: String, voterName: String, optionIndex: Int, authToken: String? = null) {
        firebaseService.voteCommunityPoll(postId, voterId, voterName, optionIndex, authToken)
    }

    suspend fun saveMovie(movie: MovieItem, authToken: String? = null): String {
        return firebaseService.saveMovie(movie, authToken)
    }

    suspend fun deleteMovie(id: String, authToken: String? = null) {
        firebaseService.deleteMovie(id, authToken)
    }

    /**
     * The order value is not validated or adjusted here, so duplicate or negative orders reach the
     * service unchanged.
     */
    suspend fun addCategory(name: String, group: String, order: Int, authToken: String? = null): String {
        return firebaseService.addCategory(name, group, order, authToken)
    }

    suspend fun deleteCategory(id: String, authToken: String? = null) {
        firebaseService.deleteCategory(id, authToken)
    }

    /**
     * Seeds the default categories, given the existing ones.
     */
    suspend fun seedDefaultCategories(existing: List<CategoryItem>, authToken: String? = null) {
        // The repository does not read the existing list; it only hands it to the service so the
        // service can compare it with the defaults.
        firebaseService.seedDefaultCategories(existing, authToken)
    }

    suspend fun addTag(name: String, authToken: String? = null): String {
        return firebaseService.addTag(name, authToken)
    }

    suspend fun deleteTag(id: String, authToken: String? = null) {
        firebaseService.deleteTag(id, authToken)
    }

    /**
     * Seeds the default tags, given the existing ones.
     */
    suspend fun seedDefaultTags(existing: List<TagItem>, authToken: String? = null) {
        firebaseService.seedDefaultTags(existing, authToken)
    }

    /**
     * postRequest is the only request operation with no token parameter at all, so it can be
     * called without a signed-in user.
     */
    suspend fun postRequest(name: String, message: String): String {
        return firebaseService.postRequest(name, message)
    }

    suspend fun updateRequest(id: String, status: RequestStatus, adminReply: String, authToken: String? = null) {
        firebaseService.updateRequest(id, status, adminReply, authToken)
    }

    suspend fun deleteRequest(id: String, authToken: String? = null) {
        firebaseService.deleteRequest(id, authToken)
    }

    // --- Identity & user profile methods ---

    fun isFirebaseAuthConfigured(): Boolean {
        // This is a plain check, not a suspend function, so it can run before any sign-in attempt.
        return authService.isConfigured()
    }

    suspend fun signIn(email: String, password: String): AuthUser {
        // If authentication throws, nothing else runs and signIn throws the same error.
        val authUser = authService.signInWithEmailPassword(email, password)
        // The profile is read with the token just issued, so it reflects the stored record and not
        // the local sign-in input.
        val profile = firebaseService.fetchUserProfile(authUser.uid, authUser.email, authUser.displayName, authUser.idToken)
        // Display name, role and avatar come from the stored profile, and uid, email and token
        // come from the auth result. For example, if auth returns the name "a" but the profile
        // holds "b", the returned user carries "b".
        val resolvedUser = authUser.copy(displayName = profile.displayName, role = profile.role, avatarUrl = profile.avatarUrl)
        // The merged user is written back, so the stored role is the role just read and not
        // whatever role the auth result carries. If this write throws, signIn throws even though
        // authentication succeeded.
        firebaseService.upsertUserProfile(resolvedUser.uid, resolvedUser.email, resolvedUser.displayName, resolvedUser.role, resolvedUser.avatarUrl, resolvedUser.idToken)
        return resolvedUser
    }

    /**
     * Follows the same create, read, merge and write sequence as signIn, starting from the newly
     * created account.
     */
    suspend fun signUp(displayName: String, email: String, password: String): AuthUser {
        val authUser = authService.signUpWithEmailPassword(displayName, email, password)
        val profile = firebaseService.fetchUserProfile(authUser.uid, authUser.email, authUser.displayName, authUser.idToken)
        val resolvedUser = authUser.copy(displayName = profile.displayName, role = profile.role, avatarUrl = profile.avatarUrl)
        firebaseService.upsertUserProfile(resolvedUser.uid, resolvedUser.email, resolvedUser.displayName, resolvedUser.role, resolvedUser.avatarUrl, resolvedUser.idToken)
        return resolvedUser
    }

    /**
     * Refreshes the session and reloads the user's profile (display name, role, avatar).
     * Falls back to the saved user or the unchanged profile when a step fails.
     */
    suspend fun refreshSessionAndRole(savedUser: AuthUser): AuthUser {
        // Any failure to refresh falls back to the saved user. The profile read that follows then
        // uses the saved token, which may no longer be accepted.
        val refreshedUser = try {
            authService.refreshSession(savedUser)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            savedUser
        }
        // A failed profile read becomes null rather than an error, so neither step's failure makes
        // this method throw; a cancellation still ends it.
        val fetchedProfile = try {
            firebaseService.fetchUserProfile(refreshedUser.uid, refreshedUser.email, refreshedUser.displayName, refreshedUser.idToken)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        // Only a successful read replaces name, role and avatar. Unlike signIn, nothing is written
        // back to the profile here.
        if (fetchedProfile != null) {
            return refreshedUser.copy(displayName = fetchedProfile.displayName, role = fetchedProfile.role, avatarUrl = fetchedProfile.avatarUrl)
        }
        return refreshedUser
    }

    /**
     * Listing all users and the account changes below require a non-null token.
     */
    suspend fun fetchAllUsers(authToken: String): List<UserAccountItem> {
        return firebaseService.fetchAllUsers(authToken)
    }

    suspend fun updateUserRole(targetUid: String, newRole: UserRole, authToken: String) {
        firebaseService.updateUserRole(targetUid, newRole, authToken)
    }

    suspend fun updateUserDisplayName(targetUid: String, newDisplayName: String, authToken: String) {
        firebaseService.updateUserDisplayName(targetUid, newDisplayName, authToken)
    }

    /**
     * The two writes run in order and are not rolled back. If the profile write throws, the posts
     * are left untouched; if the post sync throws, the profile already holds the new avatar.
     */
    suspend fun updateUserAvatar(targetUid: String, newAvatarUrl: String, authToken: String) {
        // Update the user's profile avatar
        firebaseService.updateUserAvatar(targetUid, newAvatarUrl, authToken)
        // Then propagate the new avatar to the user's posts
        firebaseService.syncAuthorAvatarOnPosts(targetUid, newAvatarUrl, authToken)
    }

    /**
     * The uid and token pass straight through, and nothing here cleans up the user's posts or
     * chats.
     */
    suspend fun deleteUserAccount(targetUid: String, authToken: String) {
        firebaseService.deleteUserAccount(targetUid, authToken)
    }

    // --- Interactive ticketing & conversation methods ---

    suspend fun createSignupTicket(code: String): SignupRequestTicket {
        // There is no token parameter, so a ticket can be created before any account exists.
        return firebaseService.createSignupTicket(code)
    }

    suspend fun fetchSignupTicket(code: String, authToken: String? = null): SignupRequestTicket? {
        return firebaseService.fetchSignupTicket(code, authToken)
    }

    suspend fun fetchAllSignupTickets(authToken: String? = null): List<SignupRequestTicket> {
        return firebaseService.fetchAllSignupTickets(authToken)
    }

    /**
     * senderRole defaults to USER and the avatar to empty. isFromAdmin is independent of
     * senderRole, so callers must keep the two consistent.
     */
    suspend fun sendSignupChatMessage(
        code: String,
        text: String,
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole = UserRole.USER,
        senderAvatarUrl: String = "",
        authToken: String? = null
    ): String {
        return firebaseService.sendSignupChatMessage(
            code, text, isFromAdmin, senderName, senderRole, senderAvatarUrl, authToken
        )
    }

    /**
     * Changing a ticket's status requires a token, and the admin's name, role and avatar are
     * forwarded for the service to record.
     */
    suspend fun updateSignupTicketStatus(
        code: String,
        status: SignupRequestStatus,
        adminName: String,
        adminRole: UserRole,
        adminAvatarUrl: String,
        authToken: String
    ) {
        firebaseService.updateSignupTicketStatus(code, status, adminName, adminRole, adminAvatarUrl, authToken)
    }

    /**
     * The uid is forwarded together with the ticket code, with no check here on the ticket's
     * current status.
     */
    suspend fun linkApprovedUidToSignupTicket(code: String, uid: String, authToken: String? = null) {
        firebaseService.linkApprovedUidToSignupTicket(code, uid, authToken)
    }

    /**
     * The caller supplies seenAt, because this repository never reads a clock; isAdmin tells the
     * service which side is marking the chat as seen.
     */
    suspend fun markSignupChatSeen(code: String, isAdmin: Boolean, seenAt: Long, authToken: String? = null) {
        firebaseService.markSignupChatSeen(code, isAdmin, seenAt, authToken)
    }

    suspend fun deleteSignupTicket(code: String, authToken: String) {
        firebaseService.deleteSignupTicket(code, authToken)
    }

    /**
     * The thread is fetched by chatId with an optional token, the same way signup tickets are
     * fetched by code.
     */
    suspend fun fetchSupportChatThread(chatId: String, authToken: String? = null): SupportChatThread? {
        return firebaseService.fetchSupportChatThread(chatId, authToken)
    }

    suspend fun fetchAllSupportChatThreads(authToken: String? = null): List<SupportChatThread> {
        return firebaseService.fetchAllSupportChatThreads(authToken)
    }

    /**
     * Several defaulted parameters come before required ones, so callers that skip imageUrl or the
     * reply fields must use named arguments for everything after them.
     */
    suspend fun sendSupportChatMessage(
        chatId: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        isFromAdmin: Boolean,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        userName: String,
        userEmail: String,
        userAvatarUrl: String,
        authToken: String? = null
    ): String {
        // The arguments are forwarded in declaration order, and an empty imageUrl or reply field
        // is passed as is.
        return firebaseService.sendSupportChatMessage(
            chatId, text, imageUrl, replyToText, replyToSender, isFromAdmin, senderName, senderRole, senderAvatarUrl, userName, userEmail, userAvatarUrl, authToken
        )
    }

    /**
     * unsentBy is forwarded so the service can record who withdrew the message; the message id is
     * not checked here.
     */
    suspend fun unsendSupportChatMessage(chatId: String, messageId: String, unsentBy: String, authToken: String? = null) {
        firebaseService.unsendSupportChatMessage(chatId, messageId, unsentBy, authToken)
    }

    /**
     * reactorKey identifies the reacting party to the service, and emoji is forwarded unchanged.
     */
    suspend fun reactToSupportChatMessage(chatId: String, messageId: String, reactorKey: String, emoji: String, authToken: String? = null) {
        firebaseService.reactToSupportChatMessage(chatId, messageId, reactorKey, emoji, authToken)
    }

    suspend fun markSupportChatSeen(chatId: String, isAdmin: Boolean, seenAt: Long, authToken: String? = null) {
        firebaseService.markSupportChatSeen(chatId, isAdmin, seenAt, authToken)
    }

    /**
     * Deleting a whole thread requires a non-null token, unlike the per-message operations above.
     */
    suspend fun deleteSupportChatThread(chatId: String, authToken: String) {
        firebaseService.deleteSupportChatThread(chatId, authToken)
    }

    /**
     * Groups are read with an optional token, and the list is returned exactly as the service
     * builds it.
     */
    suspend fun fetchStaffGroups(authToken: String? = null): List<StaffGroupRoom> {
        return firebaseService.fetchStaffGroups(authToken)
    }

    suspend fun createStaffGroup(
        name: String,
        description: String,
        createdByUid: String,
        createdByName: String,
        authToken: String? = null
    ): StaffGroupRoom {
        // The creator's uid and name are forwarded so the service can store them on the new group.
        return firebaseService.createStaffGroup(name, description, createdByUid, createdByName, authToken)
    }

    suspend fun deleteStaffGroup(groupId: String, authToken: String? = null) {
        firebaseService.deleteStaffGroup(groupId, authToken)
    }

    /**
     * "main_staff_room" is the default group in five staff chat methods. Changing it in one place
     * without the others would send reads and writes to different groups.
     */
    suspend fun fetchStaffChatMessages(groupId: String = "main_staff_room", authToken: String? = null): List<StaffChatMessage> {
        return firebaseService.fetchStaffChatMessages(groupId, authToken)
    }

    /**
     * groupId is the first parameter and has a default, so callers relying on the default must
     * name every argument that follows.
     */
    suspend fun sendStaffChatMessage(
        groupId: String = "main_staff_room",
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        senderAvatarUrl: String,
        text: String,
        imageUrl: String = "",
        replyToText: String = "",
        replyToSender: String = "",
        authToken: String? = null
    ): String {
        return firebaseService.sendStaffChatMessage(groupId, senderUid, senderName, senderRole, senderAvatarUrl, text, imageUrl, replyToText, replyToSender, authToken)
    }

    suspend fun unsendStaffChatMessage(groupId: String = "main_staff_room", messageId: String, unsentBy: String, authToken: String? = null) {
        firebaseService.unsendStaffChatMessage(groupId, messageId, unsentBy, authToken)
    }

    suspend fun reactToStaffChatMessage(groupId: String = "main_staff_room", messageId: String, reactorKey: String, emoji: String, authToken: String? = null) {
        firebaseService.reactToStaffChatMessage(groupId, messageId, reactorKey, emoji, authToken)
    }

    suspend fun deleteStaffChatMessage(groupId: String = "main_staff_room", messageId: String, authToken: String? = null) {
        firebaseService.deleteStaffChatMessage(groupId, messageId, authToken)
    }

    /**
     * myUid tells the service whose direct conversations to summarise.
     */
    suspend fun fetchTeamDirectSummaries(myUid: String, authToken: String? = null): List<TeamDirectSummary> {
        return firebaseService.fetchTeamDirectSummaries(myUid, authToken)
    }

    /**
     * updatedAt is supplied by the caller like the seen timestamps, so summaries ordered by it
     * depend on the caller's clock.
     */
    suspend fun updateTeamDirectSummary(
        roomId: String,
        senderUid: String,
        senderName: String,
        senderRole: UserRole,
        recipientUid: String,
        recipientName: String,
        lastMessageText: String,
        updatedAt: Long,
        authToken: String? = null
    ) {
        firebaseService.updateTeamDirectSummary(roomId, senderUid, senderName, senderRole, recipientUid, recipientName, lastMessageText, updatedAt, authToken)
    }

    // --- Call session methods ---

    suspend fun startOrJoinCallSession(
        roomId: String,
        title: String,
        callType: CallType,
        isGroupCall: Boolean,
        targetChatId: String,
        hostUid: String,
        hostName: String,
        hostRole: UserRole,
        peerId: String,
        peerLabel: String,
        authToken: String? = null
    ): ActiveCallSession? {
        // The service decides whether the room is started or joined; the repository only passes
        // the host and peer details through.
        return firebaseService.startOrJoinCallSession(roomId, title, callType, isGroupCall, targetChatId, hostUid, hostName, hostRole, peerId, peerLabel, authToken.orEmpty())
    }

    /**
     * A null result, meaning no active session, is returned unchanged, so callers must handle the
     * case where no call is running.
     */
    suspend fun fetchActiveCallSession(roomId: String, authToken: String? = null): ActiveCallSession? {
        return firebaseService.fetchActiveCallSession(roomId, authToken)
    }

    suspend fun fetchAllActiveCalls(authToken: String? = null): List<ActiveCallSession> {
        return firebaseService.fetchAllActiveCalls(authToken)
    }

    /**
     * The repository schedules nothing, so the caller must call this repeatedly while a call is in
     * progress.
     */
    suspend fun touchCallHeartbeat(roomId: String, authToken: String? = null) {
        firebaseService.touchCallHeartbeat(roomId, authToken)
    }

    /**
     * endForEveryone is forwarded unchanged, letting the service decide whether the peer alone
     * leaves or the whole session ends.
     */
    suspend fun leaveCallSession(roomId: String, peerId: String, endForEveryone: Boolean, authToken: String? = null) {
        firebaseService.leaveCallSession(roomId, peerId, endForEveryone, authToken)
    }

    // --- Social popup config and anonymous visitor methods ---

    suspend fun fetchSocialPopupConfig(): SocialPopupConfig {
        // The read takes no token, so the config can be loaded before sign-in.
        return firebaseService.fetchSocialPopupConfig()
    }

    /**
     * The service's return value is passed back, so callers can use it in place of the config they
     * submitted.
     */
    suspend fun saveSocialPopupConfig(config: SocialPopupConfig, authToken: String): SocialPopupConfig {
        return firebaseService.saveSocialPopupConfig(config, authToken)
    }

    /**
     * Registration takes no token, while listing visitors below requires one.
     */
    suspend fun registerAnonymousVisitor(visitorId: String, firstSeenAt: Long) {
        firebaseService.registerAnonymousVisitor(visitorId, firstSeenAt)
    }

    suspend fun fetchAnonymousVisitors(authToken: String): List<AnonymousVisitorItem> {
        return firebaseService.fetchAnonymousVisitors(authToken)
    }

    /**
     * Deleting a visitor takes an optional token, like the other deletions in this repository.
     */
    suspend fun deleteAnonymousVisitor(visitorId: String, authToken: String? = null) {
        firebaseService.deleteAnonymousVisitor(visitorId, authToken)
    }

    /**
     * This is a plain check, not a suspend function, so a screen can decide whether to offer
     * uploads before calling uploadPoster.
     */
    fun isImgBbConfigured(): Boolean {
        return imgBbService.isConfigured()
    }

    /**
     * Context and Uri go to the upload service, and onProgress receives whatever Float values that
     * service reports. The returned String comes from the service unchanged.
     */
    suspend fun uploadPoster(context: Context, imageUri: Uri, onProgress: (Float) -> Unit): String {
        return imgBbService.uploadPoster(context, imageUri, onProgress)
    }
}
