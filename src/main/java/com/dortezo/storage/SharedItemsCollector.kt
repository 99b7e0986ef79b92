package com.dortezo.storage

import com.dortezo.database.SharedEntity
import com.dortezo.model.SharedItem
import kotlinx.coroutines.flow.FlowCollector

class SharedItemsCollector<T>(private val collector: FlowCollector<List<SharedItem>>) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        val rows = value as List<SharedEntity>
        collector.emit(rows.map { it.model() })
    }
}
