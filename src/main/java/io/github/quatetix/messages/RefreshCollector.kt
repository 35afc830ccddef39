/*
 * Flow collector that calls the model's refresh once for every emitted value.
 */
package io.github.quatetix.messages

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshCollector(private val model: MessagesModel) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        model.refresh()
    }
}
