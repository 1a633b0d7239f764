package com.weldelia.android

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun MainScreen(repository: MediaRepository, tab: Int, onPlay: (SourceFile) -> Unit) {
    val selected = remember { mutableIntStateOf(tab) }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex = selected.intValue) {
            listOf("媒体库", "来源", "账户").forEachIndexed { index, title ->
                Tab(selected = selected.intValue == index, onClick = { selected.intValue = index }, text = { Text(title) })
            }
        }
        when (selected.intValue) {
            0 -> LibraryTab(repository, onPlay)
            1 -> SourcesTab(repository)
            else -> AccountScreen(repository)
        }
    }
}

@Composable
private fun LibraryTab(repository: MediaRepository, onPlay: (SourceFile) -> Unit) {
    val scope = rememberCoroutineScope()
    val items = repository.items.collectAsState().value
    val error = repository.error.collectAsState().value
    val selectedActress = remember { mutableStateOf("") }
    val selectedTag = remember { mutableStateOf("") }
    val details = remember { mutableStateOf<SourceFile?>(null) }
    val selectTag = remember { MainScreenSelectTag(selectedTag) }
    val files = items.filter {
        (selectedActress.value.isEmpty() || selectedActress.value in it.actresses) &&
            (selectedTag.value.isEmpty() || selectedTag.value in it.displayTags)
    }
    val listState = rememberLazyListState()
    LaunchedEffect(files, listState.firstVisibleItemIndex) {
        repository.prewarmVisible(files.drop(listState.firstVisibleItemIndex))
    }
    Column(Modifier.fillMaxSize()) {
        if (error != null) {
            Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                TextButton(onClick = remember(repository) { MainScreenDismissErrorAction(repository) }) { Text("关闭") }
            }
        }
        if (selectedActress.value.isNotEmpty()) {
            TextButton(onClick = remember { MainScreenSelectActress("", selectedActress) }) {
                Text("演员：${selectedActress.value} ✕")
            }
        }
        if (selectedTag.value.isNotEmpty()) {
            TextButton(onClick = { selectTag("") }) { Text("标签：${selectedTag.value} ✕") }
        }
        val file = details.value
        if (file != null) {
            val detailStatus = remember(file) { mutableStateOf("") }
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                Text(file.title, style = MaterialTheme.typography.titleMedium)
                Text(file.code.orEmpty())
                file.actresses.forEach { name ->
                    TextButton(onClick = remember(name) { MainScreenSelectActress(name, selectedActress) }) { Text(name) }
                }
                Text(file.displayTags.joinToString(" · "))
                Text(detailStatus.value)
                Button(onClick = { scope.launch(block = MainScreenRefreshPlayback(detailStatus, repository, file)) }) {
                    Text("刷新播放地址")
                }
                TextButton(onClick = { details.value = null }) { Text("返回") }
            }
        } else {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                items(files.size, null, PlayerScreenItemContentType(MainScreenNullKey, files)) { index ->
                    val item = files[index]
                    Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(120.dp, 80.dp).background(Color.DarkGray)) {
                            PosterImage(item)
                            TextButton(
                                onClick = remember(repository, item) { ToggleFavoriteAction(repository, item) },
                                modifier = Modifier.align(Alignment.TopEnd),
                            ) { FavoriteStar(item) }
                        }
                        Column(
                            Modifier.weight(1f)
                                .clickable(onClick = remember(onPlay, item) { MainScreenPlayFile(onPlay, item) })
                                .padding(8.dp),
                        ) {
                            Text(item.title, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            Text(item.code.orEmpty(), style = MaterialTheme.typography.bodySmall)
                            Row(Modifier.horizontalScroll(rememberScrollState())) {
                                item.displayTags.forEach { tag -> TextButton(onClick = { selectTag(tag) }) { Text(tag) } }
                            }
                        }
                        TextButton(onClick = remember(item) { MainScreenShowDetails(item, details) }) { Text("详情") }
                    }
                }
            }
        }
    }
}

@Composable
private fun PosterImage(file: SourceFile) {
    val url = file.coverUrl ?: return
    val posterCache = (LocalContext.current.applicationContext as M1App).posterCache
    val bitmap = produceState<Bitmap?>(null, url) { value = posterCache.load(url) }.value ?: return
    Image(bitmap.asImageBitmap(), "封面", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
}

@Composable
private fun SourcesTab(repository: MediaRepository) {
    val sources = repository.sources.collectAsState().value
    val statuses = repository.statuses.collectAsState().value
    val login = remember { mutableStateOf("") }
    val close = remember { { login.value = "" } }
    when (login.value) {
        "smb" -> SmbLogin(repository, close)
        "115" -> Cloud115Login(repository, close)
        "pikpak" -> PikPakLogin(repository, close)
        else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            sources.forEach { source ->
                Text(source.name, style = MaterialTheme.typography.titleMedium)
                Text(statuses[source.id].orEmpty(), style = MaterialTheme.typography.bodySmall)
                Row {
                    TextButton(onClick = { repository.refresh(source.id) }) { Text("刷新") }
                    TextButton(onClick = { repository.remove(source.id) }) { Text("移除") }
                }
            }
            Button(onClick = { login.value = "smb" }) { Text("连接 SMB") }
            Button(onClick = { login.value = "115" }) { Text("115 扫码登录") }
            Button(onClick = { login.value = "pikpak" }) { Text("连接 PikPak") }
        }
    }
}

