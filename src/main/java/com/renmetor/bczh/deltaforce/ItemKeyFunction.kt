package com.renmetor.bczh.deltaforce

/** Maps a list index to the key of the item at that index. */
internal class ItemKeyFunction<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Index must lie within items; Compose lazy lists require these keys to be unique.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
