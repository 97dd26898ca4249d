/*
 * ShowPreviousMessagesUseCase produces PreviousMessages, whose id list is empty when the email has
 * no earlier conversations.
 */
package app.contactform.presentation

/** What submitting the user's email gives: refused as blank or invalid, or saved with the previous conversations found. */
internal sealed class EmailUpdateResult {
    object Blank : EmailUpdateResult()
    object Invalid : EmailUpdateResult()
    data class PreviousMessages(val conversationIds: List<String>) : EmailUpdateResult()
}
