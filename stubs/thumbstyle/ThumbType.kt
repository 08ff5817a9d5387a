// Stand-in for the text-design layer's thumb styles (outside code): the drawable of each arrow
// thumb kind (a placeholder shape).
package thumbstyle

import com.gallavio.zefiro.R

object ThumbType {
    @JvmField
    val DEFAULT: Int = R.drawable.pelayers6_arrow_thumb
}
