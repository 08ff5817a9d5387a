// Stand-in for the IMG.LY SDK's TerminableThread (outside code): a thread that runs its loop while
// the loop's running flag holds and can be asked to end (and waited for).
package ly.img.android.pesdk.utils

class TerminableThread(name: String, private val loop: (ThreadLoop) -> Unit) : Thread(name) {
    private val threadLoop = ThreadLoop()

    override fun run() = loop(threadLoop)

    /** @return true while the thread runs its loop and wasn't asked to end */
    fun isRunning() = isAlive && threadLoop.running

    /** Asks the loop to end without waiting for it. */
    fun requestStop() {
        threadLoop.running = false
    }

    /** Ends the loop; waits for the thread unless async. */
    fun terminate(async: Boolean = false) {
        threadLoop.running = false
        if (!async && isAlive && currentThread() !== this) {
            join()
        }
    }
}
