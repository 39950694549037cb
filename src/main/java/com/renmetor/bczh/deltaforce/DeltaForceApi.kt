/*
 * Fetches paged weapon and modcode listings from the Delta Force endpoints on the IO dispatcher
 * and turns the JSON into domain items. Each fetch builds its URL from the base and any non-blank
 * filters, then hands it to getJson. getJson runs a blocking OkHttp call, rejects HTTP or
 * API-level failures, and strips a "data" wrapper. A page parser then reads meta.pagination and
 * the item array. For weapons, the parser merges a damage profile looked up by weapon id. Any
 * exception along the way becomes an Error result, so callers never see a throw.
 */
package com.renmetor.bczh.deltaforce

import com.renmetor.bczh.bootstrap.AppBootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** 武器属性中文标签 */
private val weaponStatLabels = mapOf(
    "baseDamage" to "基础伤害",
    "fireRate" to "射速",
    "recoil" to "后坐力",
    "accuracy" to "精准度",
    "range" to "有效射程",
    "mobility" to "机动性",
    "control" to "操控速度",
    "stability" to "稳定性",
    "hipFire" to "腰射",
    "muzzleVelocity" to "枪口初速"
)

object DeltaForceApi {
    // Built lazily on first use and shared by every request, with a 15 s connect timeout and a 20
    // s read timeout.
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    // Null or blank filters are left out of the query. For example, page 2 with name "AK" builds
    // api/delta-force/weapons?page=2&page_size=20&name=AK.
    suspend fun fetchWeapons(
        page: Int,
        pageSize: Int = 20,
        name: String? = null,
        type: String? = null,
        baseUrl: String = AppBootstrap.API_BASE_URL,
    ): DeltaForcePageResult<WeaponItem> = withContext(Dispatchers.IO) {
        // Catches a malformed base URL from toHttpUrl, network errors, JSON parse errors and the
        // API errors thrown by getJson. Each becomes Error carrying the exception message, or an
        // empty string when the message is null.
        runCatching {
            val base = baseUrl.trimEnd(*charArrayOf()).toHttpUrl().newBuilder()
                .addPathSegments("api/delta-force/weapons")
                .addQueryParameter("page", page.toString())
                .addQueryParameter("page_size", pageSize.toString())
                .apply {
                    name?.takeIf(String::isNotBlank)?.let { addQueryParameter("name", it) }
                    type?.takeIf(String::isNotBlank)?.let { addQueryParameter("type", it) }
                }
                .build()
                .toString()
            // getJson blocks the calling thread, which is why the whole body runs inside
            // withContext(Dispatchers.IO).
            parseWeaponsPage(getJson(base))
        }.getOrElse { DeltaForcePageResult.Error(it.message.orEmpty()) }
    }

    // Follows the same path as fetchWeapons, but filters by modcode_type and weapon_name and
    // parses with parseModcodesPage.
    suspend fun fetchModcodes(
        page: Int,
        pageSize: Int = 20,
        modcodeType: String? = null,
        weaponName: String? = null,
        baseUrl: String = AppBootstrap.API_BASE_URL,
    ): DeltaForcePageResult<ModcodeItem> = withContext(Dispatchers.IO) {
        runCatching {
            val base = baseUrl.trimEnd(*charArrayOf()).toHttpUrl().newBuilder()
                .addPathSegments("api/delta-force/modcodes")
                .addQueryParameter("page", page.toString())
                .addQueryParameter("page_size", pageSize.toString())
                .apply {
                    modcodeType?.takeIf(String::isNotBlank)?.let { addQueryParameter("modcode_type", it) }
                    weaponName?.takeIf(String::isNotBlank)?.let { addQueryParameter("weapon_name", it) }
                }
                .build()
                .toString()
            parseModcodesPage(getJson(base))
        }.getOrElse { DeltaForcePageResult.Error(it.message.orEmpty()) }
    }

