/*
 * Holds the app's whole screen state in one StateFlow and turns user actions into repository calls
 * that write back into it. Each action copies the current StreamUiState inside update, does its
 * network work in viewModelScope, and, for most reloads, keeps the old list when a fetch fails
 * rather than blanking the screen. Most token-bearing admin and staff writes go through
 * launchSignedIn, which raises isSaving. Community and support actions go through launchCommunity
 * or launchSupportAction, which re-read their data afterwards. SessionStore keeps the user, a
 * pending signup and the seen timestamps, so init can restore them before the first refresh and
 * the poll loop start.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.models.ActiveCallSession
import com.example.models.AnonymousVisitorItem
import com.example.models.AuthUser
import com.example.models.CommunityPostItem
import com.example.models.MovieItem
import com.example.models.PendingLocalSignup
import com.example.models.RequestStatus
import com.example.models.SignupRequestStatus
import com.example.models.SocialPopupConfig
import com.example.models.StaffChatMessage
import com.example.models.StaffGroupRoom
import com.example.models.SupportChatMessage
import com.example.models.SupportChatThread
import com.example.models.StreamDefaults
import com.example.models.UserAccountItem
import com.example.models.UserRole
import com.example.services.SessionStore
import com.example.services.StreamRepository
import com.example.services.YellowFlixNotificationManager
import com.example.services.WebViewPrewarmer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.max

/**
 * Pause between live chat notification polls. At 5_000 ms the loop in init makes about twelve
 * polls a minute, plus the time each poll itself takes.
 */
private const val LIVE_POLL_INTERVAL_MS = 5_000L

/**
 * AndroidViewModel, so getApplication() can hand the notification manager a Context in
 * markSupportChatSeen.
 */
class StreamViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The server calls below go through this repository, and the persisted values (user, pending
     * signup, seen marks, hidden ids, guest id) go through sessionStore.
     */
    val repository = StreamRepository()
    val sessionStore = SessionStore(application)
    /**
     * Left public, so code outside the class can write state as well. uiState below is the
     * read-only view of the same flow.
     */
    val _uiState = MutableStateFlow(StreamUiState())
    val uiState: StateFlow<StreamUiState> = _uiState.asStateFlow()

    // Signed-in users chat under their uid, guests under a stored guest id.
    val mySupportChatId: String
        get() = _uiState.value.currentUser?.uid?.takeIf { it.isNotBlank() } ?: sessionStore.getOrCreateGuestChatId()

    /**
     * Order matters here. restoreSession writes currentUser and pendingSignup synchronously before
     * refresh and the poll loop start. The loop then reads whichever user is current on each pass,
     * so a sign-in or sign-out affects the next poll without restarting the loop.
     */
    init {
        restoreSession()
        refresh()
        loadSocialPopupConfig()
        // The loop ends only when viewModelScope is cancelled as the view model is cleared; delay
        // suspends each pass and lets that cancellation in.
        viewModelScope.launch {
            while (true) {
                // this@StreamViewModel is needed because inside launch a plain this is the
                // CoroutineScope, not the view model.
                pollLiveChatNotifications(_uiState.value.currentUser, this@StreamViewModel)
                delay(LIVE_POLL_INTERVAL_MS)
            }
        }
    }

    // --- Catalogue, community, requests ---

    fun refresh() {
        viewModelScope.launch {
            // isRefreshing becomes the inverse of isLoading. While the first load is still running
            // (isLoading true), only the loading state shows; later calls show the refresh
            // indicator instead.
            _uiState.update { it.copy(isRefreshing = !it.isLoading, errorMessage = null) }
            // fetchAll returns one snapshot for every tab, so a single success clears all four
            // loading flags at once. On failure the lists already shown stay, and only the message
            // and flags change.
            runCatching { repository.fetchAll() }
                .onSuccess { snapshot ->
                    _uiState.update {
                        it.copy(
                            movies = snapshot.movies, categories = snapshot.categories, tags = snapshot.tags,
                            requests = snapshot.requests, communityPosts = snapshot.communityPosts,
                            isLoading = false, isRefreshing = false, isCommunityLoading = false, isRequestsLoading = false
                        )
                    }
                    // The prewarm call comes after the state update, so the catalogue reaches the
                    // screen before any host warm-up work starts.
                    WebViewPrewarmer.prewarmVideoHosts(snapshot.movies)
                }
                .onFailure { e -> _uiState.update { it.copy(isLoading = false, isRefreshing = false, errorMessage = e.message ?: "Could not load the catalogue") } }
        }
    }

    /**
     * These three setters only store the choice in state; nothing is filtered or fetched here.
     */
    fun setSearchQuery(query: String) = _uiState.update { it.copy(searchQuery = query) }

    fun setMediaFilter(filter: MediaFilter) = _uiState.update { it.copy(mediaFilter = filter) }

    fun selectCategory(name: String) = _uiState.update { it.copy(selectedCategory = name) }

    fun refreshCommunity() {
        viewModelScope.launch {
            _uiState.update { it.copy(isCommunityRefreshing = true) }
            // A failed fetch gives null, and null keeps the posts already on screen while both
            // flags are still cleared, so the spinner stops either way.
            val posts = runCatching { repository.fetchCommunityPosts() }.getOrNull()
            _uiState.update { it.copy(communityPosts = posts ?: it.communityPosts, isCommunityLoading = false, isCommunityRefreshing = false) }
        }
    }

    // The feed's likes, comments, replies and votes go under the signed-in user's name and token;
    // the posts are read again afterwards, so the counts shown follow the database.
    private fun launchCommunity(action: suspend (AuthUser) -> Unit) {
        // With no signed-in user the action is dropped: nothing is launched and no error is shown.
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // The re-read below runs whether or not the action failed, so a change the server
            // applied before an error still shows.
            runCatching { action(user) }.onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Action failed") } }
            val posts = runCatching { repository.fetchCommunityPosts() }.getOrNull()
            _uiState.update { it.copy(communityPosts = posts ?: it.communityPosts) }
        }
    }

    /**
     * The third argument is the new liked state, true when the uid is missing from likedByUids. A
     * post whose list already holds the uid is therefore unliked, and any other post is liked.
     */
    fun toggleCommunityLike(post: CommunityPostItem) = launchCommunity { me ->
        repository.toggleCommunityLike(post.id, me.uid, me.uid !in post.likedByUids, me.idToken)
    }

    fun addCommunityComment(postId: String, text: String) = launchCommunity { me ->
        repository.addCommunityComment(postId, me.uid, me.displayName, me.avatarUrl, me.role, text, me.idToken)
    }

    fun addCommunityReply(postId: String, commentId: String, text: String) = launchCommunity { me ->
        repository.addCommunityReply(postId, commentId, me.uid, me.displayName, me.avatarUrl, me.role, text, me.idToken)
    }

    fun deleteCommunityComment(postId: String, commentId: String) = launchCommunity { me ->
        repository.deleteCommunityComment(postId, commentId, me.idToken)
    }

    fun voteCommunityPoll(postId: String, optionIndex: Int) = launchCommunity { me ->
        repository.voteCommunityPoll(postId, me.uid, me.displayName, optionIndex, me.idToken)
    }

    // The newest post time on screen becomes the last seen one, which clears hasUnreadCommunityPosts.
    fun markCommunitySeen() {
        // An empty feed returns before anything is written, so the stored mark is left alone.
        val newest = _uiState.value.communityPosts.maxOfOrNull { it.createdAt } ?: return
        sessionStore.saveLastSeenCommunityPostTs(newest)
        // maxOf keeps the in-memory mark from going backwards. For example, a held mark of 200
        // with the newest post at 150 stays 200.
        _uiState.update { it.copy(lastSeenCommunityPostTs = maxOf(it.lastSeenCommunityPostTs, newest)) }
    }

    fun refreshRequests() {
        viewModelScope.launch {
            _uiState.update { it.copy(isRequestsRefreshing = true) }
            // Same rule as refreshCommunity: a null result keeps the requests shown, and both
            // flags are cleared regardless.
            val requests = runCatching { repository.fetchRequests() }.getOrNull()
            _uiState.update { it.copy(requests = requests ?: it.requests, isRequestsLoading = false, isRequestsRefreshing = false) }
        }
    }

    /**
     * No token is used, so guests can post requests too.
     */
    fun submitRequest(name: String, message: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isSaving = true) }
            // Both fields are trimmed here, so callers can pass raw text-field contents.
            runCatching { repository.postRequest(name.trim(), message.trim()) }
                .onSuccess {
                    _uiState.update { it.copy(isSaving = false, snackbarMessage = "Request posted") }
                    // onSuccess runs before the reload starts, so a screen can close its form at
                    // once. refreshRequests then fetches the new list in its own coroutine.
                    onSuccess()
                    refreshRequests()
                }
                .onFailure { e -> _uiState.update { it.copy(isSaving = false, errorMessage = e.message ?: "Could not post the request") } }
        }
    }

    // --- Session, sign-in and sign-up ---

    private fun restoreSession() {
        // Everything restored here is read from the store before any network call, so the first
        // state already has the saved user and the seen marks.
        val saved = sessionStore.loadUser()
        val pending = sessionStore.loadPendingSignup()
        _uiState.update {
            it.copy(
                currentUser = saved, pendingSignup = pending,
                developerModeEnabled = sessionStore.loadDeveloperMode(),
                lastSeenCommunityPostTs = sessionStore.loadLastSeenCommunityPostTs(),
                lastSeenStaffChatTs = sessionStore.loadLastSeenStaffChatTs(),
                hiddenMessageIds = sessionStore.loadHiddenMessageIds()
            )
        }
        // A pending signup approved while the app was closed is finished here.
        if (pending != null) viewModelScope.launch { refreshSignupTicket(isAdmin = false, code = pending.code) }
        // A device with no saved user is registered as an anonymous visitor, and no token refresh
        // is tried.
        if (saved == null) {
            registerGuest()
            return
        }
        // The saved user is shown at once; refreshSessionAndRole then supplies a fresh token and
        // role, which are stored and put into state.
        viewModelScope.launch {
            val fresh = repository.refreshSessionAndRole(saved)
            sessionStore.saveUser(fresh)
            // The fresh user replaces currentUser only if the same uid is still signed in, so a
            // sign-out or another sign-in that happened meanwhile is not overwritten.
            _uiState.update { it.copy(currentUser = if (it.currentUser?.uid == fresh.uid) fresh else it.currentUser) }
        }
    }

    private fun registerGuest() {
        viewModelScope.launch {
            // The result and any failure are dropped, so guest registration never reaches the UI.
            runCatching { repository.registerAnonymousVisitor(sessionStore.getOrCreateGuestChatId(), sessionStore.getOrCreateGuestFirstSeenAt()) }
        }
    }

    fun signIn(email: String, password: String, onSuccess: (AuthUser) -> Unit) {
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthBusy = true, authError = null) }
            // The email is trimmed but the password is not, so spaces inside a password are kept
            // as typed.
            runCatching { repository.signIn(email.trim(), password) }
                .onSuccess { user ->
                    sessionStore.saveUser(user)
                    // The user is written to the store before the state changes and onSuccess
                    // runs, so the session is restored on the next launch from this point on.
                    _uiState.update { it.copy(currentUser = user, isAuthBusy = false) }
                    onSuccess(user)
                }
                .onFailure { e -> _uiState.update { it.copy(isAuthBusy = false, authError = e.message ?: "Sign in failed") } }
        }
    }

    // No account exists until an admin approves the code, so onSuccess has no user to receive yet.
    fun requestSignUpCode(displayName: String, email: String, password: String, onSuccess: (AuthUser) -> Unit, onError: (String) -> Unit) {
        // The code is made locally before any network call. It identifies the signup ticket and is
        // later passed to refreshSignupTicket and linkApprovedUidToSignupTicket. The password
        // waits in this record until the account is created.
        val pending = PendingLocalSignup(StreamDefaults.generateVerificationCode(), displayName.trim(), email.trim(), password)
        viewModelScope.launch {
            _uiState.update { it.copy(isAuthBusy = true, authError = null) }
            runCatching { repository.createSignupTicket(pending.code) }
                .onSuccess { ticket ->
                    sessionStore.savePendingSignup(pending)
                    _uiState.update { it.copy(pendingSignup = pending, activeSignupTicket = ticket, isAuthBusy = false) }
                }
                .onFailure { e ->
                    val message = e.message ?: "Could not create the signup request"
                    _uiState.update { it.copy(isAuthBusy = false, authError = message) }
                    // onError receives the same text that was put into authError, so a caller can
                    // show it either way.
                    onError(message)
                }
        }
    }

    /**
     * Does nothing without a pending signup in state.
     */
    fun openVerificationChat() {
        val pending = _uiState.value.pendingSignup ?: return
        viewModelScope.launch { openUserVerificationChat(pending) }
    }

    /**
     * Clears only the stored record and the state; the ticket on the server is not touched here.
     */
    fun cancelPendingSignup() {
        sessionStore.clearPendingSignup()
        _uiState.update { it.copy(pendingSignup = null, activeSignupTicket = null) }
    }

    suspend fun finalizeApprovedPendingSignup() {
        val pending = sessionStore.loadPendingSignup() ?: return
        // No suspension point lies between this check and setting the flag on the next line. Two
        // coroutines on the same main dispatcher therefore cannot both get past it and call signUp
        // twice.
        if (_uiState.value.isFinalizingApprovedSignup) return
        _uiState.update { it.copy(isFinalizingApprovedSignup = true) }
        runCatching { repository.signUp(pending.displayName, pending.email, pending.password) }
            .onSuccess { user ->
                runCatching { repository.linkApprovedUidToSignupTicket(pending.code, user.uid, user.idToken) }
                // The ticket link attempt has already run, and any failure of it is dropped, so
                // the signup completes even if linking fails.
                sessionStore.saveUser(user)
                // Clearing the pending record also removes the stored password once the account
                // exists.
                sessionStore.clearPendingSignup()
                _uiState.update { it.copy(currentUser = user, pendingSignup = null, isFinalizingApprovedSignup = false, snackbarMessage = "Account approved. Welcome, ${user.displayName}!") }
            }
            .onFailure { e -> _uiState.update { it.copy(isFinalizingApprovedSignup = false, authError = e.message ?: "Could not finish the signup") } }
    }

    fun signOut() {
        sessionStore.clearUser()
        // The token-loaded data is emptied: team users, visitors, tickets, support threads, staff
        // messages, direct summaries and the joined call. The catalogue, community posts and
        // requests stay, since they were fetched without a token.
        _uiState.update {
            it.copy(
                currentUser = null, developerModeEnabled = false, teamUsers = emptyList(), anonymousVisitors = emptyList(),
                signupRequests = emptyList(), supportChatThreads = emptyList(), mySupportChatThread = null,
                staffChatMessages = emptyList(), teamDirectSummaries = emptyList(), joinedCallSession = null
            )
        }
        // After sign-out the device is a guest again and is registered under its guest id, which
        // is also the id mySupportChatId now falls back to.
        registerGuest()
    }

    /**
     * Saved to the store as well as to state, so restoreSession brings the setting back on the
     * next launch.
     */
    fun setDeveloperMode(enabled: Boolean) {
        sessionStore.saveDeveloperMode(enabled)
        _uiState.update { it.copy(developerModeEnabled = enabled) }
    }

    fun clearAuthError() = _uiState.update { it.copy(authError = null) }

    /**
     * The message stays in state until clearSnackbar sets it back to null.
     */
    fun showSnackbar(message: String) = _uiState.update { it.copy(snackbarMessage = message) }

    fun clearSnackbar() = _uiState.update { it.copy(snackbarMessage = null) }

    // --- Admin saves and deletes ---

    // Runs an action that needs the signed-in user's token, with isSaving (and the optional saving
    // id) set while it runs; onDone follows only a success.
    private fun launchSignedIn(savingId: String? = null, onDone: () -> Unit = {}, action: suspend (AuthUser) -> Unit) {
        // With no signed-in user nothing is launched and onDone never runs.
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // errorMessage is cleared at the start, so a message left over from an earlier action
            // does not outlive this one.
            _uiState.update { it.copy(isSaving = true, savingId = savingId, errorMessage = null) }
            val result = runCatching { action(user) }
            // The error is set or cleared in the same update that drops isSaving. A success leaves
            // it null; a failure without a message gets Action failed.
            _uiState.update { it.copy(isSaving = false, savingId = null, errorMessage = result.exceptionOrNull()?.let { e -> e.message ?: "Action failed" }) }
            // onDone runs after the flags are cleared, so a screen closed from it already sees
            // isSaving false.
            if (result.isSuccess) onDone()
        }
    }

    /**
     * Not wrapped in runCatching. Every caller here runs it inside a launchSignedIn action, whose
     * runCatching turns a failed reload into errorMessage. The two fetches run one after the
     * other.
     */
    private suspend fun reloadTaxonomy() {
        val categories = repository.fetchCategories()
        val tags = repository.fetchTags()
        _uiState.update { it.copy(categories = categories, tags = tags) }
    }

    // A blank id adds the title, any other id replaces it; the catalogue is then read again.
    fun saveMovie(movie: MovieItem, onDone: () -> Unit) = launchSignedIn(onDone = onDone) { me ->
        repository.saveMovie(movie, me.idToken)
        // The whole catalogue is re-read rather than patched, so state holds whatever the server
        // stored. If this read fails after a successful save, an error shows and onDone is
        // skipped.
        val movies = repository.fetchMovies()
        _uiState.update { it.copy(movies = movies) }
    }

    fun deleteMovie(id: String) = launchSignedIn { me ->
        repository.deleteMovie(id, me.idToken)
        // Deletion patches the list locally instead of re-fetching, dropping every item with that
        // id.
        _uiState.update { it.copy(movies = it.movies.filterNot { m -> m.id == id }) }
    }

    /**
     * The new category goes after the current highest order. For example, orders 1, 4 and 2 give
     * 5, and with no categories the order is 1.
     */
    fun addCategory(name: String, group: String) = launchSignedIn { me ->
        val order = (_uiState.value.categories.maxOfOrNull { it.order } ?: 0) + 1
        repository.addCategory(name.trim(), group, order, me.idToken)
        reloadTaxonomy()
    }

    fun deleteCategory(id: String) = launchSignedIn { me ->
        repository.deleteCategory(id, me.idToken)
        reloadTaxonomy()
    }

    fun addTag(name: String) = launchSignedIn { me ->
        repository.addTag(name.trim(), me.idToken)
        reloadTaxonomy()
    }

    fun deleteTag(id: String) = launchSignedIn { me ->
        repository.deleteTag(id, me.idToken)
        reloadTaxonomy()
    }

    fun seedDefaults() = launchSignedIn { me ->
        val state = _uiState.value
        // Both seed calls receive the lists as they stood in state before seeding, and the
        // taxonomy is then reloaded once for both.
        repository.seedDefaultCategories(state.categories, me.idToken)
        repository.seedDefaultTags(state.tags, me.idToken)
        reloadTaxonomy()
    }

    fun saveCommunityPost(post: CommunityPostItem, onDone: () -> Unit) = launchSignedIn(onDone = onDone) { me ->
        repository.saveCommunityPost(post, me.idToken)
        // The feed is re-read after a save; a failure of this read reports an error and skips
        // onDone even though the save went through.
        val posts = repository.fetchCommunityPosts()
        _uiState.update { it.copy(communityPosts = posts) }
    }

    fun deleteCommunityPost(postId: String) = launchSignedIn { me ->
        repository.deleteCommunityPost(postId, me.idToken)
        // Only the local list is patched, with no re-fetch.
        _uiState.update { it.copy(communityPosts = it.communityPosts.filterNot { p -> p.id == postId }) }
    }

    fun updateRequestAdmin(id: String, status: RequestStatus, notes: String) = launchSignedIn { me ->
        repository.updateRequest(id, status, notes.trim(), me.idToken)
        // The local copy gets the trimmed notes as adminReply, the same text sent to the server,
        // without a re-fetch.
        _uiState.update { s -> s.copy(requests = s.requests.map { if (it.id == id) it.copy(status = status, adminReply = notes.trim()) else it }) }
    }

    fun deleteRequestAdmin(id: String) = launchSignedIn { me ->
        repository.deleteRequest(id, me.idToken)
        _uiState.update { it.copy(requests = it.requests.filterNot { r -> r.id == id }) }
    }

    fun saveSocialPopupConfig(config: SocialPopupConfig, onDone: () -> Unit) = launchSignedIn(onDone = onDone) { me ->
        val saved = repository.saveSocialPopupConfig(config, me.idToken)
        // State takes the config the server returned, not the one passed in.
        _uiState.update { it.copy(socialPopupConfig = saved) }
    }

    private fun loadSocialPopupConfig() {
        viewModelScope.launch {
            val config = runCatching { repository.fetchSocialPopupConfig() }.getOrNull()
            // On failure the config already in state stays and isSocialPopupConfigLoaded is set
            // false. Only a successful fetch sets it true.
            _uiState.update { it.copy(socialPopupConfig = config ?: it.socialPopupConfig, isSocialPopupConfigLoaded = config != null) }
        }
    }

    /**
     * Kept only in memory, not in the session store.
     */
    fun markLaunchSocialPopupShown() = _uiState.update { it.copy(hasShownLaunchSocialPopup = true) }

    /**
     * Raises isUploadingPoster and resets uploadProgress to 0f. The progress callback then writes
     * each fraction straight into state as the upload runs.
     */
    private suspend fun uploadImage(ctx: Context, uri: Uri): String? {
        _uiState.update { it.copy(isUploadingPoster = true, uploadProgress = 0f) }
        // A failure is shown as errorMessage and turned into null, so callers only need to test
        // for a URL.
        val url = runCatching { repository.uploadPoster(ctx, uri) { p -> _uiState.update { it.copy(uploadProgress = p) } } }
            .onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Upload failed") } }
            .getOrNull()
        // This runs after runCatching, so the flag is cleared on both success and failure.
        _uiState.update { it.copy(isUploadingPoster = false) }
        return url
    }

    fun uploadCommunityImage(ctx: Context, uri: Uri, onResult: (String?) -> Unit) {
        // onResult receives null after a failed upload and the URL otherwise.
        viewModelScope.launch { onResult(uploadImage(ctx, uri)) }
    }

    fun uploadMyAvatar(ctx: Context, uri: Uri) {
        // The avatar is set only when the upload gave a URL. setMyAvatar then needs a signed-in
        // user, so without one the uploaded URL is not used.
        viewModelScope.launch { uploadImage(ctx, uri)?.let { setMyAvatar(it) } }
    }

    fun removeMyAvatar() = setMyAvatar("")

    private fun setMyAvatar(url: String) = launchSignedIn { me ->
        repository.updateUserAvatar(me.uid, url, me.idToken)
        // The copy is saved to the store as well as to state, so the new avatar survives a
        // restart.
        val updated = me.copy(avatarUrl = url)
        sessionStore.saveUser(updated)
        _uiState.update { it.copy(currentUser = updated) }
    }

    // --- Team users and anonymous visitors ---

    fun refreshTeamUsers() {
        // A token is needed, so with no signed-in user nothing happens.
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            _uiState.update { it.copy(isUsersLoading = true) }
            // The two fetches run one after the other in one coroutine. Each falls back to its old
            // list on its own, so a failed visitors fetch still shows fresh users.
            val users = fetchTeamUsers(user)
            val visitors = runCatching { repository.fetchAnonymousVisitors(user.idToken) }.getOrNull()
            // Visitors are sorted with RefreshTeamUsersComparator before being stored, so screens
            // receive them already ordered.
            _uiState.update {
                it.copy(
                    teamUsers = users ?: it.teamUsers,
                    anonymousVisitors = visitors?.sortedWith(RefreshTeamUsersComparator()) ?: it.anonymousVisitors,
                    isUsersLoading = false
                )
            }
        }
    }

    /**
     * Swaps the member with the same uid for the given copy; a uid not in the list leaves the list
     * unchanged.
     */
    private fun replaceMember(user: UserAccountItem) =
        _uiState.update { s -> s.copy(teamUsers = s.teamUsers.map { if (it.uid == user.uid) user else it }) }

    fun updateMemberRole(user: UserAccountItem, role: UserRole) = launchSignedIn { me ->
        repository.updateUserRole(user.uid, role, me.idToken)
        replaceMember(user.copy(role = role))
    }

    fun updateMemberDisplayName(user: UserAccountItem, name: String) = launchSignedIn { me ->
        repository.updateUserDisplayName(user.uid, name.trim(), me.idToken)
        // The same trimmed name goes to the server and into the local copy, so both hold identical
        // text.
        replaceMember(user.copy(displayName = name.trim()))
    }

    fun removeMemberAvatar(user: UserAccountItem) = launchSignedIn { me ->
        repository.updateUserAvatar(user.uid, "", me.idToken)
        replaceMember(user.copy(avatarUrl = ""))
    }

    fun removeTeamUser(user: UserAccountItem) = launchSignedIn { me ->
        repository.deleteUserAccount(user.uid, me.idToken)
        _uiState.update { it.copy(teamUsers = it.teamUsers.filterNot { u -> u.uid == user.uid }) }
    }

    fun removeAnonymousVisitor(visitor: AnonymousVisitorItem) = launchSignedIn { me ->
        repository.deleteAnonymousVisitor(visitor.id, me.idToken)
        _uiState.update { it.copy(anonymousVisitors = it.anonymousVisitors.filterNot { v -> v.id == visitor.id }) }
    }

    // --- Signup tickets ---

    fun refreshAllSignupTickets() {
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // The loading flag rises only when no tickets are shown yet, so later polls refresh
            // without a spinner.
            _uiState.update { it.copy(isSignupRequestsLoading = it.signupRequests.isEmpty()) }
            val tickets = fetchTickets(user)
            // A null result keeps the tickets already shown.
            _uiState.update { it.copy(signupRequests = tickets ?: it.signupRequests, isSignupRequestsLoading = false) }
        }
    }

    /**
     * The saving id is the prefix signup_update_ plus the ticket id, e.g. signup_update_42 for
     * ticket 42, so a screen can mark just that row as busy. The list reloads only after a
     * success.
     */
    fun updateSignupTicketStatus(ticketId: String, status: SignupRequestStatus) =
        launchSignedIn("signup_update_$ticketId", this::refreshAllSignupTickets) { me ->
            repository.updateSignupTicketStatus(ticketId, status, me.displayName, me.role, me.avatarUrl, me.idToken)
        }

    // One poll of the signup chat screen; refreshSignupTicket marks the other side's messages seen
    // and finishes an approved pending signup.
    fun refreshSignupChat(code: String, isAdmin: Boolean) {
        viewModelScope.launch { refreshSignupTicket(isAdmin, code) }
    }

    // A user writes with no account, so no name or token; an admin's message carries the admin's.
    fun sendSignupChatMessage(code: String, text: String, isAdmin: Boolean) {
        // Whitespace-only text is dropped before any network call.
        val clean = text.trim()
        if (clean.isEmpty()) return
        // takeIf discards the signed-in user for a non-admin sender, so even a signed-in user
        // writes here with no token.
        val me = _uiState.value.currentUser?.takeIf { isAdmin }
        viewModelScope.launch {
            runCatching {
                // Without an admin the fallbacks fill in: name Unknown, role USER, an empty avatar
                // and a null token.
                repository.sendSignupChatMessage(code, clean, isAdmin, me?.displayName ?: "Unknown", me?.role ?: UserRole.USER, me?.avatarUrl.orEmpty(), me?.idToken)
            }.onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Message not sent") } }
            // The ticket is reloaded even after a failed send, so the chat shows what the server
            // actually holds.
            refreshSignupTicket(isAdmin, code)
        }
    }

    /**
     * The ticket id doubles as the saving id, so the row being deleted can show its own busy
     * state.
     */
    fun deleteSignupTicket(ticketId: String) = launchSignedIn(ticketId) { me ->
        repository.deleteSignupTicket(ticketId, me.idToken)
        _uiState.update { it.copy(signupRequests = it.signupRequests.filterNot { t -> t.code == ticketId }) }
    }

    // --- Support chats ---

    fun refreshAllSupportChatThreads() {
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // Same rule as the tickets: the spinner shows only on an empty list, and a null result
            // keeps the threads shown.
            _uiState.update { it.copy(isSupportChatsLoading = it.supportChatThreads.isEmpty()) }
            val threads = fetchThreads(user)
            _uiState.update { it.copy(supportChatThreads = threads ?: it.supportChatThreads, isSupportChatsLoading = false) }
        }
    }

    // The user's own fields go with the thread only when the user writes; an admin reply leaves them as they are.
    fun sendSupportMessage(chatId: String, text: String, asAdmin: Boolean, imageUrl: String = "", replyTo: SupportChatMessage? = null) {
        val clean = text.trim()
        // A message needs either text or an image. A photo message passes empty text together with
        // its URL, as uploadChatPhoto does. Guests send as Guest, with role USER and no token.
        if (clean.isEmpty() && imageUrl.isEmpty()) return
        val me = _uiState.value.currentUser
        val name = me?.displayName ?: "Guest"
        viewModelScope.launch {
            runCatching {
                // A quoted message with blank text is quoted as a photo placeholder. With no
                // replyTo, both quote fields are empty.
                repository.sendSupportChatMessage(
                    chatId = chatId, text = clean, imageUrl = imageUrl,
                    replyToText = replyTo?.let { it.text.ifBlank { "📷 Photo" } }.orEmpty(), replyToSender = replyTo?.senderName.orEmpty(),
                    isFromAdmin = asAdmin,
                    senderName = name, senderRole = me?.role ?: UserRole.USER, senderAvatarUrl = me?.avatarUrl.orEmpty(),
                    userName = if (asAdmin) "" else name, userEmail = if (asAdmin) "" else me?.email.orEmpty(),
                    userAvatarUrl = if (asAdmin) "" else me?.avatarUrl.orEmpty(), authToken = me?.idToken
                )
                // The thread is fetched inside the same runCatching, so a failed send skips both
                // the fetch and the state update. On success the active chat always takes the new
                // thread, while mySupportChatThread takes it only when the chat is this viewer's
                // own.
                repository.fetchSupportChatThread(chatId, me?.idToken)
            }.onSuccess { thread ->
                _uiState.update { it.copy(activeSupportChat = thread, mySupportChatThread = if (chatId == mySupportChatId) thread else it.mySupportChatThread) }
            }.onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Message not sent") } }
        }
    }

    /**
     * A null thread keeps the active chat only when it is the same chat. For example, with chat A
     * open, a failed fetch of B sets activeSupportChat to null, so A's messages never show under
     * B. mySupportChatThread changes only for a real thread of the viewer's own chat.
     */
    private fun showSupportThread(chatId: String, thread: SupportChatThread?) = _uiState.update {
        it.copy(
            activeSupportChat = thread ?: it.activeSupportChat?.takeIf { t -> t.chatId == chatId },
            mySupportChatThread = if (chatId == mySupportChatId && thread != null) thread else it.mySupportChatThread
        )
    }

    // A user's thread that does not exist yet stays empty; the first message creates it.
    fun refreshSupportChat(chatId: String) {
        viewModelScope.launch { showSupportThread(chatId, fetchSupportChatThread(this@StreamViewModel, chatId, _uiState.value.currentUser)) }
    }

    // Marks the other side's messages of the open thread seen, as refreshSignupTicket does for tickets.
    fun markSupportChatSeen(chatId: String, isAdmin: Boolean) {
        // Only the thread on screen can be marked, and only when this side has unread messages, so
        // repeated calls do no network work.
        val thread = _uiState.value.activeSupportChat?.takeIf { it.chatId == chatId } ?: return
        if (!(if (isAdmin) thread.hasUnreadForAdmin else thread.hasUnreadForUser)) return
        val latest = if (isAdmin) thread.latestUserMessageAt else thread.latestAdminMessageAt
        // Taking the larger of the clock and the latest message time keeps seenAt from falling
        // before that message when the device clock is behind. For example, clock 1000 and latest
        // 1200 give 1200.
        val seenAt = max(System.currentTimeMillis(), latest)
        // State is updated first, so the unread marker clears at once; the server write follows
        // and any failure of it is dropped.
        showSupportThread(chatId, if (isAdmin) thread.copy(adminLastSeenAt = seenAt) else thread.copy(userLastSeenAt = seenAt))
        // The notification manager gets the same cutoff, the latest message time from the other
        // side.
        YellowFlixNotificationManager.markChatMessagesSeen(getApplication(), isAdmin, latest)
        viewModelScope.launch { runCatching { repository.markSupportChatSeen(chatId, isAdmin, seenAt, _uiState.value.currentUser?.idToken) } }
    }

    private fun launchSupportAction(chatId: String, action: suspend (AuthUser?) -> Unit) {
        // Unlike launchSignedIn, this also runs for guests, passing a null user. It reloads the
        // thread whether or not the action worked.
        val me = _uiState.value.currentUser
        viewModelScope.launch {
            runCatching { action(me) }.onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Action failed") } }
            showSupportThread(chatId, fetchSupportChatThread(this@StreamViewModel, chatId, me))
        }
    }

    fun unsendSupportMessage(chatId: String, messageId: String) = launchSupportAction(chatId) { me ->
        repository.unsendSupportChatMessage(chatId, messageId, me?.displayName ?: "Guest", me?.idToken)
    }

    // Each viewer reacts under its own chat id (uid or guest id); the same emoji again takes the reaction back.
    fun reactToSupportMessage(chatId: String, messageId: String, emoji: String) = launchSupportAction(chatId) { me ->
        val current = _uiState.value.activeSupportChat?.messages?.firstOrNull { it.id == messageId }?.reactions?.get(mySupportChatId)
        // current is this viewer's reaction as shown in the open thread; a message not found there
        // gives null. Reacting 👍 when current is 👍 sends an empty reaction, and any other case
        // sends the emoji.
        repository.reactToSupportChatMessage(chatId, messageId, mySupportChatId, if (current == emoji) "" else emoji, me?.idToken)
    }

    /**
     * The store returns the full set of hidden ids after adding this one, and state takes that
     * set. No server call is made, so the message stays hidden only on this device.
     */
    fun hideMessageForMe(messageId: String) = _uiState.update { it.copy(hiddenMessageIds = sessionStore.hideMessageForMe(messageId)) }

    // Uploads the photo to the image host, then sends it as a message of its own.
    fun uploadChatPhoto(ctx: Context, uri: Uri, chatId: String, asAdmin: Boolean) {
        viewModelScope.launch {
            _uiState.update { it.copy(isUploadingChatPhoto = true) }
            // The progress callback is ignored here: chat photos use their own
            // isUploadingChatPhoto flag, not uploadProgress.
            val url = runCatching { repository.uploadPoster(ctx, uri) { } }
                .onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Upload failed") } }
                .getOrNull()
            _uiState.update { it.copy(isUploadingChatPhoto = false) }
            // sendSupportMessage launches its own coroutine, so this one ends as soon as the send
            // has been started.
            url?.let { sendSupportMessage(chatId, "", asAdmin, imageUrl = it) }
        }
    }

    fun deleteSupportChatThread(threadId: String) = launchSignedIn { me ->
        repository.deleteSupportChatThread(threadId, me.idToken)
        _uiState.update { it.copy(supportChatThreads = it.supportChatThreads.filterNot { t -> t.chatId == threadId }) }
    }

    // --- Staff chat ---

    fun refreshStaffGroups() {
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            // Both loads run at the same time with async. Each loader turns a failure into null,
            // so one failing never cancels the other.
            val groupsDeferred = async { loadStaffGroups(user) }
            val directDeferred = async { loadTeamDirectSummaries(user) }
            val groups = groupsDeferred.await()
            val direct = directDeferred.await()
            // Each list keeps its old value when its own load failed.
            _uiState.update { it.copy(staffGroups = groups ?: it.staffGroups, teamDirectSummaries = direct ?: it.teamDirectSummaries) }
        }
    }

    /**
     * onDone refreshes the group list and then calls onSuccess; both happen only after a
     * successful create.
     */
    fun createStaffGroup(name: String, description: String, onSuccess: () -> Unit) =
        launchSignedIn(onDone = { refreshStaffGroups(); onSuccess() }) { me ->
            repository.createStaffGroup(name.trim(), description.trim(), me.uid, me.displayName, me.idToken)
        }

    fun selectStaffGroup(roomId: String) {
        val user = _uiState.value.currentUser ?: return
        // The old messages are cleared at once, so another room's messages never show under this
        // room while loading.
        _uiState.update { it.copy(selectedStaffGroupId = roomId, staffChatMessages = emptyList(), isStaffChatLoading = true) }
        viewModelScope.launch {
            val messages = fetchStaffMessages(this@StreamViewModel, roomId, user)
            _uiState.update {
                // If the user switched rooms before this fetch returned, the result is dropped, so
                // a slow reply for room A cannot fill room B.
                if (it.selectedStaffGroupId != roomId) it
                else it.copy(staffChatMessages = messages ?: it.staffChatMessages, isStaffChatLoading = false)
            }
        }
    }

    fun markStaffChatSeen() {
        val state = _uiState.value
        // The mark is the newest time across the open room's messages and all direct summaries;
        // with both empty it is 0.
        val latest = maxOf(state.staffChatMessages.maxOfOrNull { it.createdAt } ?: 0L, state.teamDirectSummaries.maxOfOrNull { it.updatedAt } ?: 0L)
        sessionStore.saveLastSeenStaffChatTs(latest)
        _uiState.update { it.copy(lastSeenStaffChatTs = maxOf(it.lastSeenStaffChatTs, latest)) }
    }

    // Sends to the selected room, quoting the message replied to; in a direct room both members'
    // summaries then carry the message.
    fun sendStaffMessage(text: String, replyTo: StaffChatMessage?) {
        val clean = text.trim()
        // The room is read and captured before the text check, so the reload after sending targets
        // this room even if another one is selected meanwhile.
        val roomId = _uiState.value.selectedStaffGroupId
        if (clean.isEmpty()) return
        launchSignedIn(onDone = { reloadStaffRoom(roomId) }) { me ->
            repository.sendStaffChatMessage(
                roomId, me.uid, me.displayName, me.role, me.avatarUrl, clean,
                replyToText = replyTo?.text.orEmpty(), replyToSender = replyTo?.senderName.orEmpty(), authToken = me.idToken
            )
            // Direct rooms also update the pair's summary so the direct list shows the latest
            // text; group rooms skip this step.
            if (StaffGroupRoom.isDirectRoomId(roomId)) {
                // The partner is found by rebuilding the direct room id for each team user. With
                // no match, otherMemberUid derives the uid from the room id and the partner name
                // stays empty.
                val partner = _uiState.value.teamUsers.firstOrNull { StaffGroupRoom.directRoomId(me.uid, it.uid) == roomId }
                repository.updateTeamDirectSummary(
                    roomId, me.uid, me.displayName, me.role, partner?.uid ?: StaffGroupRoom.otherMemberUid(roomId, me.uid),
                    partner?.displayName.orEmpty(), clean, System.currentTimeMillis(), me.idToken
                )
            }
        }
    }

    // The same emoji a second time takes the reaction back.
    fun reactToStaffMessage(message: StaffChatMessage, emoji: String) = launchSignedIn(onDone = { reloadStaffRoom(message.groupId) }) { me ->
        val next = if (message.reactions[me.uid] == emoji) "" else emoji
        // The toggle compares against this user's reaction on the message object passed in, which
        // can be older than the server's copy.
        repository.reactToStaffChatMessage(message.groupId, message.id, me.uid, next, me.idToken)
    }

    fun unsendStaffMessage(message: StaffChatMessage) = launchSignedIn(onDone = { reloadStaffRoom(message.groupId) }) { me ->
        repository.unsendStaffChatMessage(message.groupId, message.id, me.displayName, me.idToken)
    }

    /**
     * Messages are applied only if the room is still selected. Direct summaries are refreshed
     * either way, since a send may have changed them.
     */
    private fun reloadStaffRoom(roomId: String) {
        val user = _uiState.value.currentUser ?: return
        viewModelScope.launch {
            val messages = fetchStaffMessages(this@StreamViewModel, roomId, user)
            val direct = fetchTeamDmSummaries(this@StreamViewModel, user)
            _uiState.update {
                it.copy(
                    staffChatMessages = if (it.selectedStaffGroupId == roomId) messages ?: it.staffChatMessages else it.staffChatMessages,
                    teamDirectSummaries = direct ?: it.teamDirectSummaries
                )
            }
        }
    }

    // --- Calls ---

    // Starts the room when no session is live there, otherwise joins it; the peer id is the chat id.
    fun joinCall(session: ActiveCallSession) {
        // Guests can join as well: the member id falls back to the chat id and the name to Guest.
        val me = _uiState.value.currentUser
        val name = me?.displayName ?: "Guest"
        viewModelScope.launch {
            runCatching {
                // On success joinedCallSession becomes whatever the repository returned, replacing
                // any session held before; a failure leaves it unchanged.
                repository.startOrJoinCallSession(
                    session.roomId, session.title, session.callType, session.isGroupCall, session.targetChatId,
                    me?.uid ?: mySupportChatId, name, me?.role ?: UserRole.USER, mySupportChatId, name, me?.idToken
                )
            }.onSuccess { joined -> _uiState.update { it.copy(joinedCallSession = joined) } }
                .onFailure { e -> _uiState.update { it.copy(errorMessage = e.message ?: "Could not join the call") } }
        }
    }

    fun leaveCall(endForEveryone: Boolean) {
        val session = _uiState.value.joinedCallSession ?: return
        // State drops the session before the server call, so the call screen closes even if
        // leaving fails, and that failure is dropped.
        _uiState.update { it.copy(joinedCallSession = null) }
        viewModelScope.launch {
            // This participant is identified by the chat id, matching the peer id passed when
            // joining.
            runCatching { repository.leaveCallSession(session.roomId, mySupportChatId, endForEveryone, _uiState.value.currentUser?.idToken) }
        }
    }

    fun pollJoinedCall() {
        val session = _uiState.value.joinedCallSession ?: return
        val token = _uiState.value.currentUser?.idToken
        viewModelScope.launch {
            // One poll step: a heartbeat, then a read of the live session, both with the same
            // token. A failure in either changes nothing in state.
            runCatching {
                // An ended or missing session becomes null in state, which ends the call. A result
                // for a room no longer joined is ignored.
                repository.touchCallHeartbeat(session.roomId, token)
                repository.fetchActiveCallSession(session.roomId, token)
            }.onSuccess { live ->
                _uiState.update { if (it.joinedCallSession?.roomId == session.roomId) it.copy(joinedCallSession = live?.takeIf { s -> s.isActive }) else it }
            }
        }
    }

    /**
     * Kept only in memory, not in the session store.
     */
    fun dismissCall(roomId: String) = _uiState.update { it.copy(dismissedCallRoomIds = it.dismissedCallRoomIds + roomId) }
}
