package st.clest.ime

import java.io.Reader

private fun Reader.readTextLimited(limit: Int): String {
    val out = StringBuilder()
    val buffer = CharArray(4096)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Throws before appending any chunk that would push the total past limit.
        require(out.length + read <= limit) { "响应过长" }
        out.append(buffer, 0, read)
    }
    return out.toString()
}
