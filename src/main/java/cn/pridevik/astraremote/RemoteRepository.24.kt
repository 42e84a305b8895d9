package cn.pridevik.astraremote

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

class RemoteRepository(private val context: Context, private val scope: CoroutineScope) {
    private val http = OkHttpClient()
    private val artifactDownloadLock = Mutex()
    private val commandGate = CommandGate()
    private val actionCount = AtomicInteger(0)
    private val mutableState = MutableStateFlow(RemoteState())

    // 同一时间只允许一个文件传输，锁被占用时直接失败；传输在 IO 线程进行。
    suspend fun fetchArtifact(path: String): Pair<File, String> = withContext(Dispatchers.IO) {
        // tryLock does not suspend, so a second caller fails at once with IllegalArgumentException
        // instead of waiting. The lock is taken before the try, so unlock runs only for the caller
        // that holds it.
        require(artifactDownloadLock.tryLock()) { "已有文件正在传输" }
        try {
            // coroutineScope waits for every child coroutine of the transfer, so the lock stays
            // held until all of that work ends.
            coroutineScope { transferArtifact(path) }
        } finally {
            artifactDownloadLock.unlock()
        }
    }

    suspend fun checkUpdate(): JSONObject =
        api("GET", "/api/v1/releases/android", flag1 = false, flag2 = false)

    suspend fun downloadUpdate(release: JSONObject): File = UpdateManager(context, http).download(release)

    // 计数并标记动作忙碌，随后在 scope 中执行动作。
    fun runAction(block: suspend () -> Unit) {
        // The count and busy flag are set before launch, so observers see the action as started
        // before its body runs.
        actionCount.incrementAndGet()
        mutableState.update { it.copy(actionError = null, actionBusy = true) }
        scope.launch { runActionBody(block) }
    }

    // 拿不到命令闸时返回 false；拿到后标记状态并在 scope 中执行命令。
    fun runCommand(block: suspend () -> Unit): Boolean {
        // A null token means the gate is taken; the command is dropped, not queued.
        val token = commandGate.acquire() ?: return false
        mutableState.update { it.copy(actionError = null, reconnecting = true) }
        scope.launch { runCommandBody(block, token) }
        return true
    }
}
