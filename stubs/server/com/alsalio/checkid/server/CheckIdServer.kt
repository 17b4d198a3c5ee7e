// Stands in for the maker's check-id API server (the …/1/check-id/action endpoints the app calls),
// with a back-office call that creates checks and an SMS outbox that stands in for the SMS gateway.
package com.alsalio.checkid.server

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody

/**
 * Routes, all answering HTTP 200 with the JSON form of ApiResponse (except [failNextUploads]):
 * - `POST /1/check-id/sessions`, JSON body `{"steps":["sms","geolocation_mandatory","id_document"],"lifetime_seconds":900}`
 *   (steps in order, any of sms, geolocation, geolocation_mandatory, id_document) → `data.token`, `data.link`.
 * - `POST /1/check-id/action/{validate-qr-code,send-sms-code,validate-sms-code,validate-geolocation,upload-documents}`,
 *   multipart/form-data with `token` and the fields of each call; header `X-App-Version`.
 * - `GET /1/check-id/outbox?phone_number=…` → JSON list of the SMS texts sent to that number, newest last.
 */
class CheckIdServer(val port: Int = 8765, @Volatile var minAppVersion: String? = null) {
    private class Check(val pending: MutableList<String>, val geolocationMandatory: Boolean, val deadline: Long) {
        var code: String? = null
        var sends = 0
        var place: Pair<Double, Double>? = null
        val documents = LinkedHashMap<String, ByteArray>()
    }

    private class ApiException(val code: String, val description: String) : Exception(description)

    private val checks = HashMap<String, Check>()
    private val sent = HashMap<String, MutableList<String>>()
    private val random = SecureRandom()
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null

    /** Test hook: the next this many uploads answer HTTP 500. */
    @Volatile var failNextUploads = 0

