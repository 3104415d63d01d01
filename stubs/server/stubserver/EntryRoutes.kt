// Stand-in server routes of the account part: seeded accounts (stubs/data/entry/accounts.json), sign-in with
// tokens that expire, token refresh, the app-version compatibility check, the user state, privacy-policy
// acceptance and each account's onboarding step and contents. Other route files authenticate with account(req).
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

/** A seeded account. [state] is the user state the app reads; [onboarding] is "notTriggered", "inProgress" or "completed". */
class Account(val id: String, val userName: String, val password: String, var state: JsonObject,
              var onboarding: String, var onboardingStep: Int = 0)

object EntryRoutes {
    private class Token(val accountId: String, val expiresAt: Long)

    val accounts = LinkedHashMap<String, Account>()
    private val accessTokens = HashMap<String, Token>()
    private val refreshTokens = HashMap<String, Token>()

    /** Lifetimes of the tokens issued, in seconds (tests may shorten them). */
    var accessTtlSeconds = 3600L
    var refreshTtlSeconds = 30L * 24 * 3600
    /** The server's current and minimum app versions and the store address of the app. */
    var currentVersion = ""
    var minimumVersion = ""
    var appUrl = ""

    private const val API = "/lsapi/api"

    /** The account whose valid access token the request carries, or null (answer 401). */
    fun account(req: Request): Account? {
        val token = accessTokens[req.token ?: return null] ?: return null
        if (System.currentTimeMillis() >= token.expiresAt) return null
        return accounts.values.firstOrNull { it.id == token.accountId }
    }

    /** The account with this user name (tests use it to look at stored state). */
    fun byName(userName: String): Account = accounts.getValue(userName)

    /** Issues tokens for an account as sign-in would (tests use it to start signed in). */
    fun issueTokens(account: Account): JsonObject {
        val now = System.currentTimeMillis()
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = Token(account.id, now + accessTtlSeconds * 1000)
        refreshTokens[refresh] = Token(account.id, now + refreshTtlSeconds * 1000)
        return JsonObject().apply {
            addProperty("access_token", access)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", accessTtlSeconds)
            addProperty("refresh_token", refresh)
            addProperty("refresh_expires_in", refreshTtlSeconds)
        }
    }

    fun unauthorized() = json(401, mapOf("message" to "Unauthorized"))

    private fun form(req: Request): Map<String, String> = req.body.split("&").filter { it.isNotEmpty() }.associate {
        val kv = it.split("=", limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    /** -1, 0 or 1 as version a is lower, equal or higher than b ("6.2.0" style). */
    fun compareVersions(a: String, b: String): Int {
        val x = a.split(".").map { it.toIntOrNull() ?: 0 }
        val y = b.split(".").map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) {
            val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
            if (c != 0) return c
        }
        return 0
    }

    fun register(server: StubServer) {
        server.route("POST", "/oauth/token") { req ->
            val params = form(req)
            when (params["grant_type"]) {
                "password" -> {
                    val account = accounts[params["username"]?.trim()]
                    if (account == null || account.password != params["password"])
                        json(400, mapOf("error" to "invalid_grant", "message" to "Invalid username or password"))
                    // Accounts that may not use the app (staff, not a student...) are refused with their reason key.
                    else if (account.state.has("loginRefused"))
                        json(403, mapOf("message" to account.state.get("loginRefused").asString))
                    else json(200, issueTokens(account))
                }
                "refresh_token" -> {
                    val token = refreshTokens[params["refresh_token"]]
                    if (token == null || System.currentTimeMillis() >= token.expiresAt) unauthorized()
                    else {
                        refreshTokens.remove(params["refresh_token"])
                        json(200, issueTokens(accounts.values.first { it.id == token.accountId }))
                    }
                }
                else -> json(400, mapOf("error" to "unsupported_grant_type"))
            }
        }

        server.route("GET", "$API/compatibility") { req ->
            if (account(req) == null) return@route unauthorized()
            val version = req.query["version"] ?: ""
            val update = when {
                compareVersions(version, minimumVersion) < 0 -> "Required"
                compareVersions(version, currentVersion) < 0 -> "Recommended"
                else -> ""
            }
            json(200, mapOf("update" to update, "appUrl" to appUrl))
        }

        server.route("GET", "$API/users/me/state") { req ->
            val account = account(req) ?: return@route unauthorized()
            val state = account.state.deepCopy()
            state.addProperty("serverTime", SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()))
            val fields = req.query["fields"]?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }
            if (fields == null) json(200, state)
            else json(200, JsonObject().apply { fields.forEach { f -> state.get(f)?.let { add(f, it) } } })
        }

        server.route("POST", "$API/users/me/privacyPolicy") { req ->
            val account = account(req) ?: return@route unauthorized()
            account.state.addProperty("privacyPolicyApprove", true)
            Response(200, "")
        }

        server.route("GET", "$API/onboarding/currentStep") { req ->
            val account = account(req) ?: return@route unauthorized()
            when (account.onboarding) {
                "completed" -> Response(200, "")
                "notTriggered" -> json(200, mapOf("triggered" to false))
                else -> json(200, mapOf("triggered" to true, "currentStep" to account.onboardingStep, "completed" to false))
            }
        }

        server.route("POST", "$API/onboarding/trigger") { req ->
            val account = account(req) ?: return@route unauthorized()
            if (account.onboarding == "notTriggered") {
                account.onboarding = "inProgress"
                account.onboardingStep = 0
            }
            Response(200, "")
        }

        server.route("GET", "$API/onboarding/contents") { req ->
            account(req) ?: return@route unauthorized()
            Response(200, StubServer.data("entry/onboarding_contents.json").replace("{{base}}", StubServer.baseUrl),
                "application/json; charset=utf-8")
        }
        reset()
    }

    fun reset() {
        accounts.clear()
        accessTokens.clear()
        refreshTokens.clear()
        accessTtlSeconds = 3600L
        refreshTtlSeconds = 30L * 24 * 3600
        JsonParser.parseString(StubServer.data("entry/accounts.json")).asJsonArray.forEach {
            val a = it.asJsonObject
            val state = a.getAsJsonObject("state")
            accounts[a.get("userName").asString] = Account(state.get("userId").asString, a.get("userName").asString,
                a.get("password").asString, state, a.get("onboarding").asString)
        }
        val versions = JsonParser.parseString(StubServer.data("entry/versions.json")).asJsonObject
        currentVersion = versions.get("current").asString
        minimumVersion = versions.get("minimum").asString
        appUrl = versions.get("appUrl").asString
    }
}
