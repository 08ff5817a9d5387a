package dorlevan

import app.http.ServiceFactory

/**
 * Callers get only the interface, and DorleVanApiImpl stays internal to this module.
 */
fun createDorleVanApi(authenticatedRestProvider: ServiceFactory): DorleVanApi = DorleVanApiImpl(authenticatedRestProvider)
