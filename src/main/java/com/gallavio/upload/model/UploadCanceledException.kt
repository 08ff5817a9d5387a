/*
 * As an IOException, it is caught by any handler written for IOException.
 */
package com.gallavio.upload.model

import java.io.IOException

class UploadCanceledException(message: String) : IOException(message)
