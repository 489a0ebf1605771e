/*
 * Holds the only variable id that bj.setVariable reports as accepted.
 */
package unnamed

/** Binding variable ids: b, the viewModel. */
object hi {
    const val b = 1
}
