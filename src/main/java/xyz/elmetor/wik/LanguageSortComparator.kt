package xyz.elmetor.wik

/** Orders [en] before every other entry. */
internal fun languageOrder(en: String): Comparator<String> =
    compareBy { it != en }
