package com.gallavio.contacts.storage;

/* Represents a query filter.
 */
class QueryFilter {
}
