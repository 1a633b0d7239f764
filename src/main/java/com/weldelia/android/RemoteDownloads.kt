/*
 * Keeps one remote download pairing each for "115" and "pikpak", stores each in its own vault, and
 * publishes pairings, job lists, status messages and the PikPak token as state flows. After start,
 * each provider gets a coroutine that runs syncOnce in a loop. A pass registers a new pairing,
 * reports any stored receipt, claims one job, hands its magnet to that provider's offline
 * download, keeps the outcome as a receipt and refreshes the job list. Between passes the loop
 * waits on a conflated signal, which the live channel client or enable can send. After each
 * network call, the code checks the pairing uid again, so a pairing revoked or replaced meanwhile
 * is not overwritten.
 */
package com.weldelia.android

import android.content.Context
import java.net.URL
import java.util.Base64
import java.util.concurrent.CancellationException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

class RemoteDownloads(context: Context, private val account: AccountStore, private val media: MediaRepository) {
    /**
     * A SupervisorJob keeps a failure in one provider's loop from cancelling the other loop or the
     * live channel.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * These keys are the only providers enable accepts, and save uses getValue, so any other name
     * throws.
     */
    private val pairVaults = mapOf("115" to RemoteVault(context, "remote115"), "pikpak" to RemoteVault(context, "remotepikpak"))
    private val patVault = RemoteVault(context, "pikpak_download")
    val pairings = MutableStateFlow<Map<String, RemotePairing>>(emptyMap())
    val jobs = MutableStateFlow<Map<String, List<RemoteJob>>>(emptyMap())
    val status = MutableStateFlow<Map<String, String>>(emptyMap())
    val pikPakPAT = MutableStateFlow<PikPakPAT?>(null)
    private val loops = mutableMapOf<String, Job>()
    /**
     * Conflated channels merge many wake-ups during a pass into one pending signal, so trySend
     * never has to wait for room.
     */
    private val signals = mapOf("115" to Channel<Unit>(Channel.CONFLATED), "pikpak" to Channel<Unit>(Channel.CONFLATED))
    /**
     * Provider names with no signal channel are ignored through the null-safe lookup.
     */
    private val liveChannel = RemoteChannelClient(account) { provider -> signals[provider]?.trySend(Unit) }

    init {
        // If a vault cannot be read, that provider stays unpaired and the error goes into status
        // instead of failing construction.
        pairVaults.forEach { (provider, vault) ->
            runCatching { vault.load()?.let(RemotePairing::from) }
                .onSuccess { pairing -> pairing?.let { pairings.value = pairings.value + (provider to it) } }
                .onFailure { error -> status.value = status.value + (provider to "配对凭据无法读取：${error.message}") }
        }
        runCatching { patVault.load()?.let(PikPakPAT::from) }
            .onSuccess { value -> pikPakPAT.value = value }
            .onFailure { error -> status.value = status.value + ("pikpak" to "PikPak 令牌无法读取：${error.message}") }
    }

    /**
     * Calling start twice does not add a second loop while one is active, but a cancelled or
     * finished loop is replaced.
     */
    fun start() {
        liveChannel.start(scope)
        listOf("115", "pikpak").forEach { provider ->
            if (loops[provider]?.isActive != true) loops[provider] = scope.launch { loop(provider) }
        }
    }

    /**
     * Clearing the map lets a later start launch fresh loops.
     */
    fun stop() {
        liveChannel.stop()
        loops.values.forEach(Job::cancel)
        loops.clear()
    }

    /**
     * For 115 this is the id of the first connected 115 source; for PikPak it is the account in
     * the stored token. It is null when nothing is connected.
     */
    private fun providerAccount(provider: String) =
        if (provider == "115") media.sources.value.firstOrNull { it.provider == "115" }?.id else pikPakPAT.value?.accountID

