/*
 * Builds the internal implementation, so callers only see the interface.
 */
package trash

import app.http.ServiceFactory

fun createTrashRepository(authenticatedRestProvider: ServiceFactory): TrashRepository = TrashRepositoryImpl(authenticatedRestProvider)
