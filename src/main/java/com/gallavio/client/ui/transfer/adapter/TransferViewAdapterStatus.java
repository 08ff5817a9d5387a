package com.gallavio.client.ui.transfer.adapter;

/**
 * Which transfer cards the transfer list shows.
 */
public enum TransferViewAdapterStatus {
    Idle,
    Upload,
    Download,
    UploadAndDownload,
    BackupMode
}
