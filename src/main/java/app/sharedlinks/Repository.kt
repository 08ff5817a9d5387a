/*
 * JvmName lets Java call this factory as SharedLinksRepositoryFactory.create, which returns the
 * default implementation.
 */
@file:JvmName("SharedLinksRepositoryFactory")

package app.sharedlinks

import com.gallavio.media.sapi.MediaQueryService
import dorlevan.DorleVanApi

fun create(dorleVanClient: DorleVanApi, mediaClient: MediaQueryService): MediaSharedLinkRepository = MediaSharedLinkRepositoryImpl(dorleVanClient, mediaClient)
