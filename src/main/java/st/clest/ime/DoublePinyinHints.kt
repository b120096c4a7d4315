/*
 * Builds a hint for each letter key a to z from a double pinyin scheme in JSON. Initials and
 * finals are listed under the letter they map to exactly, and zero_initials and overrides entries
 * are listed under the first letter of their code. description joins the groups that are not empty
 * under Chinese labels.
 */
package st.clest.ime

import org.json.JSONObject

class DoublePinyinHints(val scheme: JSONObject) {
    data class Key(
        val initials: List<String>,
        val finals: List<String>,
        val exceptions: List<String>
    ) {
        val description: String
            get() = listOfNotNull(
                initials.takeIf { it.isNotEmpty() }?.let { "声母 ${it.joinToString("、")}" },
                finals.takeIf { it.isNotEmpty() }?.let { "韵母 ${it.joinToString("、")}" },
                exceptions.takeIf { it.isNotEmpty() }?.let { "完整编码 ${it.joinToString("、")}" }
            ).joinToString("；")
    }

    /**
     * The map is built eagerly in the constructor, so a missing section makes construction throw.
     */
    val keys = ('a'..'z').associate { code ->
        val value = code.toString()
        val sections = listOf("zero_initials", "overrides")
        // An entry whose code starts with the letter appears under that letter as "name → code".
        val exceptions = sections.flatMap { section ->
            val data = scheme.getJSONObject(section)
            data.keys().asSequence()
                .filter { data.getString(it).startsWith(value) }
                .sorted()
                .map { "$it → ${data.getString(it)}" }
                .toList()
        }
        value to Key(values("initials", value), values("finals", value), exceptions)
    }

    private fun values(section: String, key: String): List<String> {
        val data = scheme.getJSONObject(section)
        return data.keys().asSequence()
            .filter { data.getString(it) == key }
            .sorted()
            .map { it.replace("v", "ü") }
            .toList()
    }
}
