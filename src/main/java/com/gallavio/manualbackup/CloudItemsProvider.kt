/*
 * Supplies the set of items already stored in the cloud.
 */
package com.gallavio.manualbackup

import java.util.HashSet

interface CloudItemsProvider : functional.Supplier<HashSet<CloudItem>>
