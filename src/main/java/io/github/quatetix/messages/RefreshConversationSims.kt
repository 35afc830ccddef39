package io.github.quatetix.messages

/** Loads the active SIMs. */
suspend fun refreshConversationSims(model: MessagesModel): List<Sim> = model.data.sims()
