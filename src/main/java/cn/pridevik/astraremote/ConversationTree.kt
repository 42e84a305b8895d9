/*
 * Turns remote conversation lists into a drawer of pinned rows and working-directory groups. Paths
 * are canonicalized so that spelling variants of one directory share a group key, and merges and
 * parsers check a conversation's directory against the allowed roots. Catalog pages and hydrated
 * pinned metadata are merged into the current list by id, keeping the first copy of each id.
 * groupConversationThreads then builds the drawer view from that list and the drawer preferences.
 * The validators bound the length of ids and keys and reject control characters.
 */
package cn.pridevik.astraremote

import org.json.JSONObject

internal const val CONVERSATION_DRAWER_RECORD = "conversationDrawer"
internal const val MAX_PINNED_CONVERSATIONS = 32
private const val MAX_DIRECTORY_PREFERENCES = 1024

/**
 * Normalizes separator, dot-segment, trailing-slash and case variants of a
 * working directory so that they map to one directory group.
 */
internal fun canonicalConversationDirectory(path: String): String {
    // For example, " C:\Work\.\a\..\B\ " becomes "C:/Work/./a/../B/" here and resolves to
    // "c:/work/b" below.
    val slashPath = path.trim().replace('\\', '/')
    if (slashPath.isEmpty()) return ""

    // A backslash in the raw input, a drive letter or a leading double slash marks a
    // case-insensitive path, which is lowercased at the end.
    val windowsDrive = path.contains('\\') ||
        slashPath.contains(Regex("^[A-Za-z]:")) ||
        slashPath.startsWith("//")
    val prefix = when {
        slashPath.startsWith("//") -> "//"
        slashPath.startsWith('/') -> "/"
        else -> ""
    }
    val parts = mutableListOf<String>()
    slashPath.removePrefix(prefix).split('/').forEach { part ->
        when (part) {
            "", "." -> Unit
            ".." -> if (parts.isNotEmpty() && parts.last() != ".." && !parts.last().endsWith(':')) {
                // ".." pops the previous segment unless that segment is an unresolved ".." or a
                // drive such as "C:". At a drive or under an absolute prefix it is dropped, so
                // "/a/../../b" gives "/b".
                parts.removeAt(parts.lastIndex)
            } else if (prefix.isEmpty() && parts.lastOrNull()?.endsWith(':') != true) {
                // A relative path keeps the parent segments it cannot resolve.
                parts.add(part)
            }
            else -> parts.add(part)
        }
    }
    // A bare drive gets a trailing slash, so "C:" and "C:\" both give "c:/".
    val joined = (prefix + parts.joinToString("/"))
        .let { if (it.matches(Regex("[A-Za-z]:"))) "$it/" else it }
        .ifEmpty { prefix }
    return if (windowsDrive) joined.lowercase() else joined
}

/** Group key of a working directory. */
internal fun conversationDirectoryKey(path: String) = "" + canonicalConversationDirectory(path)

internal fun conversationWithinAllowedRoots(cwd: String, roots: List<String>): Boolean {
    // A blank cwd canonicalizes to empty and is never allowed.
    val candidate = canonicalConversationDirectory(cwd).takeIf { it.isNotEmpty() } ?: return false
    // An empty allowlist grants access to nothing.
    if (roots.isEmpty()) return false
    // A cwd matches a root it equals or lies below. Trimming the root's trailing slash lets "/"
    // and "c:/" match their children, and the slash boundary keeps "/repo" from matching
    // "/repository". Blank roots are skipped.
    return roots.any { root ->
        canonicalConversationDirectory(root)
            .takeIf { it.isNotEmpty() }
            ?.let { canonicalRoot -> candidate == canonicalRoot || candidate.startsWith("${canonicalRoot.trimEnd('/')}/") } == true
    }
}

/**
 * Merges a fetched catalog page into the current list. On a refresh only the
 * pinned and newly created conversations inside the allowed roots are kept
 * from the current list.
 */
