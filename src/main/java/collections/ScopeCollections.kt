/*
 * Merges two collections into one without duplicates, and gathers the non-null member scopes from
 * an iterable into a new f_2.
 */
package collections

import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.utils.f_2

fun <T> mergeCollections(thisCollection: Collection<T>?, collection: Collection<T>): Collection<T>? =
        when {
            collection.isEmpty() -> thisCollection
            thisCollection == null -> collection
            // A LinkedHashSet input is changed in place and returned. Any other collection is
            // copied into a new LinkedHashSet, so duplicates drop.
            thisCollection is LinkedHashSet -> {
                thisCollection.addAll(collection)
                thisCollection
            }
            else -> LinkedHashSet(thisCollection).apply { addAll(collection) }
        }

fun nonEmptyScopes(scopes: Iterable<MemberScope?>): f_2<MemberScope> {
    return f_2<MemberScope>().also { addTo ->
        scopes.forEach { scope ->
            if (scope != null && scope !== MemberScope.a_2.b) {
                addTo.add(scope)
            }
        }
    }
}
