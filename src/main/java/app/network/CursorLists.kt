/*
 * Extensions that carry a CursorList's cursor through mapping, removal and appending by wrapping
 * each result in a new CursorList; a plain list reports a null cursor and no cursor set.
 */
package app.network

import functions.ValueMapper

fun <T> List<T>.cursor(): String? = (this as? CursorList<*>)?.cursor

fun <T> List<T>.hasCursor(): Boolean = (this as? CursorList<*>)?.isCursorSet ?: false

fun <T, R> List<T>.mapWithCursor(transform: ValueMapper<in T, R>): List<R> = mapWithCursor(transform, cursor())

fun <T, R> List<T>.mapWithCursor(transform: ValueMapper<in T, R>, cursor: String?): List<R> = CursorList(map { transform.invoke(it) }, cursor)

fun <T> List<T>.minusWithCursor(element: T): List<T> = CursorList(minus(element), cursor())

/**
 * The result takes the cursor of the appended elements, not of this list, so appending a plain
 * list leaves the result with a null cursor.
 */
fun <T> List<T>.plusWithCursor(elements: List<T>): List<T> = CursorList(plus(elements), elements.cursor())