    /**
     * A pairing counts only if it belongs to both the signed-in account and the provider account
     * connected now. For example, after switching to another 115 source the old pairing stays
     * stored, but this returns false, so syncOnce skips it. A null accountID or a missing pairing
     * also gives false.
     */
    fun isCurrent(provider: String, accountID: String?) = pairings.value[provider]?.let { pairing ->
        accountID != null && pairing.accountID == accountID && pairing.providerAccount == providerAccount(provider)
    } == true

    /**
     * Builds version 1 JSON with the uid and submit token of each registered, current pairing.
     * Returns null when no pairing qualifies.
     */
    fun configuration(accountID: String?): String? {
        val receivers = listOf("115", "pikpak").mapNotNull { provider ->
            pairings.value[provider]?.takeIf { it.registered && isCurrent(provider, accountID) }?.let {
                JSONObject().put("provider", provider).put("uid", it.uid).put("token", it.submitToken)
            }
        }
        if (receivers.isEmpty()) return null
        return JSONObject().put("version", 1).put("receivers", JSONArray(receivers)).toString()
    }

    /**
     * Uses the same filter as configuration but returns only the provider names.
     */
    internal fun registeredProviders(accountID: String) = listOf("115", "pikpak").filter { provider ->
        pairings.value[provider]?.let { it.registered && isCurrent(provider, accountID) } == true
    }

