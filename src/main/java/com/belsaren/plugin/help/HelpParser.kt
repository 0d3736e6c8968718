package com.belsaren.plugin.help

/**
 * Lekki parser pomocy. Rozbiera plik pomocy na nagłówek, preambułę i działy
 * po elementach `<h2 id="...">` wyrażeniami regularnymi (bez DOM).
 *
 * Parser wspiera wąski podzbiór HTML używany w pliku pomocy, a nie pełny HTML.
 */
object HelpParser {

    private val ZNACZNIKI = setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)

    // Fragment treści znacznika (między jego nazwą a `>`). Akceptuje wartości
    // atrybutów cudzysłowione, w których dozwolone są ">".
    private const val TAG_BODY = """(?:[^<>"']|"[^"]*"|'[^']*')*"""

    // Komentarze HTML, usuwane przed parsowaniem.
    private val COMMENT = Regex("<!--.*?-->", ZNACZNIKI)

    // Nagłówek dokumentu; tytuł w grupie 1.
    private val H1 = Regex("<h1(?![A-Za-z0-9])$TAG_BODY>(.*?)</h1\\s*>", ZNACZNIKI)
    // Granica działu: atrybuty otwierającego <h2 w grupie 1, żeby id można było
    // z nich wyciągnąć; tytuł działu przechwytuje grupa 2.
    private val H2 = Regex("<h2(?![A-Za-z0-9])($TAG_BODY)>(.*?)</h2\\s*>", ZNACZNIKI)
    /**
     * The value stops at the first quote of either kind, so id="a'b" gives "a". The word boundary
     * is also satisfied by attributes like data-id.
     */
    private val ID = Regex("""\bid\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)
    // Dowolny znacznik, do usuwania z fragmentów inline (np. w <em>).
    private val TAG = Regex("<(?:[^<>\"']|\"[^\"]*\"|'[^']*')*>", ZNACZNIKI)
    // Element listy; treść pozycji w grupie 1.
    private val ITEM = Regex("<li(?![A-Za-z0-9])$TAG_BODY>(.*?)</li\\s*>", ZNACZNIKI)
    // Tag obrazka (samodomykający lub nie).
    private val IMAGE = Regex("<img(?![A-Za-z0-9])$TAG_BODY>", ZNACZNIKI)
    // Akapit zawierający wyłącznie obrazek: <p><img …></p>.
    private val IMAGE_PARAGRAPH = Regex(
        "<p$TAG_BODY>\\s*<img(?![A-Za-z0-9])$TAG_BODY>\\s*</p\\s*>",
        ZNACZNIKI,
    )

    // Najbardziej wewnętrzna lista: <ul|ol> bez innego znacznika <ul|ol>
    // w środku. Przepisywanie od najgłębszej listy pozwala obsłużyć zagnieżdżenia.
    private val INNERMOST_LIST = Regex(
        "<(ol|ul)(?![A-Za-z0-9])$TAG_BODY>((?:(?!<(?:ol|ul)(?![A-Za-z0-9])).)*?)</\\1\\s*>",
        ZNACZNIKI,
    )

    /**
     * Tags are removed before entities are decoded, so "&lt;b&gt;" survives as the text "<b>".
     */
    private fun stripTags(s: String): String =
        decodeEntities(TAG.replace(s, ""))
            .replace(Regex("\\s+"), " ")
            .trim()

    /** Nazwane encje obsługiwane przy dekodowaniu; numeryczne
     *  („&#NN;", „&#xHH;") dekodowane niżej. */
    private val ENTITIES = mapOf(
        "amp" to "&", "lt" to "<", "gt" to ">", "quot" to "\"", "apos" to "'",
        "nbsp" to "\u00a0", "ndash" to "\u2013", "mdash" to "\u2014", "hellip" to "\u2026",
    )
    private val ENTITY = Regex("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);")

    /**
     * Dekoduje encje HTML (nazwane i numeryczne) w jednym przejściu, więc
     * „&amp;lt;" daje „&lt;", a nie „<". Nieznane encje zostają bez zmian.
     */
    fun decodeEntities(raw: String): String = ENTITY.replace(raw) { m ->
        val ent = m.groupValues[1]
        // The "#x" branch must be tested before "#", since every hex entity also starts with "#".
        // A value that is no code point, e.g. "&#x110000;", is left unchanged, since
        // Character.toChars would throw on it.
        when {
            ent.startsWith("#x", ignoreCase = true) ->
                ent.drop(2).toIntOrNull(16)?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
            ent.startsWith("#") ->
                ent.drop(1).toIntOrNull()?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
            else -> ENTITIES[ent.lowercase()] ?: m.value
        }
    }

    /**
     * Przepisuje listy `<ul>`/`<ol>` (również zagnieżdżone) na akapity `<p>`
     * z pozycjami rozdzielonymi `<br/>`.
     *
     * - Pozycje list nieuporządkowanych dostają przedrostek „• ".
     * - Pozycje list uporządkowanych dostają jawne numery („1." .. „N.").
     *
     * Przejścia powtarza się od najgłębszej listy, dopóki wynik się zmienia,
     * najwyżej [MAX_LIST_DEPTH] razy.
     */
    fun flattenLists(html: String): String {
        var out = html
        var pass = 0
        while (pass++ < MAX_LIST_DEPTH) {
            // Each pass rewrites only lists with no <ol> or <ul> inside, so a list nested two deep
            // needs two passes. A list nested deeper than MAX_LIST_DEPTH is left partly
            // unflattened.
            val next = INNERMOST_LIST.replace(out) { m ->
                val ordered = m.groupValues[1].equals("ol", ignoreCase = true)
                val items = ITEM.findAll(m.groupValues[2])
                    .map { it.groupValues[1].trim() }
                    .toList()
                // Numbering restarts at 1 for every list. A nested list already rewritten to <p>
                // becomes part of its parent item's text, not a separate item.
                items.mapIndexed { i, t -> if (ordered) "${i + 1}. $t" else "• $t" }
                    .joinToString("<br/>", prefix = "<p>", postfix = "</p>")
            }
            // Ending on an unchanged result avoids extra passes once no list is left.
            if (next == out) break
            out = next
        }
        return out
    }

    /** Maksymalna liczba przejść przepisywania list. */
    private const val MAX_LIST_DEPTH = 8

    /**
     * Rozbiera [source] na [HelpDocument]. Komentarze są pomijane; tytułem jest
     * treść pierwszego `<h1>` (brak → tytuł pusty); działy zaczynają się od `<h2>`
     * i występują w kolejności pliku. Dział bez id dostaje „dzial-N", a powtórzony
     * id dostaje przyrostek liczbowy i ostrzeżenie.
     */
    fun parse(source: String): HelpDocument {
        val src = COMMENT.replace(source, "")

        var docTitle = ""
        val h1 = H1.find(src)
        if (h1 != null) docTitle = stripTags(h1.groupValues[1])
        // Offsets after this point refer to src, the text with comments already removed, not to
        // source; preamble and section bodies are slices of src.
        val afterH1 = if (h1 != null) h1.range.last + 1 else 0

        // Searching from afterH1 means an <h2> placed before the <h1> is neither a section nor
        // part of the preamble.
        val h2s = H2.findAll(src, afterH1).toList()
        val firstH2 = h2s.firstOrNull()
        val preambleEnd = firstH2?.range?.first ?: src.length
        // With no <h2>, everything after the <h1> becomes preamble and sections is empty.
        val preamble = src.substring(afterH1, preambleEnd)

        val warnings = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        val sections = mutableListOf<HelpSection>()
        for (i in h2s.indices) {
            val m = h2s[i]
            val next = h2s.getOrNull(i + 1)
            val attrs = m.groupValues[1]
            val bodyStart = m.range.last + 1
            val bodyEnd = next?.range?.first ?: src.length
            // The fallback number is the 1-based position among all <h2>, so it can collide with
            // an explicit id such as "dzial-2"; the suffix loop below handles that.
            var id = ID.find(attrs)?.groupValues?.get(1) ?: "dzial-${i + 1}"
            if (!seen.add(id)) {
                warnings += "duplikat identyfikatora dzialu: $id"
                // Pierwszy wolny id z przyrostkiem „-2", „-3"…
                var n = 2
                var candidate = "$id-$n"
                // seen.add also reserves the suffixed id, so an explicit id "a-2" later in the
                // file is itself reported as a duplicate and becomes "a-3". For ids a, a, a the
                // result is a, a-2, a-3.
                while (!seen.add(candidate)) {
                    n++
                    candidate = "$id-$n"
                }
                id = candidate
            }
            val title = stripTags(m.groupValues[2])
            val body = src.substring(bodyStart, bodyEnd)
            sections += HelpSection(id, title, body)
        }
        return HelpDocument(docTitle, preamble, sections, warnings)
    }

    /** Usuwa obrazki z fragmentu HTML, razem z akapitami zawierającymi
     *  wyłącznie obrazek. */
    fun stripImages(html: String): String =
        IMAGE.replace(IMAGE_PARAGRAPH.replace(html, ""), "")
}
