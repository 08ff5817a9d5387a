/*
 * Turns a storage table's listener callbacks into three Rx relays that emit Unit for inserts,
 * updates and deletes, carrying no record data. The listener is registered once, in the
 * constructor, which callers reach through Factory.create. Subscribers see only the events fired
 * after they subscribe.
 */
package com.gallavio.util.rx

import com.gallavio.client.storage.StorageRecord
import com.gallavio.client.storage.Table
import com.gallavio.client.storage.TableListener
import com.jakewharton.rxrelay2.PublishRelay

class TableChangeRelays private constructor(table: Table) {

    val updateRelay: PublishRelay<Unit> = PublishRelay.create()
    val insertRelay: PublishRelay<Unit> = PublishRelay.create()
    val deleteRelay: PublishRelay<Unit> = PublishRelay.create()

    init {
        table.addListener(object : TableListener {
            override fun onInserted(tuple: StorageRecord) {
                insertRelay.accept(Unit)
            }

            override fun onUpdated(tuple: StorageRecord) {
                updateRelay.accept(Unit)
            }

            override fun onDeleted(key: Any) {
                deleteRelay.accept(Unit)
            }

            // Clearing the table is reported as a delete.
            override fun onCleared() {
                deleteRelay.accept(Unit)
            }

            override fun onBatchExecuted(list: MutableList<Table.TableOperation>) {
                // Emits once per batch operation, so a batch of n inserts fires insertRelay n
                // times; any type other than 0, 1 or 2 emits nothing.
                list.forEach {
                    when (it.type) {
                        0 -> insertRelay.accept(Unit)
                        1 -> updateRelay.accept(Unit)
                        2 -> deleteRelay.accept(Unit)
                    }
                }
            }
        })
    }

    companion object Factory {
        fun create(table: Table): TableChangeRelays {
            return TableChangeRelays(table)
        }
    }
}
