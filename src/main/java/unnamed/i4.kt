package unnamed

/** The route of a screen. */
annotation class i4(val path: String)
