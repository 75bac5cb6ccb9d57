package tv.fenlebex.android.mycontent.module.presentation

/**
 * Thrown by a view asked to show an element it does not have.
 */
class PresentationException(message: String) : Exception(message)
