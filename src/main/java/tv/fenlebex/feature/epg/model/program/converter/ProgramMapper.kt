/*
 * Converts EPG programs between the content library's JSON Program and the feature's Program,
 * passing every field positionally, so argument order alone decides which value lands where.
 */
package tv.fenlebex.feature.epg.model.program.converter

import tv.fenlebex.feature.epg.model.mapping.LibraryMapper
import tv.fenlebex.feature.epg.model.program.Program

class ProgramMapper : LibraryMapper<tv.fenlebex.library.managers.content.api.epg.json.Program, Program>() {

    override fun fromLibraryObject(libraryObject: tv.fenlebex.library.managers.content.api.epg.json.Program): Program {
        // End time is passed before start time, and the two false flags and two nulls are fixed
        // values rather than data read from the library object.
        return Program(
                libraryObject.description,
                libraryObject.duration,
                libraryObject.endMillis,
                libraryObject.startMillis,
                libraryObject.title,
                libraryObject.imageUrl,
                libraryObject.genres,
                libraryObject.programId,
                libraryObject.channelId,
                libraryObject.ageRating,
                libraryObject.canRecord(),
                false,
                false,
                libraryObject.isBarred,
                null,
                null
        )
    }

    /**
     * Arguments follow the library constructor's order. The library object has no barred flag in
     * that constructor and the feature object no replay flag, so neither is carried over.
     */
    override fun toLibraryObject(obj: Program): tv.fenlebex.library.managers.content.api.epg.json.Program {
        // A null age rating becomes 0, so null gives 0 while 12 stays 12; here the program id goes
        // first and the channel id second.
        return tv.fenlebex.library.managers.content.api.epg.json.Program(
                obj.id,
                obj.channelId,
                obj.description,
                obj.duration,
                obj.title,
                obj.imageUrl,
                obj.genres,
                obj.isRecordable,
                false,
                obj.startTime,
                obj.endTime,
                obj.ageRating ?: 0
        )
    }
}
