// Stand-in server routes of the sdk interactions A area:
// - the onboarding step a student has reached (stored on the seeded account of EntryRoutes; the last
//   step marks onboarding completed);
// - a plain speech-scoring stand-in: no recognition, it answers the multipart upload with a score for
//   each word of the expected text it received, derived from the uploaded recording's bytes, in the
//   fields the app's SpeechResponse reads.
// The onboarding and interaction contents are plain files under stubs/data/content/sdk-a, served by
// the generic /content route.
package stubserver

import java.net.URLDecoder
import java.security.MessageDigest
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

    /** 0-100 for each word, from a digest of the recording and the word, and their average for the text. */
    private fun score(text: String, audio: String): Map<String, Any> {
        val words = text.split(Regex("\\s+")).filter { it.isNotEmpty() }
        val list = words.mapIndexed { index, raw ->
            val word = raw.trimEnd('.', ',', '!', '?', ';', ':')
            val digest = MessageDigest.getInstance("SHA-256").digest("$audio|$index|$word".toByteArray())
            val score = if (audio.isEmpty()) 0 else (digest[0].toInt() and 0xff) * 100 / 255
            mapOf("word" to word, "ending_punctuation" to raw.substring(word.length), "quality_score" to score)
        }
        lastScores = list.map { it["word"] as String to it["quality_score"] as Int }
        val total = if (list.isEmpty()) 0 else lastScores.map { it.second }.average().roundToInt()
        return mapOf("text_score" to mapOf("text" to text, "quality_score" to total, "word_score_list" to list))
    }
}
