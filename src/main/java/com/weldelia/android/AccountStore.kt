/*
 * Keeps the subtitle-account session, caption settings and checkout state, publishing each as a
 * MutableStateFlow for callers to observe. Settings persist to a private SharedPreferences file,
 * while the session token is read once from AccountVault at construction. Network methods switch
 * to Dispatchers.IO and all go through call, which sends JSON to an accounts host or a commerce
 * host. Login or code verification stores a token and then runs refresh to load the account and
 * ledger. Checkout records a pending order ID, and checkCreemOrder polls it until a final status
 * clears it.
 */
package com.weldelia.android

import android.content.Context
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/**
 * LocalCaptions calls use the application context, while AccountVault receives the context exactly
 * as passed in.
 */
class AccountStore(context: Context) {
    private val appContext = context.applicationContext
    private val vault = AccountVault(context)
    private val preferences = context.getSharedPreferences("caption_preferences", Context.MODE_PRIVATE)
    val account = MutableStateFlow<SubtitleAccount?>(null)
    val ledger = MutableStateFlow<List<LedgerEntry>>(emptyList())
    val autoCaptions = MutableStateFlow(preferences.getBoolean("auto", false))
    val captionBackend = MutableStateFlow(preferences.getString("caption_backend", "automatic") ?: "automatic")
    val captionLanguage = MutableStateFlow(preferences.getString("caption_language", "ja-JP") ?: "ja-JP")
    val localCaptionStatus = MutableStateFlow("正在检查本地识别模型…")
    val localCaptionReady = MutableStateFlow(false)
    val status = MutableStateFlow<String?>(null)
    val creemOffers = MutableStateFlow<List<CreemOffer>>(emptyList())
    val creemAvailable = MutableStateFlow(false)
    /**
     * The pending order ID is stored under "creem_order", so an unfinished checkout can still be
     * polled after the app restarts.
     */
    val pendingOrderID = MutableStateFlow(preferences.getString("creem_order", null))
    /**
     * vault.load yields a token and its expiry in milliseconds, and an expired token becomes null.
     * Any failure while reading also leaves the user signed out and sets a status asking them to
     * log in again.
     */
    private var token: String? = try {
        vault.load()?.takeIf { it.second > System.currentTimeMillis() }?.first
    } catch (_: Throwable) {
        status.value = "本机账户凭据无法读取，请重新登录"
        null
    }

    fun token(): String? = token
    fun setAutoCaptions(enabled: Boolean) { autoCaptions.value = enabled; preferences.edit().putBoolean("auto", enabled).apply() }
    fun setCaptionBackend(value: String) {
        // The check is case-sensitive, so "Cloud" fails with IllegalArgumentException and nothing
        // is stored.
        require(value in setOf("automatic", "local", "cloud"))
        captionBackend.value = value
        preferences.edit().putString("caption_backend", value).apply()
    }

    fun setCaptionLanguage(value: String) {
        require(value in LocalCaptions.languages)
        captionLanguage.value = value
        // Readiness belongs to one language, so it is reset here and stays false until
        // checkLocalCaptions or prepareLocalCaptions runs for the new language.
        localCaptionReady.value = false
        preferences.edit().putString("caption_language", value).apply()
    }

    suspend fun checkLocalCaptions() {
        // If status throws, its message becomes the status text, so the readiness check below
        // yields false.
        localCaptionStatus.value = runCatching { LocalCaptions.status(appContext, captionLanguage.value) }
            .getOrElse { it.message ?: "本地识别模型不可用" }
        // Readiness depends on the exact message text, so LocalCaptions must return readyMessage
        // unchanged for the flag to turn true.
        localCaptionReady.value = localCaptionStatus.value == LocalCaptions.readyMessage
    }

    suspend fun prepareLocalCaptions() {
        localCaptionStatus.value = "正在下载本地识别模型…"
        try {
            // Each progress string overwrites the status while the download runs, and the returned
            // text replaces the last one.
            localCaptionStatus.value = LocalCaptions.prepare(
                appContext,
                captionLanguage.value,
            ) { progress -> localCaptionStatus.value = progress }
            localCaptionReady.value = true
        } catch (error: Exception) {
            localCaptionStatus.value = error.message ?: "本地识别模型下载失败"
            localCaptionReady.value = false
            // The status and flag are updated before rethrowing, so the UI shows the failure and
            // the caller still gets the exception.
            throw error
        }
    }