    internal suspend fun approveBrowserPair(link: BrowserPairLink, accountID: String) {
        withContext(Dispatchers.IO) {
            // The account must still be the one that scanned the link, and at least one pairing
            // must be registered.
            val sessionToken = account.token() ?: throw SourceException("请先登录 M1Player 账户")
            if (account.account.value?.id != accountID) throw IllegalArgumentException("账户已变化，请重新扫码")
            val configuration = configuration(accountID) ?: throw SourceException("请先开启本机接收")
            // This list is sent unencrypted next to the sealed configuration. It adds each receive
            // token and provider account, which configuration leaves out.
            val receivers = JSONArray().apply {
                registeredProviders(accountID).forEach { provider ->
                    val pairing = pairings.value[provider] ?: return@forEach
                    put(JSONObject()
                        .put("provider", provider)
                        .put("uid", pairing.uid)
                        .put("receiveToken", pairing.receiveToken)
                        .put("providerAccount", pairing.providerAccount))
                }
            }
            // Pairings can change between the configuration read and this list, so an empty list
            // is checked again.
            if (receivers.length() == 0) throw SourceException("请先开启本机接收")
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is given, so the cipher creates one during init, and cipher.iv reads it
            // afterwards. The link key must be a valid AES length or init throws.
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(link.key, "AES"))
            // The sealed configuration is the IV followed by the ciphertext.
            val sealed = Base64.getUrlEncoder().withoutPadding().encodeToString(cipher.iv + cipher.doFinal(configuration.toByteArray()))
            val response = ProviderHttp.request(
                URL("https://m1player-commerce.example/v1/browser-pair/approve"),
                "POST",
                mapOf("Accept" to "application/json", "Content-Type" to "application/json", "Authorization" to "Bearer $sessionToken"),
                JSONObject().put("id", link.id).put("sealedConfig", sealed).put("receivers", receivers).toString().toByteArray(Charsets.UTF_8),
                8_192
            )
            // A body that is not JSON becomes the same generic error, whatever the status.
            val payload = try { response.json() } catch (_: Throwable) { throw SourceException("配对服务响应无效") }
            // Success needs both a 2xx status and ok set to true; otherwise the server's error
            // text is used when there is one.
            if (response.status !in 200..299 || !payload.optBoolean("ok")) throw SourceException(payload.optString("error", "配对失败，请重试"))
        }
    }

    /**
     * Only stores a local, unregistered pairing; registration with the server happens in syncOnce.
     */
    fun enable(provider: String) {
        require(pairVaults.containsKey(provider))
        val accountID = account.account.value?.id ?: throw SourceException("请先登录网站账号")
        val providerAccount = providerAccount(provider)
            ?: throw SourceException(if (provider == "115") "请先连接 115 来源" else "请先连接 PikPak 云下载")
        // An existing pairing must be revoked first, even if it belongs to another account.
        if (pairings.value[provider] != null) throw IllegalArgumentException("请先取消旧配对")
        save(provider, RemotePairing.create(accountID, providerAccount))
        // The sync loop registers the new pairing at once instead of at its next poll.
        signals.getValue(provider).trySend(Unit)
    }

    /**
     * The token is parsed and validated before anything is stored, so a rejected token never
     * reaches the vault or the flow.
     */
    suspend fun connectPikPak(input: String) {
        withContext(Dispatchers.IO) {
            val pat = PikPakPAT.parse(input)
            PikPakDownload.validate(pat)
            patVault.save(pat.json())
            pikPakPAT.value = pat
            status.update { it - "pikpak" }
        }
    }

    /**
     * Pairings are left alone, but providerAccount for pikpak becomes null, so the PikPak pairing
     * stops counting as current.
     */
    fun disconnectPikPak() {
        patVault.save(null)
        pikPakPAT.value = null
    }

    /**
     * The server is only asked to revoke when the signed-in user owns the pairing. A "pairing"
     * error means the server no longer has it, so local removal goes on. Any other error
     * propagates and keeps the pairing.
     */
    suspend fun revoke(provider: String) {
        withContext(Dispatchers.IO) {
            val pairing = pairings.value[provider] ?: return@withContext
            val token = account.token()
            if (token != null && account.account.value?.id == pairing.accountID) {
                try { call(provider, "revoke", pairing.payload(), token) } catch (error: RemoteSubmitException) {
                    if (error.code != "pairing") throw error
                }
            }
            save(provider, null); jobs.update { it - provider }; status.update { it - provider }
        }
    }

    /**
     * Returns without a call when there is no pairing or no session token.
     */
    suspend fun retry(provider: String, job: RemoteJob) {
        withContext(Dispatchers.IO) {
            require(job.canRetry)
            val pairing = pairings.value[provider] ?: return@withContext
            val token = account.token() ?: return@withContext
            call(provider, "retry", pairing.payload().put("id", job.id), token)
            refresh(provider, pairing, token)
        }
    }

    private fun save(provider: String, pair: RemotePairing?) {
        // The vault is written before the flow, so a failed write leaves the published pairings
        // unchanged.
        pairVaults.getValue(provider).save(pair?.json())
        pairings.update { if (pair == null) it - provider else it + (provider to pair) }
    }

    private fun call(provider: String, action: String, body: JSONObject, token: String): JSONObject {
        val path = if (provider == "115") "remote115" else "remotepikpak"
        val response = ProviderHttp.request(
            URL("https://m1player-commerce.example/v1/$path/$action"), "POST",
            mapOf("Accept" to "application/json", "Content-Type" to "application/json", "Authorization" to "Bearer $token"), body.toString().toByteArray(), 256 * 1024
        )
        val payload = try { response.json() } catch (_: Throwable) { throw SourceException("任务服务响应无效") }
        if (response.status in 200..299) return payload
        // The PAIRING_REQUIRED code is checked before the status, so a 409 carrying that code
        // gives "pairing", not "conflict".
        if (payload.optString("code") == "PAIRING_REQUIRED") throw RemoteSubmitException("pairing", "浏览器配对已失效")
        if (response.status == 409) throw RemoteSubmitException("conflict", "任务状态已变化，请刷新")
        throw SourceException(payload.optString("error", "任务服务不可用"))
    }

    private suspend fun loop(provider: String) {
        while (currentCoroutineContext().isActive) {
            // Cancellation is rethrown so stop can end the loop. Any other error is shown in
            // status and the loop then waits.
            val immediate = try { syncOnce(provider) } catch (error: CancellationException) { throw error } catch (error: Exception) {
                status.update { it + (provider to (error.message ?: "接收任务失败")) }; false
            }
            // The wait is 60 s while the live channel is connected and 10 s otherwise; a signal
            // ends it early.
            if (!immediate) withTimeoutOrNull(if (liveChannel.connected) 60_000 else 10_000) { signals.getValue(provider).receive() }
        }
    }

    // Returns true when the loop should run again without waiting for a signal.
    private fun syncOnce(provider: String): Boolean {
        // Returning false makes the loop wait for the next signal or timeout.
        var pairing = pairings.value[provider] ?: return false
        val token = account.token() ?: return false
        if (!isCurrent(provider, account.account.value?.id)) return false
        if (!pairing.registered) {
            call(provider, "pair", pairing.payload().put("submitToken", pairing.submitToken), token)
            // If the pairing was revoked or replaced during the pair call, the old copy is not
            // saved, and true starts a new pass with the current state.
            if (pairings.value[provider]?.uid != pairing.uid) return true
            pairing = pairing.copy(registered = true); save(provider, pairing)
        }
        // A pending receipt is reported before any new claim. A conflict means the server state
        // already changed, and the receipt is dropped anyway.
        pairing.receipt?.let { receipt ->
            try {
                call(provider, "complete", pairing.payload().put("id", receipt.id).put("attempt", receipt.attempt).put("state", receipt.state).put("resultCode", receipt.resultCode), token)
            } catch (error: RemoteSubmitException) { if (error.code != "conflict") throw error }
            if (pairings.value[provider]?.uid == pairing.uid) { pairing = pairing.copy(receipt = null); save(provider, pairing) }
        }
        if (pairing.receipt == null && pairings.value[provider]?.uid == pairing.uid) {
            val claimed = call(provider, "claim", pairing.payload(), token).optJSONObject("job")?.let(RemoteJob::from)
            // A claimed job without an attempt or magnet is not begun; the pass just refreshes the
            // list.
            if (claimed?.attempt != null && claimed.magnet != null) {
                val source = media.sources.value.firstOrNull { it.provider == "115" && it.id == pairing.providerAccount }
                // If the account or token changed since the pass began, it returns true before
                // begin, so the next pass starts over.
                if (!isCurrent(provider, account.account.value?.id) || account.token() != token) return true
                call(provider, "begin", pairing.payload().put("id", claimed.id).put("attempt", claimed.attempt), token)
                // These defaults stay when addOffline throws an ordinary exception, so that
                // outcome is reported as uncertain, not failed.
                var code = "unknown"; var state = "uncertain"
                try {
                    if (!isCurrent(provider, account.account.value?.id) || account.token() != token || pairings.value[provider]?.uid != pairing.uid) throw CancellationException()
                    if (provider == "115") state = "succeeded".also { code = Cloud115.addOffline(claimed.magnet, source ?: throw RemoteSubmitException("login", "115 来源已断开")) }
                    else state = "succeeded".also { code = PikPakDownload.addOffline(claimed.magnet, pikPakPAT.value ?: throw RemoteSubmitException("login", "PikPak 令牌已移除")) }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: RemoteSubmitException) {
                    // A RemoteSubmitException, such as a missing 115 source ("login"), is reported
                    // as failed with its code.
                    state = "failed"; code = error.code
                } catch (_: Exception) {
                }
                // For example, a successful 115 add stores the receipt (id, attempt, "succeeded",
                // code). Because a receipt is now pending, the pass returns true, and the next
                // pass sends complete and clears it.
                if (pairings.value[provider]?.uid == pairing.uid) { pairing = pairing.copy(receipt = RemoteReceipt(claimed.id, claimed.attempt, state, code)); save(provider, pairing) }
            }
            // The list is refreshed only when no receipt is waiting to be reported.
            if (pairing.receipt == null) refresh(provider, pairing, token)
        }
        // A pass that reaches the end clears any earlier error message, and runs again at once
        // while a receipt waits to be reported.
        status.update { it - provider }; return pairing.receipt != null
    }

    private fun refresh(provider: String, pairing: RemotePairing, token: String) {
        val items = call(provider, "list", pairing.payload(), token).getJSONArray("items")
        // A list fetched for a pairing that changed during the call is thrown away.
        if (pairings.value[provider]?.uid != pairing.uid) return
        jobs.update { it + (provider to (0 until items.length()).map { RemoteJob.from(items.getJSONObject(it)) }) }
    }
}
