// Stand-in for the app's API server (https://api.service.example), used by tests and the start
// launcher. It serves the data under stubs/api/data over HTTPS on 127.0.0.1:443; run the JVM with
// -Djdk.net.hosts.file=stubs/api/hosts so the API host name resolves to it.
package stubs.api

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

object ApiStandIn {
    const val DATA_DIR = "stubs/api/data"
    private const val PEM_PROPERTY = "stubs.api.certificatePem"
    private const val TRUST_PASSWORD = "stand-in"

    val baseUrl = "https://api.service.example"

    /** When true every request gets HTTP 500. */
    @Volatile var failing = false

    /** When set, served as the tab-bar config body instead of the data file. */
    @Volatile var tabBarConfig: String? = null

    /** While set, a request whose query ends with it is answered only once it is cleared. */
    @Volatile var holdBack: String? = null

    private var server: MockWebServer? = null
    private val served = CopyOnWriteArrayList<String>()

    @Synchronized
    fun start() {
        if (server != null) return
        val certificate = certificate()
        trust(certificate)
        val tls = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        served.clear()
        server = MockWebServer().apply {
            useHttps(tls.sslSocketFactory(), false)
            dispatcher = router
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    @Synchronized
    fun stop() {
        holdBack = null
        server?.shutdown()
        server = null
        failing = false
        tabBarConfig = null
    }

    /** How many requests whose path starts with [path] were served since [start]. */
    fun requests(path: String): Int = served.count { it.startsWith(path) }

    // Made once per JVM: the PEM file's path lives in a system property, which every class loader
    // sees, so clients built before a restart keep trusting the server.
    private fun certificate(): HeldCertificate {
        System.getProperty(PEM_PROPERTY)?.let(::File)?.takeIf(File::exists)?.let {
            return HeldCertificate.decode(it.readText())
        }
        val made = HeldCertificate.Builder()
            .commonName("api.service.example")
            .addSubjectAlternativeName("api.service.example")
            .addSubjectAlternativeName("localhost")
            .duration(7, TimeUnit.DAYS)
            .build()
        val file = File.createTempFile("api-stand-in", ".pem").apply { deleteOnExit() }
        file.writeText(made.certificatePem() + made.privateKeyPkcs8Pem())
        System.setProperty(PEM_PROPERTY, file.path)
        return made
    }

    private fun trust(certificate: HeldCertificate) {
        val store = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("api-stand-in", certificate.certificate)
        }
        val file = File.createTempFile("api-stand-in", ".p12").apply { deleteOnExit() }
        file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
    }

    private val router = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            val url = request.requestUrl ?: return json(404, """{"code":404,"message":"not found"}""")
            val path = url.encodedPath
            while (holdBack?.let { url.query.orEmpty().endsWith(it) } == true) Thread.sleep(10)
            served += path
            if (failing) return json(500, """{"code":500,"message":"stand-in failure"}""")
            val page = url.queryParameter("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
            val size = url.queryParameter("page_size")?.toIntOrNull()?.coerceAtLeast(1) ?: 20
            return when {
                path == "/api/app/tab-bar/config" -> json(200, tabBarConfig ?: data("tab-bar-config.json"))
                path == "/api/delta-force/weapons" -> weapons(url.queryParameter("name"), url.queryParameter("type"), page, size)
                path == "/api/delta-force/modcodes" -> modcodes(url.queryParameter("modcode_type"), url.queryParameter("weapon_name"), page, size)
                path.startsWith("/files/") -> file(url.pathSegments.drop(1).joinToString("/"))
                else -> json(404, """{"code":404,"message":"not found"}""")
            }
        }
    }

    private fun weapons(name: String?, type: String?, page: Int, size: Int): MockResponse {
        val root = JSONObject(data("weapons.json"))
        val all = root.getJSONArray("weapons").objects().filter {
            (name.isNullOrBlank() || it.optString("name").contains(name, ignoreCase = true)) &&
                (type.isNullOrBlank() || it.optString("type") == type)
        }
        val shown = all.drop((page - 1) * size).take(size)
        val ids = shown.map { it.optInt("") }.toSet()
        val profiles = root.getJSONArray("damageProfiles").objects().filter { it.optInt("weaponId") in ids }
        val body = JSONObject()
            .put("weapons", JSONArray(shown))
            .put("damageProfiles", JSONArray(profiles))
            .put("meta", meta(page, size, all.size))
        return json(200, JSONObject().put("code", 200).put("data", body).toString())
    }

    private fun modcodes(type: String?, weaponName: String?, page: Int, size: Int): MockResponse {
        val all = JSONObject(data("modcodes.json")).getJSONArray("modcodes").objects().filter {
            (type.isNullOrBlank() || it.optString("type") == type) &&
                (weaponName.isNullOrBlank() || it.optString("weaponName").contains(weaponName, ignoreCase = true))
        }
        val body = JSONObject()
            .put("modcodes", JSONArray(all.drop((page - 1) * size).take(size)))
            .put("meta", meta(page, size, all.size))
        return json(200, JSONObject().put("code", 200).put("data", body).toString())
    }

    private fun meta(page: Int, size: Int, total: Int): JSONObject {
        val totalPages = maxOf(1, (total + size - 1) / size)
        return JSONObject().put(
            "pagination",
            JSONObject().put("page", page).put("pageSize", size).put("total", total)
                .put("totalPages", totalPages).put("hasNextPage", page < totalPages),
        )
    }

    private fun file(name: String): MockResponse {
        val file = File("$DATA_DIR/files", name)
        if (name.split('/').any { it == ".." } || !file.isFile) return json(404, """{"code":404,"message":"not found"}""")
        val type = when (file.extension.lowercase()) {
            "png" -> "image/png"
            "jpg", "jpeg" -> "image/jpeg"
            "html" -> "text/html; charset=utf-8"
            "json" -> "application/json; charset=utf-8"
            else -> "application/octet-stream"
        }
        // setBody(Buffer) also sets Content-Length.
        return MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(file.readBytes()))
    }

    private fun data(name: String) = File(DATA_DIR, name).readText()

    private fun json(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body)

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
}
