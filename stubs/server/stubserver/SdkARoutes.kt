// Stand-in server routes of the sdk interactions A area:
// - the onboarding step a student has reached (stored on the seeded account of EntryRoutes; the last
//   step marks onboarding completed);
// - a plain speech-scoring stand-in: no recognition, the uploaded recording is taken as the words said
//   (the launcher's microphone writes them as text). It answers the multipart upload with a score for
//   each word of the expected text it received, in the fields the app's SpeechResponse reads: the said
//   words are matched to the expected ones in order (a longest common subsequence, case and punctuation
//   ignored); a matched word scores 95, any other by its shared letters with the best unmatched word said
//   in its place (0-40; left out: 0); nothing said scores 0 for every word.
// The onboarding and interaction contents are plain files under stubs/data/content/sdk-a, served by
// the generic /content route.
package stubserver

import java.net.URLDecoder
import kotlin.math.roundToInt

object SdkARoutes {
    /** The word scores of the last scoring request, as sent back (tests compare the colours with them). */
    var lastScores: List<Pair<String, Int>> = emptyList()
        private set

    fun register(server: StubServer) {
        server.route("POST", "/lsapi/api/onboarding/currentStep") { req ->
            val account = EntryRoutes.account(req) ?: return@route EntryRoutes.unauthorized()
            val form = form(req.body)
            account.onboardingStep = form["currentStep"]?.toIntOrNull() ?: account.onboardingStep
            if (form["completed"] == "true") account.onboarding = "completed"
            Response(200, "")
        }

        // The configured scoring address (APIConfig.asrUrl) and the one used before any configuration.
        for (path in listOf("/asr", "/externalspeech")) server.route("POST", path) { req ->
            val parts = multipart(req)
            val text = parts["text"]?.trim() ?: return@route json(400, mapOf("message" to "text missing"))
            val audio = parts["user_audio_file"] ?: ""
            json(200, score(text, audio))
        }
    }

    fun reset() {
        lastScores = emptyList()
    }

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    /** The fields of a multipart/form-data body by name (a file part gives its content). */
    private fun multipart(req: Request): Map<String, String> {
        val boundary = req.header("content-type")?.substringAfter("boundary=", "")?.trim('"') ?: ""
        if (boundary.isEmpty()) return form(req.body)
        return req.body.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }.toMap()
    }

    /** 0-100 for each word, from the words said in the recording (see the top), and their average for the text. */
    private fun score(text: String, audio: String): Map<String, Any> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val expected = words.map { plain(it) }
        val said = plain(audio).split(" ").filter { it.isNotEmpty() }
        val matched = common(expected, said).toMap()
        val list = words.mapIndexed { index, raw ->
            val word = raw.trimEnd('.', ',', '!', '?', ';', ':')
            val from = matched.filterKeys { it < index }.values.maxOrNull()?.plus(1) ?: 0
            val to = matched.filterKeys { it > index }.values.minOrNull() ?: said.size
            val like = (from until to).maxOfOrNull {
                common(expected[index].toList(), said[it].toList()).size.toDouble() / maxOf(expected[index].length, said[it].length)
            } ?: 0.0
            val score = if (index in matched) 95 else (40 * like).roundToInt()
            mapOf("word" to word, "ending_punctuation" to raw.substring(word.length), "quality_score" to score)
        }
        lastScores = list.map { it["word"] as String to it["quality_score"] as Int }
        val total = if (list.isEmpty()) 0 else lastScores.map { it.second }.average().roundToInt()
        return mapOf("text_score" to mapOf("text" to text, "quality_score" to total, "word_score_list" to list))
    }

    /** Lower case, punctuation dropped, words one space apart. */
    private fun plain(s: String) = s.lowercase().replace(Regex("[^\\p{L}\\p{N}\\s]"), "").trim().replace(Regex("\\s+"), " ")

    /** The index pairs (in [a], in [b]) of a longest common subsequence of the two, in order. */
    private fun <T> common(a: List<T>, b: List<T>): List<Pair<Int, Int>> {
        val n = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed())
            n[i][j] = if (a[i] == b[j]) n[i + 1][j + 1] + 1 else maxOf(n[i + 1][j], n[i][j + 1])
        val pairs = ArrayList<Pair<Int, Int>>()
        var i = 0
        var j = 0
        while (i < a.size && j < b.size) when {
            a[i] == b[j] -> pairs.add(i++ to j++)
            n[i + 1][j] >= n[i][j + 1] -> i++
            else -> j++
        }
        return pairs
    }
}
