/*
 * Reads and writes a curation-info string kept as a Base64-encoded client property on a storage
 * record; loading decodes the stored value, and saving encodes the text and writes it for an item
 * key in a given table.
 */
package com.gallavio.client.controller;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.storage.StorageRecord;
import com.gallavio.client.storage.Table;
import com.gallavio.upload.model.SupportedClientProperty;

import codec.Base64Codec;

import common.Optional;

public interface CurationInfoProvider {
    Optional<String> getCurationInfo(StorageRecord record);

    class CurationInfoUtils
    {
        public static Optional<String> loadCurationInfo(StorageRecord record)
        {
            Optional<String> optional = MediaMetadataUtils.getClientProperty(record, SupportedClientProperty.CURATION_INFO);
            return optional.isPresent() ? decodeCurationInfo(optional.get()) : Optional.empty();
        }

        public static Optional<String> decodeCurationInfo(String encoded)
        {
            if( encoded == null )
                return Optional.empty();
            // Both this String constructor and getBytes in saveCurationInfo use the platform
            // default charset, so saved and loaded text match only under the same default.
            String decodedText = new String(Base64Codec.decode(encoded));
            return Optional.of(decodedText);
        }

        public static void saveCurationInfo(Long item, Table table, String curationInfo)
        {
            String decodedText = Base64Codec.encodeToString(curationInfo.getBytes(), false);
            MediaMetadataUtils.setClientProperty(item, table, SupportedClientProperty.CURATION_INFO, decodedText);
        }
    }
}