    // The response is closed by use on every path. A non-2xx status throws with the body's "error"
    // field, or with "HTTP 503"-style text when the body has none. A 2xx body must still pass the
    // API success check before its payload is returned.
    private fun getJson(url: String): JSONObject {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The error body may be HTML or empty, so JSON parsing is wrapped. A missing field
                // gives an empty string, which takeIf turns into the status fallback.
                val message = runCatching { JSONObject(text).optString("error") }.getOrNull()
                throw IllegalStateException(message?.takeIf(String::isNotBlank) ?: "HTTP ${response.code}")
            }
            // Throws JSONException if the body is not a JSON object; the caller's runCatching
            // reports it as an Error.
            val root = JSONObject(text)
            if (!root.isApiSuccess()) {
                // Prefers the "error" field and falls back to "message" when "error" is blank.
                throw IllegalStateException(root.optString("error").ifBlank { root.optString("message") }.ifBlank { "" })
            }
            return root.unwrapApiData()
        }
    }

    // A "code" of 200 or 0 counts as success. An absent code reads as -1 and fails this branch.
    private fun JSONObject.isApiSuccess(): Boolean =
        optBoolean("", false) || optInt("code", -1).let { it == 200 || it == 0 }

    // The payload may be wrapped in a "data" object; fall back to the root otherwise.
    private fun JSONObject.unwrapApiData(): JSONObject =
        optJSONObject("data") ?: this

    // Pagination is mandatory: without meta.pagination an Error is returned before any weapon is
    // read.
    private fun parseWeaponsPage(root: JSONObject): DeltaForcePageResult<WeaponItem> {
        val pagination = root.optJSONObject("meta")?.optJSONObject("pagination")
            ?.let(::toPagination)
            ?: return DeltaForcePageResult.Error("")

        // Indexes damage profiles by weaponId. If two profiles share an id, the later one
        // overwrites the earlier, and a profile without weaponId is filed under 0.
        val damageByWeaponId = buildMap {
            root.optJSONArray("damageProfiles")?.let { profiles ->
                for (i in 0 until profiles.length()) {
                    val item = profiles.optJSONObject(i) ?: continue
                    put(item.optInt("weaponId"), item)
                }
            }
        }

        // A missing weapons array is an error, but an empty array yields Success with no items.
        val list = root.optJSONArray("weapons") ?: return DeltaForcePageResult.Error("缺少 weapons")
        val items = buildList {
            for (i in 0 until list.length()) {
                val w = list.optJSONObject(i) ?: continue
                val weaponId = w.optInt("")
                val stats = w.optJSONObject("stats")
                val images = w.optJSONObject("images")
                // A weapon with no matching profile gets null headMultiplier and bulletType and an
                // empty falloff list.
                val damage = damageByWeaponId[weaponId]
                // For baseDamage and fireRate, stats win over the damage profile. A zero in stats
                // counts as absent, so with stats.baseDamage 0 and profile baseDamage 35 the
                // result is 35. An objectID of 0 becomes null, and a headMultiplier that is NaN or
                // 0 becomes null.
                add(
                    WeaponItem(
                        id = weaponId,
                        objectId = w.optLong("objectID").takeIf { it != 0L },
                        name = w.optString("name"),
                        type = w.optString("type"),
                        description = w.optString("description").takeIf(String::isNotBlank),
                        imageUrl = images?.optString("")?.takeIf(String::isNotBlank),
                        previewImageUrl = images?.optString("")?.takeIf(String::isNotBlank),
                        baseDamage = toStatInt(stats?.optNumber("baseDamage") ?: damage?.optNumber("baseDamage")),
                        fireRate = toStatInt(stats?.optNumber("fireRate") ?: damage?.optNumber("fireRate")),
                        headMultiplier = damage?.optDouble("headMultiplier")?.takeIf { !it.isNaN() && it != 0.0 },
                        bulletType = damage?.optString("bulletType")?.takeIf(String::isNotBlank),
                        damageFalloffs = parseDamageFalloffs(damage),
                        extraStats = parseExtraStats(stats),
                        ammoObjectIds = w.optJSONArray("ammo")?.toLongList().orEmpty(),
                        accessorySlots = parseAccessorySlots(w),
                    ),
                )
            }
        }
        // append is false for page 1 and true for any later page, e.g. page 3 gives true.
        return DeltaForcePageResult.Success(items, pagination, pagination.page > 1)
    }

    private fun parseModcodesPage(root: JSONObject): DeltaForcePageResult<ModcodeItem> {
        val pagination = root.optJSONObject("meta")?.optJSONObject("pagination")
            ?.let(::toPagination)
            ?: return DeltaForcePageResult.Error("")

        val list = root.optJSONArray("modcodes") ?: return DeltaForcePageResult.Error("缺少 modcodes")
        val items = buildList {
            for (i in 0 until list.length()) {
                // Non-object entries are skipped. Blank optional strings become null, and missing
                // counts default to 0.
                val m = list.optJSONObject(i) ?: continue
                add(
                    ModcodeItem(
                        type = m.optString("type"),
                        weaponName = m.optString("weaponName").takeIf(String::isNotBlank),
                        weaponSlug = m.optString("weaponSlug").takeIf(String::isNotBlank),
                        code = m.optString("code"),
                        description = m.optString("description").takeIf(String::isNotBlank),
                        value = m.optString("value").takeIf(String::isNotBlank),
                        copyCount = m.optInt("copyCount"),
                        likeCount = m.optInt("likeCount"),
                        imageUrl = m.optString("image").takeIf(String::isNotBlank),
                    ),
                )
            }
        }
        return DeltaForcePageResult.Success(items, pagination, pagination.page > 1)
    }

    // Returns an empty list when there is no profile or no array. A falloff without distance reads
    // 0; one without multiplier reads NaN, since that is optDouble's default.
    private fun parseDamageFalloffs(damage: JSONObject?): List<DamageFalloff> {
        val arr = damage?.optJSONArray("damageFalloffs") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                add(
                    DamageFalloff(
                        distance = item.optInt("distance"),
                        multiplier = item.optDouble("multiplier"),
                    ),
                )
            }
        }
    }

    // Returns every remaining stat as a (label, text) pair in the order of keys(). baseDamage and
    // fireRate are excluded because they already fill dedicated fields.
    private fun parseExtraStats(stats: JSONObject?): List<Pair<String, String>> {
        if (stats == null) return emptyList()
        val consumed = setOf("baseDamage", "fireRate")
        return buildList {
            for (key in stats.keys()) {
                if (key in consumed) continue
                val value = stats.opt(key)
                // JSON null, zero numbers and blank strings are all dropped, so only meaningful
                // stats are shown.
                if (value == null || value == JSONObject.NULL) continue
                val text = when (value) {
                    is Number -> {
                        // continue here skips the whole key, not just the when branch.
                        if (value.toDouble() == 0.0) continue
                        // A whole number prints without a decimal part, e.g. 650.0 becomes "650".
                        formatStatValue(value)
                    }
                    else -> value.toString().trim().takeIf(String::isNotEmpty) ?: continue
                }
                // Keys missing from weaponStatLabels keep their raw name, e.g. "weight" stays
                // "weight".
                val label = weaponStatLabels[key] ?: key
                add(label to text)
            }
        }
    }

    // Slots may be plain strings or objects. Objects use "name", then "slot", and blank results
    // are dropped.
    private fun parseAccessorySlots(weapon: JSONObject): List<String> {
        val arr = weapon.optJSONArray("accessorySlots") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i)
                if (item == null) {
                    val text = arr.optString(i).trim()
                    if (text.isNotEmpty()) add(text)
                    continue
                }
                // "slot" is used only when "name" is absent. A present but blank name yields "",
                // and the entry is dropped without falling back to "slot".
                val slot = (item.optString("name", item.optString("slot", ""))).trim()
                if (slot.isNotEmpty()) add(slot)
            }
        }
    }

    // Reads each entry as a long, falling back to optInt, and drops zeros. An entry that converts
    // to neither therefore disappears.
    private fun JSONArray.toLongList(): List<Long> = buildList {
        for (i in 0 until length()) {
            optLong(i, optInt(i).toLong()).takeIf { it != 0L }?.let(::add)
        }
    }

    // Returns null when the key is absent, is not a number, or is zero, so the elvis in
    // parseWeaponsPage moves on to the damage profile.
    private fun JSONObject.optNumber(name: String): Number? {
        if (!has(name)) return null
        return (opt(name) as? Number)?.takeIf { it.toDouble() != 0.0 }
    }

    // Zero becomes null, and fractions truncate toward zero, e.g. 42.7 becomes 42.
    private fun toStatInt(n: Number?): Int? =
        n?.toDouble()?.takeIf { it != 0.0 }?.toInt()

    // A value is treated as whole when it equals its own long conversion, e.g. 3.0 equals 3 but
    // 3.5 does not.
    private fun formatStatValue(n: Number): String =
        n.toDouble().let { d -> if (d == d.toLong().toDouble()) d.toLong().toString() else "".format(d) }

    // Accepts camelCase or snake_case keys. Defaults are page 1, pageSize 20, total 0, totalPages
    // 1 and hasNextPage false.
    private fun toPagination(json: JSONObject): PaginationMeta = PaginationMeta(
        page = json.optInt("page", 1),
        pageSize = json.optInt("pageSize", json.optInt("page_size", 20)),
        total = json.optInt("total"),
        totalPages = json.optInt("totalPages", json.optInt("total_pages", 1)),
        hasNextPage = json.optBoolean("hasNextPage", json.optBoolean("has_next_page", false)),
    )
}
