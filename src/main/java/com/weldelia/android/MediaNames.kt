/*
 * Derives a normalized catalog code, a cleaned display name and a tag list from a media filename.
 * cleanedFilename strips decorations first. code runs the cleaned stem through an ordered list of
 * regexes and returns the first match it accepts. tags combines the file's own fields with keyword
 * hits on the cleaned name. The prefix set that code consults can be replaced from another thread
 * and is read at call time.
 */
package com.weldelia.android

import java.util.Locale

object MediaNames {
    /**
     * Volatile so that a set replaced on a background thread is seen by later callers of code.
     * Entries are expected in lowercase, because code compares prefix.lowercase() against them.
     */
    @Volatile
    var knownPrefixes: Set<String> = emptySet()
        private set

    fun setKnownPrefixes(value: Set<String>) {
        knownPrefixes = value
    }

    private val videoExtensions = setOf(
        "mp4", "mkv", "avi", "mov", "wmv", "flv", "webm", "m4v", "ts", "rmvb", "mpg", "mpeg", "m2ts"
    )
    private val excluded = setOf(
        "PART", "VOL", "VER", "EP", "IMG", "VID", "VIDEO", "DSC", "MVI", "MOV", "CLIP", "SAMPLE",
        "WWW", "COM", "TELEGRAM", "ITEM", "FILE", "ID", "AT", "HIGH", "LOW"
    )

