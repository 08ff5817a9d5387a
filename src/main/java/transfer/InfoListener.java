package transfer;

import com.gallavio.transfer.TransferResult;

/**
 * One item transfer (an upload or a download) that the transfer engine runs.
 */
public interface InfoListener {
    TransferResult execute();
}
