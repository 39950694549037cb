package com.renmetor.bczh.deltaforce

/** Maps a list index to the content type of the item at that index. */
internal class ItemContentTypeFunction<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>
) : (Int) -> Any? {
    /**
     * Null is allowed; items with equal content types can reuse compositions.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
