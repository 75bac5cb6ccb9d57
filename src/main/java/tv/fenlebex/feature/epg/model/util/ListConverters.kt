/*
 * Converts a per-channel map of library EPG programs into the feature's own Program model. Each
 * channel key keeps its programs in the same order, and each program is mapped one by one. The
 * result is a HashMap, so key order is not kept.
 */
package tv.fenlebex.feature.epg.model.util

import tv.fenlebex.feature.epg.model.program.Program
import tv.fenlebex.feature.epg.model.program.converter.ProgramMapper
import tv.fenlebex.library.managers.content.api.epg.json.Program as LibraryProgram

class ListConverters {
    companion object {
        fun convertEPG(epg: Map<String, List<LibraryProgram>>): Map<String, List<Program>> {
            val result = HashMap<String, List<Program>>()
            for ((key, value) in epg.entries) {
                // The source entries are never modified, so the returned map has the same keys.
                result[key] = ListConverters.convertProgramList(value)
            }
            return result
        }

        private fun convertProgramList(programs: List<LibraryProgram>): List<Program> {
            val result = ArrayList<Program>()
            for (program in programs) {
                // A new ProgramMapper is created for each program.
                result.add(ProgramMapper().fromLibraryObject(program))
            }
            return result
        }
    }
}
