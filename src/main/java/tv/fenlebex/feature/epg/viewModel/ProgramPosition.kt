/*
 * Serializable grid coordinate of a program, given as a channel index and a program index (both -1
 * by default) plus an empty flag. The neighbour getters build new positions with the program index
 * shifted by one, without any bounds check.
 */
package tv.fenlebex.feature.epg.viewModel

import java.io.Serializable

class ProgramPosition(
    val channelIndex: Int = -1,
    val programIndex: Int = -1,
    private val emptyPosition: Boolean = false
) : Serializable {

    fun isEmpty(): Boolean {
        return emptyPosition
    }

    val nextProgramPosition: ProgramPosition
        get() = ProgramPosition(channelIndex, programIndex + 1)

    val previousProgramPosition: ProgramPosition
        get() = ProgramPosition(channelIndex, programIndex - 1)
}