internal fun mergeConversationCatalog(
    current: List<RemoteThread>,
    fetched: List<RemoteThread>,
    append: Boolean,
    preferences: ConversationDrawerState,
    roots: List<String>,
    unlistedCreatedThreadIds: Set<String> = emptySet(),
): List<RemoteThread> {
    // A newly created conversation stays visible until the fetched list
    // contains its id.
    val base = if (append) {
        current
    } else {
        // On refresh, only pinned or newly created rows inside the roots survive, and everything
        // else comes from the fetched page.
        current.filter {
            (it.id in preferences.pinnedThreadIds || it.id in unlistedCreatedThreadIds) &&
                conversationWithinAllowedRoots(it.cwd, roots)
        }
    }
    // Ids already contained in the fetched page.
    val hydratedPinnedIds = fetched.map { it.id }.toSet()
    // Created conversations the server has not listed yet.
    val unlistedRows = base.filter {
        it.id in unlistedCreatedThreadIds && it.id !in hydratedPinnedIds
    }

    // On refresh, the order is unlisted created rows, then the page, then the kept rows, and
    // distinctBy keeps the first copy, so fetched metadata replaces stale pinned rows. On append,
    // rows already shown win over the page.
    return (if (append) base + fetched else unlistedRows + fetched + base)
        .distinctBy { it.id }
}

/** Parse the metadata of a newly created conversation. */
internal fun createdConversationMetadata(
    thread: JSONObject,
    requestedCwd: String,
    prompt: String,
    roots: List<String>,
): RemoteThread {
    val id = thread.getString("id")
    require(validThreadId(id)) { "" }
    // The literal string "null" counts as absent, so a JSON null cwd falls back to the requested
    // directory.
    val cwd = thread.optString("cwd").takeIf { it.isNotBlank() && it != "null" } ?: requestedCwd
    // An invalid id or a cwd outside the roots makes require throw IllegalArgumentException.
    require(conversationWithinAllowedRoots(cwd, roots)) { "电脑返回的新会话不在允许访问的项目中" }
    // The title is the name, else the preview cut to 70 characters, else the trimmed prompt cut to
    // 70.
    val title = thread.optString("name").takeIf { it.isNotBlank() && it != "null" }
        ?: thread.optString("preview").takeIf { it.isNotBlank() && it != "null" }?.take(70)
        ?: prompt.trim().take(70).ifBlank { "" }
    return RemoteThread(id = id, title = title, cwd = cwd)
}

/** Accept only hydrated pinned-thread metadata that belongs to that exact identifier. */
internal fun pinnedConversationMetadata(
    payload: JSONObject?,
    expectedId: String,
    roots: List<String>,
): RemoteThread? {
    val json = payload?.optJSONObject("thread") ?: return null
    // A missing thread object, a different id or a directory outside the roots yields null, so a
    // reply cannot fill a pinned row it does not belong to.
    if (json.optString("id") != expectedId) return null
    val cwd = json.optString("cwd")
    if (!conversationWithinAllowedRoots(cwd, roots)) return null
    val title = json.optString("name").ifBlank {
        json.optString("preview").take(70).ifBlank { "" }
    }
    return RemoteThread(id = expectedId, title = title, cwd = json.optString("cwd"))
}

internal fun mergeHydratedPinnedConversations(
    current: List<RemoteThread>,
    fetched: List<RemoteThread>,
    preferences: ConversationDrawerState,
    roots: List<String>,
): List<RemoteThread> {
    // Loaded rows take their hydrated metadata; pinned rows not loaded yet
    // are appended.
    val hydrated = fetched
        .filter { it.id in preferences.pinnedThreadIds && conversationWithinAllowedRoots(it.cwd, roots) }
    val fetchedById = hydrated.associateBy { it.id }
    // Hydrated rows that are still pinned and inside the roots replace same-id rows in place,
    // keeping the current order. The others are appended after them.
    return (current.map { fetchedById[it.id] ?: it } + hydrated)
        .distinctBy { it.id }
}

/**
 * Organize the conversations for the drawer. Pinned rows come first in
 * preference order; every other row is grouped by its working directory.
 */
