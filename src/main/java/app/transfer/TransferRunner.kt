package app.transfer

/**
 * Starts the transfer work (an UploadWorker or DownloadWorker run).
 */
interface TransferRunner {
    fun start()
}
