/*
 * Runs each personal-dictionary operation on a fresh Engine. The given data is loaded with
 * "import", one action is performed, and use closes the engine even when a call throws.
 * validateImport is used only for its import step and returns nothing.
 */
package st.clest.ime

import org.json.JSONObject

object PersonalDictionaryEngine {
	fun learningEntries(bundle: ResourceStore.Bundle, data: JSONObject): JSONObject =
		Engine(bundle).use {
			it.call("import", "data" to data)
			it.call("learning_entries")
		}

	fun validateImport(bundle: ResourceStore.Bundle, data: JSONObject) {
		Engine(bundle).use {
			it.call("import", "data" to data)
		}
	}

	fun manageLearning(
		bundle: ResourceStore.Bundle,
		data: JSONObject,
		action: String,
		text: String = "",
		reading: String = "",
		value: Boolean = false
	): JSONObject =
		Engine(bundle).use {
			it.call("import", "data" to data)
			// The revision is read from the engine's edit state after the import, so it matches
			// the data just loaded.
			it.call("learning_manage", "revision" to it.readEditState().revision, "action" to action, "text" to text, "reading" to reading, "value" to value)
			it.call("export")
		}

	fun mutatePersonal(
		bundle: ResourceStore.Bundle,
		data: JSONObject,
		eventType: String,
		vararg args: Pair<String, Any>
	): JSONObject =
		Engine(bundle).use {
			it.call("import", "data" to data)
			it.event(eventType, *args)
			// Returns the whole exported data after the event, not the event's own result.
			it.call("export")
		}
}
