/*
 * Wraps a downstream collector so that each SharedEntity list it receives is forwarded as a
 * SharedItem list, mapped through model().
 */
package com.dortezo.storage

import com.dortezo.database.SharedEntity
import com.dortezo.model.SharedItem
import kotlinx.coroutines.flow.FlowCollector

class SharedItemsCollector(private val collector: FlowCollector<List<SharedItem>>) : FlowCollector<List<SharedEntity>> {
    override suspend fun emit(value: List<SharedEntity>) {
        collector.emit(value.map { it.model() })
    }
}