@Composable
private fun LoginField(state: MutableState<String>, label: String, password: Boolean = false) {
    OutlinedTextField(
        state.value,
        { state.value = it },
        Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
private fun SmbLogin(repository: MediaRepository, close: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val address = remember { mutableStateOf("") }
    val share = remember { mutableStateOf("") }
    val root = remember { mutableStateOf("/") }
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val domain = remember { mutableStateOf("") }
    val guest = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val folderPath = remember { mutableStateOf("/") }
    val folderBusy = remember { mutableStateOf(false) }
    val folders = remember { mutableStateOf<List<String>>(emptyList()) }
    val folderDialog = remember { mutableStateOf(false) }
    val discovery = remember { SmbDiscovery(context) }
    DisposableEffect(discovery) {
        discovery.start()
        SmbLoginDiscoveryDisposable(discovery)
    }
    val servers = discovery.servers.collectAsState().value
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Text(discovery.status.collectAsState().value, style = MaterialTheme.typography.bodySmall)
        LazyColumn(Modifier.heightIn(max = 160.dp)) {
            items(servers.size, null, SmbLoginServerContentType(SmbLoginServerNoKey, servers)) {
                SmbLoginServerItem(servers, address, name)(this, it)
            }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            LoginField(address, "服务器地址")
            LoginField(share, "共享名称")
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("目录：${root.value}", Modifier.weight(1f))
                TextButton(
                    onClick = {
                        smbLoginBrowse(
                            scope, folderPath, folderBusy, error, address, share, username, password, domain,
                            guest, folders, folderDialog, root.value,
                        )
                    },
                    enabled = !folderBusy.value,
                ) { Text("浏览文件夹") }
            }
            Row(Modifier.toggleable(guest.value) { guest.value = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(guest.value, null)
                Text("访客登录")
            }
            LoginField(username, "用户名")
            LoginField(password, "密码", password = true)
            LoginField(domain, "域")
            LoginField(name, "显示名称")
            if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            Button(
                onClick = {
                    busy.value = true
                    error.value = ""
                    scope.launch {
                        connectSmb(repository, close, address, share, root, username, password, domain, guest, name, error, busy)
                    }
                },
                enabled = !busy.value,
            ) { Text("连接") }
            TextButton(onClick = close) { Text("取消") }
        }
    }
    if (folderDialog.value) {
        AlertDialog(
            onDismissRequest = { folderDialog.value = false },
            confirmButton = {
                TextButton(onClick = { root.value = folderPath.value; folderDialog.value = false }) { Text("选择此文件夹") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        smbLoginBrowse(
                            scope, folderPath, folderBusy, error, address, share, username, password, domain,
                            guest, folders, folderDialog, folderPath.value.substringBeforeLast('/').ifEmpty { "/" },
                        )
                    },
                    enabled = folderPath.value != "/" && !folderBusy.value,
                ) { Text("上一级") }
            },
            title = { Text(folderPath.value) },
            text = {
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    items(folders.value.size, null, SmbLoginFolderContentType(SmbLoginFolderNoKey, folders.value)) {
                        SmbLoginFolderItem(
                            folders.value, scope, folderPath, folderBusy, error, address, share, username, password,
                            domain, guest, folders, folderDialog,
                        )(this, it)
                    }
                }
            },
        )
    }
}

@Composable
private fun Cloud115Login(repository: MediaRepository, close: () -> Unit) {
    val ticket = remember { mutableStateOf<Cloud115Ticket?>(null) }
    val status = remember { mutableStateOf("正在获取二维码…") }
    LaunchedEffect(repository) {
        try {
            val current = withContext(Dispatchers.IO, Cloud115LoginNewTicket())
            ticket.value = current
            status.value = "请用 115 App 扫码登录"
            while (true) {
                when (withContext(Dispatchers.IO, Cloud115LoginTicketStatus(current))) {
                    0 -> {}
                    1 -> status.value = "已扫码，请在手机上确认"
                    2 -> {
                        status.value = "正在完成登录…"
                        repository.connect115(current)
                        close()
                        break
                    }
                    else -> {
                        status.value = "二维码已失效，请重新打开"
                        break
                    }
                }
                delay(2000)
            }
        } catch (e: Exception) {
            status.value = e.message ?: "115 登录失败"
        }
    }
    Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ticket.value?.let { current ->
            Image(remember(current) { cloud115LoginQr(current.qr) }, "115 登录二维码", Modifier.size(240.dp))
        }
        Text(status.value)
        TextButton(onClick = close) { Text("取消") }
    }
}

@Composable
private fun PikPakLogin(repository: MediaRepository, close: () -> Unit) {
    val scope = rememberCoroutineScope()
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        LoginField(username, "用户名")
        LoginField(password, "密码", password = true)
        LoginField(name, "显示名称")
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
        Button(
            onClick = {
                busy.value = true
                error.value = ""
                scope.launch {
                    try {
                        repository.connectPikPak(username.value, password.value, name.value)
                        close()
                    } catch (e: Exception) {
                        error.value = e.message ?: "PikPak 连接失败"
                    } finally {
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
        ) { Text("连接") }
        TextButton(onClick = close) { Text("取消") }
    }
}
