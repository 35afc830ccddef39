/*
 * Holds the state of an SMS and MMS screen as Compose snapshot state and updates it from
 * coroutines in the view-model scope, with provider work done on Dispatchers.IO. There are two
 * loading paths: refresh() loads the conversation list and refreshConversation() loads one thread.
 * Each path keeps a Job, a CancellationSignal and an "again" flag, so a request that arrives
 * during a load is queued once and replayed from the finally block. The open thread and the search
 * query are kept in SavedStateHandle, and the SIM choice in SharedPreferences. Every draft switch
 * increments draftSession, so background work started for an earlier draft can detect that its
 * result is stale, while actionBusy freezes filters and selection during bulk actions.
 */
package io.github.quatetix.messages

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.CancellationSignal
import android.telephony.SubscriptionManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MessagesModel @JvmOverloads constructor(
    app: Application,
    private val saved: SavedStateHandle,
    internal val data: MessageData = MessageData(app)
) : AndroidViewModel(app) {
    /**
     * The list load pairs its job with the signal passed to provider queries; cancelling only the
     * job would not stop a query already running on IO.
     */
    private var signal: CancellationSignal? = null
    private var loading: Job? = null
    internal var contactSignal: CancellationSignal? = null
    private var contactLoading: Job? = null
    /**
     * Incremented by open, openThread, compose, close and discard; attach, send and contact search
     * capture it and compare it before applying results.
     */
    internal var draftSession = 0
    /**
     * Set when refresh() is called while a list load is active; the load's finally block clears it
     * and runs refresh() once more.
     */
    private var listAgain = false
    /**
     * Set by contactsChanged so the next thread load passes a null chat hint and reloads the chat,
     * instead of reusing one whose names may be stale.
     */
    private var resolveChat = false
    private var threadSignal: CancellationSignal? = null
    private var threadLoading: Job? = null
    private var threadAgain = false
    /**
     * Looked up from Messages on every access instead of being held in a field.
     */
    internal val store: OperationStore get() = Messages.store(getApplication())
    val preferences: SharedPreferences = app.getSharedPreferences("messages-settings", Context.MODE_PRIVATE)
    var canContacts: Boolean by mutableStateOf(granted(app, Manifest.permission.READ_CONTACTS)); private set
    var contactsQuery: String by mutableStateOf(""); private set
    var contactsBusy: Boolean by mutableStateOf(false); internal set
    var contactsError: String? by mutableStateOf(null); internal set
    /**
     * Per-thread cache of the last loaded Page, which showRecent uses to fill the screen right
     * away when a thread is opened.
     */
    private val recent = RecentPages()
    /**
     * Keyed by the message URI string; status() falls back to the message's own state when a key
     * is missing.
     */
    private var deliveryStatuses: Map<String, String> by mutableStateOf(emptyMap())
    /**
     * The chat of the open thread as loaded for that thread; it may be absent from chats, for
     * example after openThread.
     */
    private var currentChat: Chat? by mutableStateOf(null)
    var chats: List<Chat> by mutableStateOf(emptyList()); private set
    var messages: List<Message> by mutableStateOf(emptyList()); private set
    var drafts: List<Draft> by mutableStateOf(emptyList()); private set
    /**
     * A cached thread page: up to 100 messages, whether older ones exist, and the delivery
     * statuses of just those messages.
     */
    internal data class Page(val messages: List<Message>, val older: Boolean, val statuses: Map<String, String>)
    var default: Boolean by mutableStateOf(smsRole(app)); private set
    var canRead: Boolean by mutableStateOf(false); private set
    var conversationLoading: Boolean by mutableStateOf(false); private set
    var conversationError: String? by mutableStateOf(null); private set
    var listError: String? by mutableStateOf(null); private set
    var listLoading: Boolean by mutableStateOf(false); private set
    /**
     * Both query and selected are restored from SavedStateHandle, so the search and the open
     * thread survive process recreation.
     */
    var query: String by mutableStateOf(saved["query"] ?: ""); private set
    var selected: Long? by mutableStateOf(saved["selected"]); private set
    var draft: Draft? by mutableStateOf(null); private set
    var busy: Boolean by mutableStateOf(false); private set
    var error: String? by mutableStateOf(null); private set
    var settings: Boolean by mutableStateOf(false); private set
    var sims: List<Sim> by mutableStateOf(emptyList()); private set
    var people: List<Pair<String, String>> by mutableStateOf(emptyList()); internal set
    /**
     * -1 means no SIM has been stored; refresh() replaces any negative value with the system
     * default SMS subscription.
     */
    var subscription: Int by mutableIntStateOf(preferences.getInt("sim", -1)); private set
    var limit: Int by mutableIntStateOf(100); private set
    var messageLimit: Int by mutableIntStateOf(100); private set
    var hasOlderMessages: Boolean by mutableStateOf(false); private set
    var unreadOnly: Boolean by mutableStateOf(false); private set
    var showDrafts: Boolean by mutableStateOf(false); private set
    var selectionMode: Boolean by mutableStateOf(false); private set
    var selectedChats: Set<Long> by mutableStateOf(emptySet()); private set
    var actionBusy: Boolean by mutableStateOf(false); private set

    init {
        viewModelScope.launch {
            Messages.updates.collect(RefreshCollector(this@MessagesModel))
        }
    }

    /**
     * The query is split on whitespace, and every token must appear, ignoring case, in the name,
     * the preview or the joined addresses. For example, "ann 555" matches a chat named Anna with
     * an address containing 555. An empty query splits into one empty token, which every chat
     * contains.
     */
    val visible: List<Chat>
        get() = chats.filter { chat ->
            (!unreadOnly || chat.unread) &&
                Regex("\\s+").split(query).all { token ->
                    "${chat.name} ${chat.preview} ${chat.addresses.joinToString()}".contains(
                        token,
                        ignoreCase = true
                    )
                }
        }

    /**
     * Prefers the loaded currentChat when it belongs to the selected thread, otherwise uses the
     * list entry; it is null when nothing is selected.
     */
    val chat: Chat?
        get() = currentChat?.takeIf { it.id == selected } ?: chats.firstOrNull { it.id == selected }

    /**
     * Rechecks the SMS role and read permission first. It then either tears state down, loads the
     * open thread, does nothing while a compose draft is open, or loads the list.
     */
    fun refresh() {
        default = smsRole(getApplication())
        canRead = granted(getApplication(), Manifest.permission.READ_SMS)
        if (subscription < 0) {
            subscription = SubscriptionManager.getDefaultSmsSubscriptionId()
        }
        // Without read access, all cached conversation data is dropped and both loads are
        // cancelled, so nothing stale stays visible.
        if (!canRead) {
            data.invalidateContactNames()
            chats = emptyList()
            messages = emptyList()
            recent.clear()
            deliveryStatuses = emptyMap()
            clearSelection()
            cancelConversation()
            loading?.cancel()
            signal?.cancel()
            listLoading = false
            return
        }
        if (selected != null) {
            refreshConversation()
            return
        }
        // A draft with no selected thread is a new compose screen, which does not need the list
        // reloaded.
        if (draft != null) return
        if (loading?.isActive == true) {
            listAgain = true
            return
        }
        // The signal is stored before launch so the finally block can tell whether this load is
        // still the current one.
        val cancel = CancellationSignal()
        signal = cancel
        listLoading = true
        listAgain = false
        loading = viewModelScope.launch {
            try {
                val snapshot = withContext(Dispatchers.IO) { refreshSnapshot(cancel) }
                ensureActive()
                // Names from the previous list are reused for chats whose addresses have not
                // changed, and only while contact access is still granted. This avoids briefly
                // showing raw numbers while names resolve again.
                val previous = chats.associateBy { it.id }
                val canNames = granted(getApplication(), Manifest.permission.READ_CONTACTS)
                chats = snapshot.first.map { chat ->
                    val old = previous[chat.id]?.takeIf { canNames && it.addresses == chat.addresses }
                    old?.let { chat.copy(name = it.name) } ?: chat
                }
                drafts = snapshot.second
                sims = snapshot.third
                listError = null
                // Names are resolved in batches of 12, and each batch is published as it arrives.
                // For example, 30 chats give batches of 12, 12 and 6. A name is applied only if
                // the chat's addresses still match.
                for (batch in chats.chunked(12)) {
                    val names = withContext(Dispatchers.IO) { resolveNames(batch, cancel) }
                    val byId = names.associateBy { it.id }
                    ensureActive()
                    chats = chats.map { chat ->
                        byId[chat.id]?.takeIf { it.addresses == chat.addresses }?.let { chat.copy(name = it.name) } ?: chat
                    }
                }
                // Drops selected chats that are no longer visible after the reload.
                val ids = visible.map { it.id }.toSet()
                selectedChats = selectedChats.intersect(ids)
            } catch (cause: Exception) {
                // Coroutine cancellation is rethrown so that it is not reported as a load failure.
                if (cause is CancellationException) throw cause
                // A load stopped through its signal reports no error.
                if (!cancel.isCanceled) {
                    listError = "Conversations could not be refreshed. Check SMS access and try again."
                }
            } finally {
                // When a newer refresh has already replaced signal, this older load must not clear
                // loading state or replay the queued request.
                if (signal === cancel) {
                    loading = null
                    listLoading = false
                    if (listAgain) {
                        listAgain = false
                        refresh()
                    }
                }
            }
        }
    }

    /**
     * Clears threadAgain first so the cancelled load's finally block does not start another load.
     */
    private fun cancelConversation() {
        threadAgain = false
        threadLoading?.cancel()
        threadSignal?.cancel()
        threadSignal = null
        threadLoading = null
        conversationLoading = false
    }

    fun refreshConversation() {
        val id = selected ?: run {
            conversationLoading = false
            return
        }
        if (!canRead) return
        if (threadLoading?.isActive == true) {
            threadAgain = true
            return
        }
        val cancel = CancellationSignal()
        threadSignal = cancel
        conversationLoading = true
        conversationError = null
        threadAgain = false
        // The limit is captured at launch; if more() runs during the load, it queues a replay
        // rather than changing this run.
        val expected = messageLimit
        val hint = if (resolveChat) null else chat
        threadLoading = viewModelScope.launch {
            try {
                // Show a short first page quickly when nothing is on screen yet,
                // then load the full page that was requested.
                val initialSize = if (messages.isEmpty()) minOf(20, expected) else expected
                var history = withContext(Dispatchers.IO) { refreshConversationHistory(this@MessagesModel, id, initialSize, cancel) }
                ensureActive()
                messages = history
                hasOlderMessages = history.size >= expected
                val shouldDeepen = initialSize < expected && history.size >= initialSize
                if (shouldDeepen) {
                    // Set early so the older-messages control stays available while the deeper
                    // fetch runs.
                    hasOlderMessages = true
                    history = withContext(Dispatchers.IO) { refreshConversationMessages(this@MessagesModel, id, expected, cancel) }
                    ensureActive()
                    messages = history
                    hasOlderMessages = history.size >= expected
                }
                val (loadedChat, loadedDraft, loadedStatuses) = withContext(Dispatchers.IO) {
                    refreshConversationSnapshot(hint, this@MessagesModel, id, cancel, history)
                }
                ensureActive()
                currentChat = loadedChat
                resolveChat = false
                deliveryStatuses = loadedStatuses
                // Only the last 100 messages are cached, and only if their bodies total 128,000
                // characters or fewer; otherwise any earlier cache entry is removed.
                val visibleHistory = history.takeLast(100)
                if (visibleHistory.sumOf { it.body.length } <= 128_000) {
                    recent[id] = Page(visibleHistory, history.size > 100 || hasOlderMessages, deliveryStatuses.filterKeys { key -> visibleHistory.any { it.uri.toString() == key } })
                } else {
                    recent.remove(id)
                }
                val address = loadedChat?.addresses?.joinToString(", ") ?: history.firstOrNull()?.address.orEmpty()
                // With no draft, the stored thread draft or a new empty one is used. A draft for
                // this thread with a blank address gets the loaded address. Any other draft the
                // user is editing is left unchanged.
                draft =
                    if (draft == null) {
                        loadedDraft ?: Draft("thread:$id", id, address)
                    } else if (draft?.thread == id && draft?.address.isNullOrBlank()) {
                        draft?.copy(address = address)
                    } else {
                        draft
                    }
                sims = withContext(Dispatchers.IO) { refreshConversationSims(this@MessagesModel) }
                // Messages are marked read only when this app holds the SMS role and the thread is
                // not empty. A failure here keeps the messages on screen and shows a separate
                // error.
                if (default && history.isNotEmpty()) {
                    try {
                        withContext(Dispatchers.IO) { refreshConversationMarkRead(this@MessagesModel, id) }
                        currentChat = currentChat?.copy(unread = false)
                        chats = chats.map { if (it.id == id) it.copy(unread = false) else it }
                    } catch (cause: Exception) {
                        if (cause is CancellationException) throw cause
                        conversationError = "Messages are shown, but could not be marked read. Try again."
                    }
                }
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                if (!cancel.isCanceled) {
                    // The error text depends on whether any messages are already on screen.
                    conversationError =
                        if (messages.isEmpty()) {
                            "This conversation could not be loaded. Check SMS access and try again."
                        } else {
                            "Recent messages are shown, but the conversation could not be fully refreshed. Try again."
                        }
                }
            } finally {
                if (threadSignal === cancel) {
                    threadLoading = null
                    conversationLoading = false
                    if (threadAgain) {
                        threadAgain = false
                        refreshConversation()
                    }
                }
            }
        }
    }

    /**
     * Rechecks contact access, drops cached contact names and forces the open chat to reload
     * before refreshing.
     */
    fun contactsChanged() {
        canContacts = granted(getApplication(), Manifest.permission.READ_CONTACTS)
        data.invalidateContactNames()
        resolveChat = true
        if (!canContacts) clearContactSearch()
        refresh()
    }

    // Filters cannot change while an action runs, and changing them clears the selection.

    fun search(value: String) {
        if (actionBusy) return
        clearSelection()
        query = value.take(512); saved["query"] = query
    }

    fun unread(value: Boolean) { if (!actionBusy) { clearSelection(); unreadOnly = value } }
    fun drafts(value: Boolean) { if (actionBusy) return; clearSelection(); showDrafts = value; refresh() }
    /**
     * Adds 100 to the message limit when a thread is open, otherwise to the list limit; for
     * example, 100 becomes 200, and refresh() loads the larger page.
     */
    fun more() {
        if (selected == null) {
            limit += 100
        } else {
            messageLimit += 100
        }
        refresh()
    }
    fun settings(value: Boolean) {
        settings = value
    }

    fun subscription(id: Int) {
        // Stored under "sim", which the constructor reads back.
        subscription = id; preferences.edit { putInt("sim", id) }
    }

    fun preference(name: String, value: Boolean) {
        preferences.edit { putBoolean(name, value) }
    }

    fun report(value: String) {
        error = value
    }

    // ---- Selection mode -----------------------------------------------------
    fun select(id: Long? = null) { if (!actionBusy) { selectionMode = true; id?.let { selectedChats = selectedChats + it } } }
    /**
     * select, toggle and selectVisible are ignored while actionBusy is set, just like the filters.
     */
    fun toggle(id: Long) { if (!actionBusy) selectedChats = if (id in selectedChats) selectedChats - id else selectedChats + id }
    fun selectVisible() { if (!actionBusy) selectedChats = visible.map { it.id }.toSet() }
    fun clearSelection() { if (!actionBusy) { selectionMode = false; selectedChats = emptySet() } }
    /**
     * With all set, null is passed instead of an ID set. An empty selection returns early. Only
     * chats whose IDs come back as marked lose their unread flag, and the list is refreshed
     * whatever the outcome.
     */
    fun markRead(all: Boolean = false) {
        if (actionBusy || !default || !canRead) return
        val ids = if (all) null else selectedChats.toSet()
        if (ids?.isEmpty() == true) return
        viewModelScope.launch {
            actionBusy = true; error = null
            try {
                val marked = withContext(Dispatchers.IO) { markRead(ids) }
                chats = chats.map { if (it.id in marked) it.copy(unread = false) else it }
                selectedChats = emptySet(); selectionMode = false
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                error = "Could not mark every conversation read. Some may already be read; refresh and try again."
            } finally { actionBusy = false; refresh() }
        }
    }

    fun deleteSelected(ids: Set<Long>) {
        // IDs that were deleted leave both the cache and the list; the rest stay selected. For
        // example, with {1, 2, 3} requested and {1, 3} deleted, {2} stays selected, selection mode
        // stays on and an error is shown.
        if (actionBusy || !default || ids.isEmpty()) return
        viewModelScope.launch {
            actionBusy = true; error = null
            try {
                val deleted = withContext(Dispatchers.IO) { deleteIds(this@MessagesModel, ids) }
                deleted.forEach { recent.remove(it) }
                chats = chats.filterNot { it.id in deleted }
                selectedChats = ids - deleted
                selectionMode = selectedChats.isNotEmpty()
                if (deleted.size != ids.size) {
                    error = "Some conversations could not be deleted. They remain selected; try again."
                }
            } finally { actionBusy = false; refresh() }
        }
    }

    /** Shows the cached page of the thread, or nothing if none is cached. */
    private fun showRecent(thread: Long) {
        val page = recent[thread]
        messages = page?.messages.orEmpty()
        hasOlderMessages = page?.older == true
        deliveryStatuses = page?.statuses.orEmpty()
    }

    /**
     * The order matters. Loads are cancelled and the session is incremented before the outgoing
     * draft is saved and selected changes. The message limit then resets to 100, the cached page
     * is shown at once, and refresh() loads the thread.
     */
    fun open(chat: Chat) {
        if (actionBusy) return
        clearSelection()
        cancelConversation()
        loading?.cancel()
        signal?.cancel()
        listAgain = false
        draftSession++
        saveDraft()
        selected = chat.id
        saved["selected"] = selected
        messageLimit = 100
        showRecent(chat.id)
        currentChat = chat
        conversationError = null
        draft =
            store.draft(chat.id) ?: Draft(
                "thread:${chat.id}",
                chat.id,
                chat.addresses.joinToString(", ")
            )
        refresh()
    }

    fun openThread(id: Long) {
        // Non-positive IDs are rejected. No Chat is known, so the draft starts without an address,
        // and refreshConversation fills it in from the loaded chat or messages.
        if (id <= 0 || actionBusy) return
        clearSelection()
        cancelConversation()
        loading?.cancel()
        signal?.cancel()
        listAgain = false
        draftSession++
        saveDraft()
        selected = id
        saved["selected"] = id
        messageLimit = 100
        showRecent(id)
        currentChat = null
        conversationError = null
        draft =
            store.draft(id) ?: Draft("thread:$id", id)
        refresh()
    }

    fun compose(
        value: Draft? = null,
        address: String = "",
        body: String = ""
    ) {
        if (actionBusy) return
        clearSelection()
        draftSession++
        clearContactSearch()
        saveDraft()
        selected = null
        saved["selected"] = null
        cancelConversation()
        messages = emptyList()
        currentChat = null
        conversationError = null
        // A new compose draft gets a random UUID as its ID rather than a "thread:" ID, with the
        // same caps of 1,000 address characters and 10,000 body characters used by change().
        draft = value ?: Draft(
            UUID.randomUUID().toString(),
            address = address.take(1_000),
            body = body.take(10_000)
        )
    }

    /**
     * A null argument keeps the current value. Every change is saved to the store, and when the
     * image changes, the replaced image file is deleted.
     */
    fun change(address: String? = null, body: String? = null, image: String? = null) {
        val current = draft ?: return
        draft =
            current.copy(
                address = address?.take(1_000) ?: current.address,
                body = body?.take(10_000) ?: current.body,
                image = image ?: current.image
            )
        store.saveDraft(draft!!)
        if (image != null && current.image.isNotBlank() && current.image != image) {
            runCatching { MmsCodec.file(getApplication(), current.image).delete() }
        }
    }

    fun saveDraft() {
        draft?.let(store::saveDraft)
    }

    /**
     * close saves the draft before leaving, while discard deletes both the stored draft and its
     * image file.
     */
    fun close() {
        clearContactSearch()
        cancelConversation()
        draftSession++
        saveDraft()
        draft = null
        selected = null
        saved["selected"] = null
        messages = emptyList()
        currentChat = null
        refresh()
    }

    /**
     * Incrementing draftSession first makes any in-flight attach or send treat this draft as
     * stale.
     */
    fun discard() {
        clearContactSearch()
        cancelConversation()
        draftSession++
        draft?.let {
            store.deleteDraft(it.id)
            if (it.image.isNotBlank()) {
                runCatching { MmsCodec.file(getApplication(), it.image).delete() }
            }
        }
        draft = null
        selected = null
        saved["selected"] = null
        messages = emptyList()
        currentChat = null
        refresh()
    }

    /**
     * Captures the session and the draft ID. If another draft became active while the image was
     * being prepared, the new file is deleted rather than attached.
     */
    fun attach(uri: Uri) {
        val session = draftSession
        val current = draft ?: return
        val identity = current.id
        viewModelScope.launch {
            busy = true
            try {
                val file = withContext(Dispatchers.IO) { attachmentFile(uri) }
                if (session == draftSession && draft?.id == identity) change(image = file) else MmsCodec.file(getApplication(), file).delete()
            } catch (_: Exception) {
                error =
                    "This image could not be prepared for MMS."
            } finally {
                busy = false
            }
        }
    }

    /**
     * Cancels both the job and the query signal, then resets every contact-search field so no
     * results from an earlier search remain.
     */
    fun clearContactSearch() {
        contactLoading?.cancel()
        contactSignal?.cancel()
        contactLoading = null
        contactSignal = null
        people = emptyList()
        contactsQuery = ""
        contactsBusy = false
        contactsError = null
    }

    /**
     * Each search replaces the previous one. The query is capped at 100 characters and access is
     * rechecked; searchContacts receives the session and signal so it can detect staleness.
     */
    fun contactSearch(query: String) {
        clearContactSearch()
        contactsQuery = query.take(100)
        canContacts = granted(getApplication(), Manifest.permission.READ_CONTACTS)
        if (!canContacts) return
        val text = contactsQuery
        val session = draftSession
        val cancel = CancellationSignal()
        contactSignal = cancel
        contactsBusy = true
        contactLoading = viewModelScope.launch {
            searchContacts(session, cancel, text)
        }
    }

    fun changeRecipientQuery(query: String) {
        val current = draft ?: return
        // The text after the last completed recipient is replaced by the query, while earlier
        // recipients stay as they are.
        change(address = current.address.substringBeforeLastRecipient() + query)
    }

    /**
     * The segment after the last separator is the entry still being typed and is never removed;
     * index counts only the non-blank entries before it. For example, with "a; b, c" and index 1,
     * b is removed and c is kept as typed.
     */
    fun removeRecipient(index: Int) {
        val current = draft ?: return
        val parts = current.address.split(',', ';')
        val entries = parts.dropLast(1).map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        if (index >= 0 && index < entries.size) {
            entries.removeAt(index)
            change(address = (entries + parts.last()).joinToString(", "))
        }
    }

    fun chooseContact(number: String, append: Boolean = false, name: String = "") {
        val address = draft?.address ?: return
        // The last segment is what the user is typing after the final comma or semicolon.
        val last = address.substringAfterLast(',').substringAfterLast(';').trim()
        // Keep the last entry only when appending to a valid recipient; otherwise it is replaced.
        val prefix =
            if (append && runCatching { recipients(last) }.isSuccess) {
                "$address, "
            } else {
                // Keeps the text up to and including the last separator; with no separator,
                // indexOfLast gives -1, so the head is empty.
                val head = address.substring(0, address.indexOfLast { it == ',' || it == ';' } + 1)
                if (head.isBlank()) "" else "${head.trimEnd()} "
            }
        // The whole list must parse, and a parse failure's message is shown as the error.
        val parsed = runCatching { recipients(prefix + number) }
        val failure = parsed.exceptionOrNull()
        if (failure != null) {
            error = failure.message
            return
        }
        val list = parsed.getOrThrow()
        val chosen = runCatching { recipients(number).single() }.getOrNull() ?: run {
            error = "Choose a valid phone number."
            return
        }
        // Names are merged under the parsed number and then limited to addresses still in the
        // list. The trailing ", " leaves the field ready for the next recipient.
        val names = draft!!.recipientNames +
            if (name.isNotBlank()) mapOf(chosen to name.take(200)) else emptyMap()
        draft = draft!!.copy(
            address = list.joinToString(", ") + ", ",
            recipientNames = names.filterKeys { it in list }
        )
        store.saveDraft(draft!!)
        clearContactSearch()
    }

    /**
     * Captures the session at the start. The draft is deleted only after the message is queued, so
     * on failure it stays in the store.
     */
    fun send() {
        val current = draft ?: return
        if (busy) return
        val session = draftSession
        viewModelScope.launch {
            busy = true
            error = null
            try {
                val uri = withContext(Dispatchers.IO) { sendQueue(this@MessagesModel, current) }
                store.deleteDraft(current.id)
                if (current.image.isNotBlank()) {
                    MmsCodec.file(getApplication(), current.image).delete()
                }
                // A fresh draft for the thread replaces the sent one and keeps the same
                // recipients, unless another draft was opened meanwhile.
                if (session == draftSession) {
                    selected = withContext(Dispatchers.IO) { sendThreadId(this@MessagesModel, uri) }
                    saved["selected"] = selected
                    draft = Draft("thread:$selected", selected ?: 0L, current.address)
                }
                refresh()
            } catch (cause: Exception) {
                error = cause.message ?: "Message could not be queued. Your draft is retained."
            } finally {
                busy = false
            }
        }
    }

    /**
     * After a successful download the screen refreshes; on failure the exception message becomes
     * the error.
     */
    fun download(message: Message) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { downloadMessage(message) }
                refresh()
            } catch (cause: Exception) {
                error = cause.message
            }
        }
    }

    /**
     * Works like download: refresh on success, exception message on failure.
     */
    fun retry(message: Message) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) { retryMessage(this@MessagesModel, message) }
                refresh()
            } catch (cause: Exception) {
                error = cause.message
            }
        }
    }

    fun status(message: Message): String =
        deliveryStatuses[message.uri.toString()] ?: message.state

    /**
     * Saves the draft and cancels the query signals; the jobs themselves end when viewModelScope
     * is cancelled as the view model is cleared.
     */
    override fun onCleared() {
        clearContactSearch()
        saveDraft()
        signal?.cancel()
        threadSignal?.cancel()
        super.onCleared()
    }
}