    /**
     * This is a blocking call, so every caller runs it inside withContext(Dispatchers.IO).
     */
    private fun call(base: String, path: String, method: String = "GET", data: JSONObject? = null, bearer: String? = null): JSONObject {
        val headers = mutableMapOf("Accept" to "application/json")
        if (data != null) headers["Content-Type"] = "application/json"
        if (bearer != null) headers["Authorization"] = "Bearer $bearer"
        val response = ProviderHttp.request(
            URL("$base$path"), method, headers,
            data?.toString()?.toByteArray(Charsets.UTF_8),
            1_048_576,
        )
        // The body is parsed before the status is checked so error replies can supply a message. A
        // body that does not parse fails even when the status is 2xx.
        val body = try { response.json() } catch (_: Throwable) { throw SourceException("账户服务响应无效") }
        // For example, a 401 reply carrying an "error" field throws that text, and a 503 reply
        // without one throws the default message.
        if (response.status !in 200..299) throw SourceException(body.optString("error", "账户服务不可用"))
        return body
    }

    /**
     * The token is saved to the vault before it is used in memory. refresh catches its own errors,
     * so login succeeds even when that follow-up load fails, and only status shows the problem.
     */
    suspend fun login(email: String, password: String) = withContext(Dispatchers.IO) {
        val body = call("https://accounts.example", "/v1/site/login", "POST",
            JSONObject().put("email", email).put("password", password))
        val sessionToken = body.getString("sessionToken")
        vault.save(sessionToken, body.getLong("expiresAt"))
        token = sessionToken
        account.value = SubtitleAccount.from(body.getJSONObject("account"))
        status.value = null
        refresh()
    }

    /**
     * The returned challengeID must be passed to verifyCode together with the emailed code.
     */
    suspend fun sendCode(email: String): String = withContext(Dispatchers.IO) {
        call("https://accounts.example", "/v1/site/code/request", "POST",
            JSONObject().put("email", email.trim())).getString("challengeID")
    }

    suspend fun verifyCode(challengeID: String, code: String) = withContext(Dispatchers.IO) {
        val body = call("https://accounts.example", "/v1/site/code/verify", "POST",
            JSONObject().put("challengeID", challengeID).put("code", code.trim()))
        val sessionToken = body.getString("sessionToken")
        vault.save(sessionToken, body.getLong("expiresAt"))
        token = sessionToken
        account.value = SubtitleAccount.from(body.getJSONObject("account"))
        status.value = null
        refresh()
    }

    /**
     * When signed out this returns without doing anything. The account is stored before the ledger
     * is fetched, so a ledger failure keeps the new account and the old ledger.
     */
    suspend fun refresh() = withContext(Dispatchers.IO) {
        val current = token ?: return@withContext
        try {
            account.value = SubtitleAccount.from(call("https://commerce.example", "/v1/account", bearer = current))
            val rows = call("https://commerce.example", "/v1/ledger", bearer = current).getJSONArray("entries")
            // A row missing kind, deltaSeconds or createdAt throws JSONException, which the catch
            // below turns into a status and leaves the ledger unchanged.
            ledger.value = (0 until rows.length()).map { rows.getJSONObject(it).let { row ->
                LedgerEntry(row.getString("kind"), row.getInt("deltaSeconds"), row.getLong("createdAt"))
            } }
            status.value = null
        } catch (error: Exception) { status.value = error.message ?: "账户刷新失败" }
    }

    /**
     * Unlike refresh, request errors propagate to the caller. alreadyRedeemed is false when the
     * field is absent.
     */
    suspend fun redeemCode(code: String) = withContext(Dispatchers.IO) {
        val current = token ?: throw SourceException("请先登录字幕账户")
        val body = call("https://commerce.example", "/v1/redemption/redeem", "POST",
            JSONObject().put("code", code.trim()), current)
        account.value = SubtitleAccount.from(body.getJSONObject("account"))
        status.value = null
        refresh()
        RedemptionResult(body.getInt("grantedSeconds"), body.optBoolean("alreadyRedeemed"))
    }

