// Stand-in for the text-design library's Words (outside code): the words of a text or of a line.
package ly.img.android.pesdk.backend.text_design.type

class Words() : ArrayList<String>() {

    constructor(words: Collection<String>) : this() {
        addAll(words)
    }

    /** Adds the text's words (split at white space). */
    fun splitIntoWords(text: String) {
        text.split(Regex("\\s+")).filterTo(this) { it.isNotEmpty() }
    }

    /** @return the number of characters of all words together */
    fun countNumberOfCharacters(): Int = sumOf { it.length }

    fun copyInLowerCase(): Words = Words(map { it.lowercase() })

    /** The words as one line of text. */
    fun joinToLine(): String = joinToString(" ")
}
