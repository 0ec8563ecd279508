package org.ixledor.ui

/** Text styles: size, line height and font weight. */
enum class Type(
    val size: Float,
    val line: Float,
    val weight: Int,
) {
    /**
     * size and line are passed to style as text size and line height. weight is a value on the
     * font's wght axis.
     */
    LARGE_TITLE(34f, 44f, 800),
    TITLE2(22f, 30f, 750),
    TITLE3(20f, 28f, 700),
    HEADLINE(17f, 26f, 650),
    BODY(17f, 28f, 400),
    CALLOUT(16f, 26f, 400),
    SUBHEAD(15f, 24f, 500),
    FOOTNOTE(13f, 20f, 400),
    CAPTION(12f, 18f, 500),
}
