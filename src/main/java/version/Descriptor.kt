/*
 * Pairs a name with a descriptor string and builds a signature from them, which toString returns.
 * Fields join the two parts with a colon, while methods join them directly. Equality and hashing
 * use only name and desc. A field and a method with the same pair never compare equal because of
 * the type checks.
 */
package version

sealed class Descriptor {

    abstract val desc: String

    abstract val name: String

    abstract val signature: String

    final override fun toString(): String {
        return signature
    }

    class FieldDescriptor(override val name: String, override val desc: String) : Descriptor() {

        override val signature: String
            get() = "$name:$desc"

        val rawName: String
            get() = name

        val rawDesc: String
            get() = desc

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is FieldDescriptor) {
                return false
            }

            if (name != other.name) {
                return false
            }
            if (desc != other.desc) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            // Combines both parts, so equal pairs always hash alike, as equals requires.
            return name.hashCode() * 31 + desc.hashCode()
        }

    }

    class MethodDescriptor(override val name: String, override val desc: String) : Descriptor() {

        override val signature: String
            get() = name + desc

        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is MethodDescriptor) {
                return false
            }

            if (name != other.name) {
                return false
            }
            if (desc != other.desc) {
                return false
            }
            return true
        }

        override fun hashCode(): Int {
            return name.hashCode() * 31 + desc.hashCode()
        }

    }
}
