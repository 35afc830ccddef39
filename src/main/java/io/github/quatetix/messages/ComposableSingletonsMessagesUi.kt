/*
 * Holds the fixed text and icon content of the messages screens as composable lambdas, each
 * created once and kept in a val so every screen can pass the same instance into a slot instead of
 * building a new lambda on each recomposition. Each lambda's receiver type matches the slot it
 * fills: RowScope for row content such as button labels, ColumnScope for column content, and no
 * receiver for titles, placeholders, labels and icons. None takes arguments, and only the delete
 * label reads a theme value. Callers pick a val by name and pass it on unchanged.
 */
package io.github.quatetix.messages

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Being an object, its vals are set up once, on first access, and then shared by every caller, so
 * a slot sees the same lambda reference on each recomposition.
 */
internal object ComposableSingletonsMessagesUi {
    /**
     * Reads the error colour from MaterialTheme while composing, so the label follows whichever
     * colour scheme is current rather than a fixed colour.
     */
    internal val deleteConfirmText: @Composable RowScope.() -> Unit =
        @Composable { Text("Delete", color = MaterialTheme.colorScheme.error) }

    /**
     * Shows the same text as cancelSendAgainText and cancelDeleteDraftText, but each dialog has
     * its own val, so changing one label leaves the others as they are.
     */
    internal val cancelDeleteText: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    internal val deleteConversationsMessage: @Composable () -> Unit =
        @Composable {
            Text("This permanently deletes the selected SMS/MMS conversations from Android's message store.")
        }

    internal val okText: @Composable RowScope.() -> Unit =
        @Composable { Text("OK") }

    internal val messagesTitle: @Composable () -> Unit =
        @Composable { Text("Messages") }

