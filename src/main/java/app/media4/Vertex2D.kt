package app.media4

class Vertex2D : VertexDef {

	private val componentCount = COMPONENT_COUNT
	/**
	 * Stride in bytes: 2 floats × 4 bytes = 8. getComponentCount returns components per vertex, not a
	 * vertex count.
	 */
	private val stride = getComponentCount() * 4

	override fun getStride(): Int {
		return stride
	}

	override fun getComponentCount(): Int {
		return componentCount
	}

	companion object {
		private val COMPONENT_COUNT = 2
	}
}