    /**
     * Order matters because code stops at the first accepted match: the FC2 forms (0, 1) win over
     * letter-separator-digit (2), then digit-led (3), mixed (4) and glued letters-digits (5). Each
     * pattern consumes the non-alphanumeric character on either side, so a second code that shares
     * that separator is not found by the same findAll.
     */
    private val patterns = listOf(
        Regex("""(?:^|[^A-Z0-9])(?:NO[._ -]*)?FC2(?:[._ -]*PPV)?[._ -]*(\d{5,8})(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
        Regex("""(?:^|[^A-Z0-9])FC[._ -]?(\d{6,8})(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
        Regex("""(?:^|[^A-Z0-9])([A-Z]{2,12})([-_ ])(\d{2,7}[A-Z]?)(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
        Regex("""(?:^|[^A-Z0-9])(\d{3}[A-Z]{2,12})[-_ ](\d{2,7}[A-Z]?)(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
        Regex("""(?:^|[^A-Z0-9])((?:\d[A-Z]{2,8}|[A-Z]{1,8}\d{1,3}))[-_ ](\d{2,7}[A-Z]?)(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
        Regex("""(?:^|[^A-Z0-9])([A-Z]{2,12})(\d{2,7})(?:[^A-Z0-9]|$)""", RegexOption.IGNORE_CASE),
    )

    private val advertisementPattern = Regex(
        "荷官|发牌|棋牌|娱乐城|博彩|赌场|六合彩|时时彩|彩票|龙虎斗|捕鱼|电子游艺|真人娱乐|真人视讯|" +
            "线上娱乐|体育下注|太阳城|新葡京|银河娱乐|威尼斯人|加微信|微信号|最新网址|备用网址|" +
            "永久域名|观看网址|点击进入|复制链接|浏览器打开|免费看片|在线看片|色播|上门服务|特殊服务"
    )

    private val host = Regex(
        """(?i)[\s\[\]@_.,~\-]*(?:[A-Za-z0-9]+(?:\.[A-Za-z0-9]+)*\.(?:com|net|org|xyz|vip|club|top|site|info|biz|icu|online|shop|xin|store|tech|cloud|host|cyou|press|cn|tw|ru)|[A-Za-z0-9]*[0-9][A-Za-z0-9]*\.(?:me|cc|co|tv|app|io|id|in|us|la|pro|live|fun|win|space|buzz|ltd|wang|ren|link|group|world|life|today|zone|art|kf|cf|gs|ws|pw|digital|media|agency|studio))(?![A-Za-z0-9])[\s\[\]@_.,~\-]*"""
    )

    /**
     * The extension is the text after the last dot, compared case-insensitively. For example,
     * "a.MKV" is true, while a name without a dot yields "" and false.
     */
    fun isVideo(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in videoExtensions

    fun isAdvertisement(name: String): Boolean = advertisementPattern.containsMatchIn(name)

    fun cleanedFilename(name: String): String {
        // Only a recognized video extension is set aside and re-appended; any other suffix stays
        // in the text being cleaned.
        val ext = name.substringAfterLast('.', "").takeIf { it.lowercase() in videoExtensions }
        var value = if (ext == null) name else name.dropLast(ext.length + 1)
        value = value.replace(Regex("""^\s*@[^@\s]{1,24}@\s*"""), "")
        // For example, "@xyz@ ABC-123 example.com.mp4" becomes "ABC-123.mp4": the leading @…@ tag
        // goes, the domain and its surrounding separators become one space, and the trim on the
        // next lines removes it.
        value = value.replace(host, " ")
        // A final - or _ followed by 12–64 hex characters is dropped, so "ABC-123_0a1b2c3d4e5f"
        // becomes "ABC-123".
        value = value.replace(Regex("""[-_][0-9A-Fa-f]{12,64}$"""), "")
        value = value.replace(Regex("""\s{2,}"""), " ").trim(' ', '_', '@', '.', ',', '-')
        // If cleaning leaves nothing, the raw name, extension included, is returned.
        if (value.isEmpty()) return name
        return value + (ext?.let { ".$it" } ?: "")
    }

    fun code(name: String, prefixes: Set<String> = knownPrefixes): String? {
        val stem = cleanedFilename(name).let { if (isVideo(it)) it.substringBeforeLast('.') else it }
        patterns.forEachIndexed { index, regex ->
            for (match in regex.findAll(stem)) {
                // FC2 matches return at once as "FC2-" plus the digits, bypassing the prefix
                // checks below.
                if (index < 2) return "FC2-${match.groupValues[1]}"
                var prefix = match.groupValues[1]
                // Pattern 2 captures the separator as group 2, so its number is in group 3.
                val number = match.groupValues[if (index == 2) 3 else 2]
                // For "300ABC-123", the three digits are dropped when "300abc" is unknown but
                // "abc" is known, giving "ABC-123".
                if (index == 3 && prefix.lowercase() !in prefixes && prefix.drop(3).lowercase() in prefixes) prefix = prefix.drop(3)
                // Mixed-case prefixes pass only when known, and all-lowercase ones pass only for
                // pattern 2 with a hyphen. With an empty set, "abc-123" gives "ABC-123", while
                // "Abc-123" and "abc_123" are skipped and the search continues.
                if (prefix != prefix.uppercase() && prefix.lowercase() !in prefixes && !(index == 2 && prefix == prefix.lowercase() && match.groupValues[2] == "-")) continue
                // Generic words such as "VOL" or "PART" and version tags such as "V2" are never
                // accepted as prefixes.
                if (prefix.uppercase() in excluded || prefix.matches(Regex("""V\d+""", RegexOption.IGNORE_CASE))) continue
                return "${prefix.uppercase()}-${number.uppercase()}"
            }
        }
        return null
    }

    fun tags(file: SourceFile): List<String> {
        val name = cleanedFilename(file.name)
        val values = mutableListOf<String>()
        values += file.actresses
        // The code prefix is the text before the last hyphen, e.g. "ABC" from "ABC-123".
        file.code?.substringBeforeLast('-')?.let { values += it }
        values += file.tags
        listOf(
            "4K" to Regex("""(?i)(?:^|[^A-Z0-9])(?:4K|2160P)(?=$|[^A-Z0-9]|\d+FPS)"""),
            "1080P" to Regex("""(?i)(?:^|[^A-Z0-9])1080P?(?:$|[^A-Z0-9])"""),
            "HDR" to Regex("""(?i)(?:^|[^A-Z0-9])HDR(?:$|[^A-Z0-9])"""),
            "VR" to Regex("""(?i)(?:^|[^A-Z0-9])VR(?:$|[^A-Z0-9])"""),
            "中文字幕" to Regex("中文字幕|中字"),
            "横屏" to Regex("横画面|横屏|(?i)LANDSCAPE"),
            "个人拍摄" to Regex("個人撮影|个人拍摄"),
            "露脸" to Regex("顔出し|露脸"),
            "素人" to Regex("素人"),
            "学生" to Regex("女子大生|学生"),
            "角色扮演" to Regex("コスプレ|角色扮演|(?i)COSPLAY"),
            "创作者" to Regex("(?i)YOUTUBER|TIKTOK")
        ).forEach { (tag, regex) -> if (regex.containsMatchIn(name)) values += tag }
        // Only the first frame-rate token is taken, uppercased, e.g. "60fps" becomes "60FPS".
        Regex("""(?i)(?:24|25|30|50|60|120)FPS""").find(name)?.value?.uppercase()?.let { values += it }
        // With no code, a leading word followed by space, "_" or "-" becomes a tag, e.g. "travel"
        // from "travel-vlog.mp4". Because "_" and "." are in the class, "a_b c" yields "a_b".
        if (file.code == null) Regex("""^[A-Za-z][A-Za-z0-9._]{2,40}(?=[ _-])""").find(name)?.value?.let { values += it }
        // distinctBy keeps the first spelling, so the order of additions above sets priority:
        // actresses come first, then the code prefix, stored tags and keyword hits.
        return values
            .filter { it.isNotBlank() && !it.contains('@') && !isAdvertisement(it) && !it.equals(file.code, true) }
            .filterNot { it.lowercase() in setOf("115", "pikpak", "www", "com", "mp4", "mkv", "video", "sample") }
            .distinctBy { it.lowercase() }
    }
}

fun codeFromName(name: String): String? = MediaNames.code(name)

fun isVideo(name: String): Boolean = MediaNames.isVideo(name)

/**
 * The JvmName keeps this extension from clashing with the top-level isVideo(String) above, since
 * both would compile to a static method taking one String.
 */
@JvmName("isVideoName")
fun String.isVideo(): Boolean = MediaNames.isVideo(this)
