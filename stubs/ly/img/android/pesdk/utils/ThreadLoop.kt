// Stand-in for the IMG.LY SDK's ThreadLoop (outside code): the running flag a thread's loop checks.
package ly.img.android.pesdk.utils

class ThreadLoop {
    @Volatile
    var running = true
}
