/*
 * Adapts a flow of InboxEntity lists into InboxItem lists by mapping every row through model() on
 * each emission.
 */
package com.dortezo.storage

import com.dortezo.database.InboxEntity
import com.dortezo.model.InboxItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class InboxItemsFlow(private val source: Flow<List<InboxEntity>>) : Flow<List<InboxItem>> {
    override suspend fun collect(collector: FlowCollector<List<InboxItem>>) {
        source.collect { rows -> collector.emit(rows.map { it.model() }) }
    }
}