    /**
     * Uses the same Close glyph as discardDraftIcon; only the content description tells the two
     * apart for screen readers.
     */
    internal val cancelSelectionIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Close, "Cancel selection") }

    internal val selectAllText: @Composable RowScope.() -> Unit =
        @Composable { Text("Select all") }

    internal val selectText: @Composable RowScope.() -> Unit =
        @Composable { Text("Select") }

    internal val moreActionsIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.MoreVert, "More actions") }

    /**
     * Has no receiver, unlike the RowScope labels, so it fits slots that offer no row scope.
     */
    internal val markAllReadText: @Composable () -> Unit =
        @Composable { Text("Mark all as read") }

    /**
     * Identical in text and type to retryText, yet kept separate, so the load-failure retry label
     * can change on its own.
     */
    internal val retryLoadText: @Composable RowScope.() -> Unit =
        @Composable { Text("Retry") }

    internal val chooseDefaultSmsAppText: @Composable RowScope.() -> Unit =
        @Composable { Text("Choose default SMS app") }

    internal val allowMessageAccessText: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow message access") }

    /**
     * The null content description keeps this glyph out of accessibility output, unlike
     * newMessageIcon, which shows the same Edit glyph but describes it.
     */
    internal val editIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Edit, contentDescription = null) }

    internal val loadOlderConversationsText: @Composable RowScope.() -> Unit =
        @Composable { Text("Load older conversations") }

    /**
     * Icon, gap and text are laid out side by side in the surrounding row; the icon has no
     * description because the text next to it already names the action.
     */
    internal val markReadContent: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Default.Done,
                contentDescription = null,
            )
            // Modifier.width reserves only horizontal space, giving an 8.dp gap between icon and
            // label without changing the row's height.
            Spacer(modifier = Modifier.width(8.dp))
            Text("Mark read")
        }

    internal val filterMessagesIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.List, "Filter messages") }

    internal val allMessagesText: @Composable () -> Unit =
        @Composable { Text("All messages") }

    internal val unreadText: @Composable () -> Unit =
        @Composable { Text("Unread") }

    internal val draftsText: @Composable () -> Unit =
        @Composable { Text("Drafts") }

    internal val searchConversationsPlaceholder: @Composable () -> Unit =
        @Composable { Text("Search conversations") }

    /**
     * The description is null, so assistive tools announce the surrounding field rather than this
     * glyph.
     */
    internal val searchIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Search, contentDescription = null) }

    internal val newMessageIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Edit, "New message") }

    internal val backIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }

    internal val discardDraftIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Close, "Discard draft") }

    internal val recipientLabel: @Composable () -> Unit =
        @Composable { Text("To") }

    internal val recipientPlaceholder: @Composable () -> Unit =
        @Composable { Text("Name or phone number") }

    /**
     * The description is the only text this button offers screen readers, so it states the action
     * in full.
     */
    internal val chooseContactIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Person, "Choose from contacts") }

    internal val allowContactSuggestionsText: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow contacts to suggest names") }

    internal val allowAccessText: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow access") }

    internal val retryText: @Composable RowScope.() -> Unit =
        @Composable { Text("Retry") }

    /**
     * Label for the action that fetches an MMS message's content.
     */
    internal val downloadMmsText: @Composable RowScope.() -> Unit =
        @Composable { Text("Download MMS") }

    internal val loadOlderMessagesText: @Composable RowScope.() -> Unit =
        @Composable { Text("Load older messages") }

    internal val removeText: @Composable RowScope.() -> Unit =
        @Composable { Text("Remove") }

    internal val attachPhotoIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Add, "Attach photo") }

    internal val messagePlaceholder: @Composable () -> Unit =
        @Composable { Text("Text message") }

    internal val sendIcon: @Composable () -> Unit =
        @Composable { Icon(Icons.AutoMirrored.Filled.Send, "Send") }

    /**
     * Same text and receiver type as settingsDoneText; the two vals keep the settings label apart
     * from this one.
     */
    internal val doneText: @Composable RowScope.() -> Unit =
        @Composable { Text("Done") }

    internal val contactsTitle: @Composable () -> Unit =
        @Composable { Text("Contacts") }

    internal val searchContactsPlaceholder: @Composable () -> Unit =
        @Composable { Text("Search contacts") }

    internal val allowContactsAccessText: @Composable RowScope.() -> Unit =
        @Composable { Text("Allow contacts access") }

    internal val sendAgainText: @Composable RowScope.() -> Unit =
        @Composable { Text("Send again") }

    internal val cancelSendAgainText: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    internal val sendAgainTitle: @Composable () -> Unit =
        @Composable { Text("Send again?") }

    /**
     * Long text wraps by default, so it spreads over several lines instead of being cut off.
     */
    internal val sendAgainMessage: @Composable () -> Unit =
        @Composable { Text("Some or all of this message may already have arrived. Retrying can send a duplicate.") }

    internal val deleteDraftText: @Composable RowScope.() -> Unit =
        @Composable { Text("Delete draft") }

    internal val cancelDeleteDraftText: @Composable RowScope.() -> Unit =
        @Composable { Text("Cancel") }

    internal val deleteDraftTitle: @Composable () -> Unit =
        @Composable { Text("Delete this draft?") }

    internal val deleteDraftMessage: @Composable () -> Unit =
        @Composable { Text("The saved conversation is kept.") }

    /**
     * The only lambda here with a ColumnScope receiver, so it can go only into slots that provide
     * a column scope; its long text then wraps within that column's width.
     */
    internal val rcsUnavailableText: @Composable ColumnScope.() -> Unit =
        @Composable { Text("RCS requires restricted carrier/device integration and is unavailable in this normal APK. This app uses SMS and MMS; RCS history stays with its original app.") }

    internal val settingsDoneText: @Composable RowScope.() -> Unit =
        @Composable { Text("Done") }

    /**
     * Has no receiver, so it fits a plain composable slot.
     */
    internal val mmsCodecLicenseText: @Composable () -> Unit =
        @Composable { Text("MMS codec · Apache 2.0") }
}
