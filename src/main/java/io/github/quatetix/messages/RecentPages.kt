package io.github.quatetix.messages

// Access-ordered map that keeps only the three most recently used pages.
internal class RecentPages : LinkedHashMap<Long, MessagesModel.Page>(4, .75f, true) {
    /**
     * Adding a fourth page evicts the least recently accessed one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, MessagesModel.Page>?) = size > 3
}
