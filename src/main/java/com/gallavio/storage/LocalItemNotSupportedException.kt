/*
 * Signals an unsupported local item, putting cause and media type into the message.
 */
package com.gallavio.storage

class LocalItemNotSupportedException(cause:String, mediaType:String)
    :Exception("Local item not supported (cause: $cause) for: $mediaType")