    fun start() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/1/check-id/") { handle(it) }
            start()
        }
    }

    fun stop() = server?.stop(0)

    /** Creates a check with the ordered [steps]; returns its token. */
    @Synchronized fun createCheck(steps: List<String>, lifetimeSeconds: Long = 900): String {
        steps.forEach { if (it !in STEPS) throw ApiException("invalid_step", "Unknown step: $it") }
        val token = UUID.randomUUID().toString().replace("-", "")
        val pending = steps.map { if (it == "geolocation_mandatory") "geolocation" else it }.distinct().toMutableList()
        checks[token] = Check(pending, "geolocation_mandatory" in steps, System.currentTimeMillis() / 1000 + lifetimeSeconds)
        return token
    }

    @Synchronized fun outbox(phoneNumber: String): List<String> = sent[phoneNumber].orEmpty().toList()
    @Synchronized fun documents(token: String): Map<String, ByteArray> = checks[token]?.documents.orEmpty().toMap()
    @Synchronized fun place(token: String): Pair<Double, Double>? = checks[token]?.place

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes()
        var status = 200
        val json = try {
            when {
                path == "/1/check-id/outbox" && exchange.requestMethod == "GET" -> gson.toJson(outbox(query(exchange)["phone_number"].orEmpty()))
                exchange.requestMethod != "POST" -> throw ApiException("not_found", "No such route")
                path == "/1/check-id/sessions" -> {
                    val o = JsonParser.parseString(body.decodeToString()).asJsonObject
                    val token = createCheck(o.getAsJsonArray("steps").map { it.asString }, o.get("lifetime_seconds")?.asLong ?: 900)
                    success(mapOf("token" to token, "link" to "http://127.0.0.1:$port/?token=$token"))
                }
                path == "/1/check-id/action/upload-documents" && failNextUploads > 0 -> {
                    failNextUploads--; status = 500; "{}"
                }
                path.startsWith("/1/check-id/action/") -> {
                    action(path.substringAfterLast('/'), parts(exchange, body), exchange.requestHeaders.getFirst("X-App-Version"))
                }
                else -> throw ApiException("not_found", "No such route")
            }
        } catch (e: ApiException) {
            gson.toJson(mapOf("result" to "error", "error" to mapOf("code" to e.code, "description" to e.description)))
        } catch (e: Exception) {
            gson.toJson(mapOf("result" to "error", "error" to mapOf("code" to "bad_request", "description" to e.toString())))
        }
        val bytes = json.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Runs one action on its check and answers the next step. */
    @Synchronized private fun action(name: String, fields: Map<String, ByteArray>, appVersion: String?): String {
        fun field(key: String) = fields[key]?.decodeToString().orEmpty().trim()
        val check = checks[field("token")] ?: throw ApiException("invalid_token", "Unknown token")
        if (System.currentTimeMillis() / 1000 > check.deadline) throw ApiException("session_expired", "This check has expired")
        fun answer(step: String) = success(mapOf("next_step" to step, "max_session_time" to check.deadline))
        when (name) {
            "validate-qr-code" -> if (minAppVersion?.let { compareVersions(appVersion.orEmpty(), it) < 0 } == true) return answer("app_update")
            "send-sms-code" -> {
                val phone = field("phone_number").ifEmpty { throw ApiException("invalid_phone_number", "A phone number is required") }
                if (++check.sends > 3) throw ApiException("sms_max_attempt", "Too many codes sent for this check")
                val code = "%06d".format(random.nextInt(1_000_000)).also { check.code = it }
                println("SMS to $phone: Your code: $code")
                sent.getOrPut(phone) { mutableListOf() } += "Your code: $code"
            }
            "validate-sms-code" -> {
                if (check.code == null || field("code") != check.code) throw ApiException("invalid_code", "The code is not valid")
                check.pending.remove("sms")
            }
            "validate-geolocation" -> {
                val lat = field("latitude"); val lon = field("longitude")
                if (lat.isEmpty() || lon.isEmpty()) {
                    if (check.geolocationMandatory) return answer("geolocation_mandatory")
                } else check.place = Pair(lat.toDoubleOrNull() ?: throw ApiException("invalid_geolocation", "Bad latitude"),
                    lon.toDoubleOrNull() ?: throw ApiException("invalid_geolocation", "Bad longitude"))
                check.pending.remove("geolocation")
            }
            "upload-documents" -> {
                val docs = fields.filterKeys { it.startsWith("documents[") }.mapKeys { it.key.removePrefix("documents[").removeSuffix("]") }
                if (docs.isEmpty() || docs.keys.any { it !in DOCUMENTS }) throw ApiException("invalid_document", "Expected one documents[…] file")
                check.documents.putAll(docs)
                if (SETS.none { check.documents.keys.containsAll(it) }) return answer("id_document")
                check.pending.remove("id_document")
            }
            else -> throw ApiException("not_found", "No such action: $name")
        }
        return answer(check.pending.firstOrNull() ?: "success")
    }

    private fun parts(exchange: HttpExchange, body: ByteArray): Map<String, ByteArray> {
        val reader = MultipartReader(body.toResponseBody(exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()))
        val fields = HashMap<String, ByteArray>()
        while (true) {
            val part = reader.nextPart() ?: break
            val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
            if (name != null) fields[name] = part.body.readByteArray()
        }
        return fields
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun success(data: Any) = gson.toJson(mapOf("result" to "success", "data" to data))

    companion object {
        private val STEPS = setOf("sms", "geolocation", "geolocation_mandatory", "id_document")
        private val SETS = listOf(setOf("passport", "passport_selfie"), setOf("id_card_front", "id_card_back", "id_card_selfie"))
        private val DOCUMENTS = SETS.flatten().toSet()

        /** Compares semantic versions numerically, part by part ("1.10.0" > "1.9.2"). */
        fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }; val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) (x.getOrElse(i) { 0 }).compareTo(y.getOrElse(i) { 0 }).let { if (it != 0) return it }
            return 0
        }
    }
}

/** Starts the server alone: args `[port] [minAppVersion]` (default 8765, no minimum). */
fun main(args: Array<String>) {
    val server = CheckIdServer(args.getOrNull(0)?.toInt() ?: 8765, args.getOrNull(1))
    server.start()
    println("check-id stand-in server on http://127.0.0.1:${server.port} (min app version ${args.getOrNull(1) ?: "none"})")
}
