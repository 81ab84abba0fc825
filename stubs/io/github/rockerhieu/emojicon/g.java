// Stand-in for the Emojicon library (io.github.rockerhieu.emojicon), which no registry serves:
// turns edited text into the text that is sent: every emoji (a character outside the basic
// plane) is written as an HTML character reference, e.g. U+1F600 as "&#128512;".
package io.github.rockerhieu.emojicon;

public final class g {

    private g() {
    }

    /**
     * The text from start to end (-1: to the end) with emoji as character references; with
     * escapeHtml, &lt;, &gt; and &amp; are escaped as well.
     */
    public static String a(CharSequence text, int start, int end, boolean escapeHtml) {
        if (end < 0) {
            end = text.length();
        }
        StringBuilder out = new StringBuilder();
        for (int i = start; i < end; ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            if (Character.isSupplementaryCodePoint(cp)) {
                out.append("&#").append(cp).append(';');
            } else if (escapeHtml && cp == '<') {
                out.append("&lt;");
            } else if (escapeHtml && cp == '>') {
                out.append("&gt;");
            } else if (escapeHtml && cp == '&') {
                out.append("&amp;");
            } else {
                out.append((char) cp);
            }
        }
        return out.toString();
    }
}
