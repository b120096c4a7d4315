/*
 * Parses an update manifest for one channel into a validated record, and json() writes the same
 * keys back with schema 2 and a fixed ABI. parse() rejects any field outside its allowed range or
 * format.
 */
package st.clest.ime

import java.time.LocalDate
import org.json.JSONException
import org.json.JSONObject

data class UpdateRelease(val version: String, val code: Long, val date: String, val path: String, val bytes: Long, val sha256: String, val minSdk: Int, val notes: String, val channel: UpdateChannel) {
    /**
     * parse() requires path to start with "/", so it is appended directly to SITE.
     */
    val url: String get() = "${AppUpdates.SITE}$path"
    fun json(): JSONObject = JSONObject().put("schema", 2).put("channel", channel.id).put("version", version)
        .put("versionCode", code).put("date", date).put("apk", path).put("bytes", bytes).put("sha256", sha256)
        .put("minSdk", minSdk).put("abi", "arm64-v8a").put("notes", notes)
    companion object {
        @Throws(JSONException::class)
        fun parse(raw: String, expected: UpdateChannel): UpdateRelease {
            // The limit is on UTF-8 bytes, checked before any JSON parsing.
            require(raw.toByteArray().size <= 32_768); val j = JSONObject(raw)
            require(j.getInt("schema") == 2 && j.getString("channel") == expected.id)
            val version = j.getString("version"); val code = j.getLong("versionCode"); val date = j.getString("date")
            val path = j.getString("apk"); val bytes = j.getLong("bytes"); val digest = j.getString("sha256")
            val minSdk = j.getInt("minSdk"); val notes = j.getString("notes")
            require(version.length in 1..80 && version.none(Char::isISOControl))
            // The upper bound on bytes is 104857600, which is 100 MiB.
            require(code in 1..2_100_000_000L && bytes in 1..100L * 1024 * 1024)
            require(Regex("/[a-zA-Z0-9._-]+\\.apk").matches(path)); require(Regex("[a-f0-9]{64}").matches(digest))
            require(minSdk in 29..100 && j.getString("abi") == "arm64-v8a"); require(notes.length in 1..6000)
            // This call only validates; a date that is not ISO yyyy-MM-dd throws
            // DateTimeParseException.
            LocalDate.parse(date)
            return UpdateRelease(version, code, date, path, bytes, digest, minSdk, notes, expected)
        }
    }
}
