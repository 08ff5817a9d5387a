/*
 * Describes a puzzle grid and sizes one piece to fit a container.
 */
package puzzle

import android.view.ViewGroup

data class PuzzleLayout(
    val rowsCount: Int,
    val columnsCount: Int,
    val aspectRatio: Double,
    val landscape: Boolean,
) {
    /**
     * A wider container splits its height by rows. With height 900 and 3 rows a piece is 300 high,
     * and its width is 300 times aspectRatio when landscape, else 300 divided by it. Square or
     * taller containers split width by columns the same way. Zero rows or columns throws on the
     * integer division.
     */
    fun createLayoutParams(container: ViewGroup): ViewGroup.LayoutParams {
        return when {
            container.width > container.height -> {
                val size = container.height / rowsCount
                val height = size
                val width = if (landscape) {
                    (size * aspectRatio).toInt()
                } else {
                    (size / aspectRatio).toInt()
                }
                ViewGroup.LayoutParams(width, height)
            }
            else -> {
                val size = container.width / columnsCount
                val width = size
                val height = if (landscape) {
                    (size / aspectRatio).toInt()
                } else {
                    (size * aspectRatio).toInt()
                }

                ViewGroup.LayoutParams(width, height)

            }
        }
    }
}