    /**
     * This needs no token. Offers stay empty when "enabled" is missing or false, or when there is
     * no products array.
     */
    suspend fun loadCreemOffers() = withContext(Dispatchers.IO) {
        val body = call("https://commerce.example", "/v1/creem/catalog")
        creemAvailable.value = body.optBoolean("enabled")
        val products = body.optJSONArray("products")
        creemOffers.value = if (creemAvailable.value && products != null) {
            (0 until products.length()).map { index ->
                products.getJSONObject(index).let { item ->
                    CreemOffer(item.getString("id"), item.getString("title"), item.getInt("amountMinor"), item.getString("currency"))
                }
            }
        } else emptyList()
    }

    suspend fun startCreemCheckout(offer: CreemOffer, email: String): String = withContext(Dispatchers.IO) {
        val current = token ?: throw SourceException("请先登录账户")
        val body = call("https://commerce.example", "/v1/creem/checkouts", "POST",
            JSONObject().put("productID", offer.id).put("email", email.trim()), current)
        val checkout = URL(body.getString("checkoutURL"))
        if (
            checkout.protocol != "https" ||
            checkout.userInfo != null ||
            checkout.port != -1 ||
            checkout.host !in setOf("checkout.creem.io", "creem.io", "www.creem.io")
        ) throw SourceException("结账地址无效")
        val orderID = body.getString("orderID")
        pendingOrderID.value = orderID
        preferences.edit().putString("creem_order", orderID).apply()
        checkout.toString()
    }

    /**
     * This returns null when signed out, when no order is pending, or when the stored ID is not
     * M1CRM followed by 32 lowercase hex characters.
     */
    suspend fun checkCreemOrder(): CreemOrder? = withContext(Dispatchers.IO) {
        val current = token ?: return@withContext null
        val orderID = pendingOrderID.value ?: return@withContext null
        if (!orderID.matches(Regex("M1CRM[a-f0-9]{32}"))) return@withContext null
        val body = call(
            "https://commerce.example",
            "/v1/creem/orders/$orderID",
            bearer = current,
        )
        val order = body.getJSONObject("order")
        account.value = SubtitleAccount.from(body.getJSONObject("account"))
        CreemOrder(orderID, order.getString("status"), order.optInt("grantedSeconds")).also {
            // Only these final statuses clear the pending order, so any other status keeps it for
            // the next poll.
            if (it.status in setOf("completed", "refunded", "disputed", "failed")) {
                pendingOrderID.value = null
                preferences.edit().remove("creem_order").apply()
                refresh()
            }
        }
    }

    suspend fun creemPortal(): String = withContext(Dispatchers.IO) {
        val current = token ?: throw SourceException("请先登录账户")
        val body = call("https://commerce.example", "/v1/creem/portal", "POST", JSONObject(), current)
        val portal = URL(body.getString("url"))
        // Unlike checkout, the portal check does not accept checkout.creem.io.
        if (
            portal.protocol != "https" ||
            portal.userInfo != null ||
            portal.port != -1 ||
            portal.host !in setOf("creem.io", "www.creem.io")
        ) throw SourceException("订阅管理地址无效")
        portal.toString()
    }

    /**
     * Local state is cleared before the server is told, so logout completes offline, and
     * runCatching discards any server failure.
     */
    suspend fun logout(): Unit = withContext(Dispatchers.IO) {
        val oldToken = token
        token = null
        vault.clear()
        account.value = null
        ledger.value = emptyList()
        setAutoCaptions(false)
        pendingOrderID.value = null
        preferences.edit().remove("creem_order").apply()
        oldToken?.let { runCatching { call("https://accounts.example", "/v1/site/logout", "POST", JSONObject(), it) } }
    }

    suspend fun delete() = withContext(Dispatchers.IO) {
        val current = token ?: return@withContext
        // The server delete runs first. If it throws, the token and local state stay as they were,
        // and the user remains signed in.
        call("https://accounts.example", "/v1/site/account", "DELETE", bearer = current)
        token = null
        vault.clear()
        account.value = null
        ledger.value = emptyList()
        setAutoCaptions(false)
        pendingOrderID.value = null
        preferences.edit().remove("creem_order").apply()
    }
}
