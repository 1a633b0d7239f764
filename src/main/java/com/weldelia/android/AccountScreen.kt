package com.weldelia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import java.util.Locale
import kotlinx.coroutines.launch

// The key classes give every item a null key, which the lazy list replaces by its default key.
@Suppress("UNCHECKED_CAST")
@Composable
fun AccountScreen(repository: MediaRepository) {
    val context = LocalContext.current
    val app = context.applicationContext as M1App
    val store = app.accountStore
    val remote = app.remoteDownloads
    val sharing = app.coverSharing
    val cache = app.playbackCache
    val scope = rememberCoroutineScope()
    val account by store.account.collectAsState()
    val ledger by store.ledger.collectAsState()
    val status by store.status.collectAsState()
    val offers by store.creemOffers.collectAsState()
    val autoCaptions by store.autoCaptions.collectAsState()
    val backend by store.captionBackend.collectAsState()
    val language by store.captionLanguage.collectAsState()
    val localStatus by store.localCaptionStatus.collectAsState()
    val localReady by store.localCaptionReady.collectAsState()
    val pairings by remote.pairings.collectAsState()
    val jobs by remote.jobs.collectAsState()
    val remoteStatus by remote.status.collectAsState()
    val pat by remote.pikPakPAT.collectAsState()
    val coverEnabled by sharing.enabled.collectAsState()
    val coverAuthorized by sharing.authorized.collectAsState()
    val coverPending by sharing.pending.collectAsState()
    val coverStatus by sharing.status.collectAsState()
    // The actions report either into a blank-means-none text or a nullable one.
    val error = remember { mutableStateOf("") }
    val failure = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val challengeId = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val redemptionCode = remember { mutableStateOf("") }
    val redemptionMessage = remember { mutableStateOf<String?>(null) }
    val checkoutEmail = remember { mutableStateOf("") }
    val orderMessage = remember { mutableStateOf<String?>(null) }
    val patInput = remember { mutableStateOf("") }
    val coverToken = remember { mutableStateOf("") }
    var cacheEnabled by remember { mutableStateOf(cache.enabled) }
    var prewarmEnabled by remember { mutableStateOf(cache.prewarmEnabled) }
    var cacheSize by remember { mutableLongStateOf(cache.sizeBytes) }

    LaunchedEffect(store) {
        try { store.loadCreemOffers() } catch (e: Exception) { failure.value = e.message ?: "无法加载商品" }
    }
    LaunchedEffect(language) { store.checkLocalCaptions() }

    LazyColumn(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                status?.let { Text(it) }
                if (error.value.isNotEmpty()) Text(error.value)
                failure.value?.let { Text(it) }
            }
        }
        val current = account
        if (current == null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("字幕账户")
                    Field(email, "邮箱")
                    Field(password, "密码", secret = true)
                    Button(onClick = {
                        busy.value = true; error.value = ""
                        scope.launch {
                            try {
                                store.login(email.value, password.value)
                                password.value = ""
                            } catch (e: Exception) {
                                error.value = e.message ?: "登录失败"
                            } finally {
                                busy.value = false
                            }
                        }
                    }, enabled = !busy.value && email.value.isNotBlank() && password.value.isNotEmpty(), modifier = Modifier.fillMaxWidth()) { Text("密码登录") }
                    OutlinedButton(onClick = {
                        busy.value = true; error.value = ""
                        scope.launch { sendEmailCode(store, email, challengeId, emailCode, error, busy) }
                    }, enabled = !busy.value && email.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("发送验证码") }
                    if (challengeId.value.isNotEmpty()) {
                        Field(emailCode, "验证码")
                        Button(onClick = {
                            busy.value = true; error.value = ""
                            scope.launch { verifyEmailCode(store, challengeId, emailCode, error, busy) }
                        }, enabled = !busy.value && emailCode.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("验证码登录") }
                    }
                }
            }
        } else {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("字幕账户：${current.id}")
                    Text("可用字幕时长：${current.availableSeconds / 60} 分钟")
                    if (current.isPro) Text("Pro 会员")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { scope.launch(block = RefreshAccountCoroutine(store)) }) { Text("刷新账户") }
                        OutlinedButton(onClick = { error.value = ""; scope.launch { logoutAccount(store) } }) { Text("退出登录") }
                    }
                    TextButton(onClick = { error.value = ""; scope.launch { deleteAccount(store, error) } }) { Text("删除账户") }
                    Field(redemptionCode, "兑换码")
                    Button(onClick = {
                        busy.value = true; failure.value = null; redemptionMessage.value = null
                        scope.launch(block = RedeemCodeCoroutine(store, redemptionCode, redemptionMessage, failure, busy))
                    }, enabled = !busy.value && redemptionCode.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("兑换") }
                    redemptionMessage.value?.let { Text(it) }
                    Text("字幕时长记录")
                }
            }
            items(
                ledger.size,
                AccountScreenItemKey(AccountScreenNullKey as (Any?) -> Any, ledger),
                AccountScreenItemContentType(AccountScreenNullKey, ledger),
            ) { AccountScreenLedgerItem(ledger)(this, it) }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("购买字幕时长")
                    Field(checkoutEmail, "结账邮箱")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedButton(onClick = { scope.launch(block = CreemOrderStatusCoroutine(store, orderMessage, failure)) }) { Text("查询订单") }
                        OutlinedButton(onClick = { scope.launch(block = CreemPortalCoroutine(context, store, failure)) }) { Text("管理订阅") }
                    }
                    orderMessage.value?.let { Text(it) }
                }
            }
            items(
                offers.size,
                AccountItemsKey(AccountItemsNoKey, offers) as (Int) -> Any,
                AccountItemsContentType(AccountItemsNoKey, offers),
            ) { AccountScreenOfferItem(offers, scope, store, context, busy, checkoutEmail, failure, orderMessage)(this, it) }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("字幕设置")
                SwitchRow("自动字幕", autoCaptions, remember(store) { AutoCaptionsSetter(store) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("automatic" to "自动", "local" to "本地识别", "cloud" to "云端识别").forEach { (value, label) ->
                        FilterChip(selected = backend == value, onClick = { store.setCaptionBackend(value) }, label = { Text(label) })
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LocalCaptions.languages.forEach { (value, label) ->
                        FilterChip(selected = language == value, onClick = { store.setCaptionLanguage(value) }, label = { Text(label) })
                    }
                }
                Text(localStatus)
                if (!localReady) Button(onClick = {
                    busy.value = true; error.value = ""
                    scope.launch { prepareLocalModel(store, error, busy) }
                }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) { Text("下载本地模型") }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("远程下载")
                if (pat == null) {
                    Field(patInput, "PikPak 令牌")
                    Button(onClick = {
                        busy.value = true; error.value = ""
                        scope.launch { pikPakConnect(remote, patInput, error, busy) }
                    }, enabled = !busy.value && patInput.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("连接 PikPak 云下载") }
                } else {
                    Text("PikPak 云下载已连接")
                    OutlinedButton(onClick = { remote.disconnectPikPak() }) { Text("断开 PikPak 云下载") }
                }
                listOf("115" to "115", "pikpak" to "PikPak").forEach { (provider, label) ->
                    val pairing = pairings[provider]
                    remoteStatus[provider]?.let { Text("$label：$it") }
                    if (pairing == null) {
                        Button(onClick = {
                            error.value = ""
                            try { remote.enable(provider) } catch (e: Exception) { error.value = e.message ?: "无法开启接收" }
                        }, modifier = Modifier.fillMaxWidth()) { Text("开启 $label 接收") }
                    } else if (remote.isCurrent(provider, current?.id)) {
                        Text(if (pairing.registered) "$label 接收已开启" else "$label 接收等待配对")
                        jobs[provider].orEmpty().forEach { job ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("${job.state} ${job.message}", Modifier.weight(1f))
                                if (job.canRetry) TextButton(onClick = { scope.launch { retryJob(remote, provider, job, error) } }) { Text("重试") }
                            }
                        }
                        OutlinedButton(onClick = { scope.launch { revokeProvider(remote, provider, error) } }) { Text("取消 $label 配对") }
                    } else {
                        Text("$label 配对不属于当前账户或来源")
                        OutlinedButton(onClick = { scope.launch { revokeOldPairing(remote, provider, error) } }) { Text("取消 $label 旧配对") }
                    }
                }
                current?.let { BrowserPairScanner(remote, it.id) }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("共享封面")
                if (!coverAuthorized) {
                    Field(coverToken, "共享封面令牌")
                    Button(onClick = {
                        error.value = ""
                        try { sharing.activate(coverToken.value); coverToken.value = "" } catch (e: Exception) { error.value = e.message ?: "令牌无效" }
                    }, enabled = coverToken.value.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("启用共享封面") }
                }
                SwitchRow("共享封面补图", coverEnabled, sharing::setEnabled)
                Text("待补封面：$coverPending")
                if (coverStatus.isNotEmpty()) Text(coverStatus)
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("播放缓存")
                SwitchRow("缓存视频", cacheEnabled) { cache.enabled = it; cacheEnabled = it }
                SwitchRow("预热可见视频", prewarmEnabled) { cache.prewarmEnabled = it; prewarmEnabled = it }
                Text("缓存占用：${"%.1f".format(Locale.US, cacheSize / 1_048_576.0)} MB")
                OutlinedButton(onClick = { cache.clear(); cacheSize = cache.sizeBytes }) { Text("清除缓存") }
            }
        }
    }
}

@Composable
private fun Field(state: MutableState<String>, label: String, secret: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().toggleable(checked, onValueChange = onChange), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label)
        Switch(checked, null)
    }
}
