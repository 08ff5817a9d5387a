package com.gallavio.client.engine

import com.gallavio.json.JsonParserImpl
import com.gallavio.upload.model.ClientProperty

/**
 * Utility designed to parse [ClientProperty]s from their JSON format.
 */
class ClientPropertyParser {

    companion object {

        /**
         * Parses a JSON text representation into an array of [ClientProperty]s.
         */
        @JvmStatic
        fun parse(cp: String): Array<ClientProperty> {
            // The input must be a JSON array. A new default parser is created on every call.
            return JsonParserImpl.createDefault().fromJson(cp, Array<ClientProperty>::class.java)!!
        }

    }

}