internal fun groupConversationThreads(
    threads: List<RemoteThread>,
    preferences: ConversationDrawerState,
    activeThreadId: String?,
    search: String,
    projectRoots: List<String> = emptyList(),
): ConversationDrawerGroups {
    val query = search.trim()
    val items = threads.distinctBy { it.id }
    val byId = items.associateBy { it.id }
    // Pinned rows keep preference order without duplicates and skip ids absent from the list.
    // Search matches title or cwd case-insensitively.
    val pinned = preferences.pinnedThreadIds
        .distinct()
        .mapNotNull { byId[it] }
        .filter { query.isEmpty() || it.title.contains(query, true) || it.cwd.contains(query, true) }
    // Pinned ids never appear in a directory group, even when the search hides them from the
    // pinned section.
    val pinnedIds = preferences.pinnedThreadIds.toSet()
    val grouped = LinkedHashMap<String, MutableList<RemoteThread>>()
    val paths = LinkedHashMap<String, String>()
    items.forEach { item ->
        val key = conversationDirectoryKey(item.cwd)
        // Each directory gets a group even if all its rows are pinned or filtered out. Its display
        // path comes from the first row seen.
        grouped.getOrPut(key) { mutableListOf() }
        paths.putIfAbsent(key, displayConversationPath(item.cwd))
        if (item.id !in pinnedIds && (query.isEmpty() || item.title.contains(query, true) || item.cwd.contains(query, true))) {
            grouped.getValue(key).add(item)
        }
    }
    // Allowed project roots are listed as directories even when they have no
    // conversations yet.
    projectRoots.forEach { root ->
        val key = conversationDirectoryKey(root)
        grouped.getOrPut(key) { mutableListOf() }
        paths.putIfAbsent(key, displayConversationPath(root))
    }
    val labels = paths.mapValues { (_, path) -> directoryName(path) }
    // Labels shared case-insensitively by two or more directories also show their parent. For
    // example, "/a/src" and "/b/src" get the parents "/a" and "/b".
    val labelCounts = labels.values.groupingBy { it.lowercase() }.eachCount().filterValues { it > 1 }.keys
    // By default, the active thread's directory is expanded, else the first group with rows, else
    // the first group.
    val activeDirectory = byId[activeThreadId]?.let { conversationDirectoryKey(it.cwd) }
        ?: grouped.entries.firstOrNull { it.value.isNotEmpty() }?.key
        ?: grouped.keys.firstOrNull()

    return ConversationDrawerGroups(
        pinned = pinned,
        directories = grouped.mapNotNull { (key, rows) ->
            val path = paths.getValue(key)
            // While searching, a group is dropped when none of its rows match and its path lacks
            // the query, and surviving groups are forced open.
            if (query.isNotEmpty() && rows.isEmpty() && path.contains(query, true).not()) return@mapNotNull null
            val label = labels.getValue(key)
            ConversationDirectoryGroup(
                key = key,
                name = label,
                parentLabel = label.lowercase().takeIf { it in labelCounts }?.let { directoryParent(path) },
                threads = rows,
                expanded = if (query.isNotEmpty()) true else preferences.directoryExpansion[key] ?: (key == activeDirectory),
            )
        },
    )
}

/**
 * The display form keeps case and drops trailing slashes, so "/" becomes empty.
 */
private fun displayConversationPath(path: String) = path.trim().replace('\\', '/').trimEnd('/')

private fun directoryName(path: String): String {
    // The last segment, so "/a/src" gives "src". A path without a slash is its own name.
    return path.substringAfterLast('/').ifEmpty { if (path.isEmpty()) "" else "/" }
}

private fun directoryParent(path: String): String {
    // Text before the last slash, so "/a/src" gives "/a". When that is empty, as for "/src", the
    // whole path is used.
    return path.substringBeforeLast('/', "").ifEmpty { path }
}

internal fun validThreadId(id: String): Boolean {
    // Ids must be non-blank, at most 256 characters long and free of ISO control characters.
    if (id.isBlank() || id.length > 256) return false
    for (index in id.indices) {
        if (Character.isISOControl(id[index])) return false
    }
    return true
}

internal fun validDirectoryKey(key: String): Boolean {
    // Keys may be at most 4096 characters long and must contain no control characters.
    if (!key.startsWith("") || key.length > 4096) return false
    for (index in key.indices) {
        if (Character.isISOControl(key[index])) return false
    }
    return true
}
