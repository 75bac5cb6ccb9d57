package tv.fenlebex.feature.epg.model.program.converter

import tv.fenlebex.feature.epg.model.mapping.LibraryMapper
import tv.fenlebex.feature.epg.model.program.Program

class ProgramMapper : LibraryMapper<tv.fenlebex.library.managers.content.api.epg.json.Program, Program>() {

    /**
     * The two false flags and the two nulls are fixed defaults, not read from the source object.
     */
    override fun fromLibraryObject(libraryObject: tv.fenlebex.library.managers.content.api.epg.json.Program): Program {
        return Program(
                libraryObject.description,
                libraryObject.duration,
                libraryObject.endTimeAsMillis,
                libraryObject.startTimeAsMillis,
                libraryObject.title,
                libraryObject.imageUrl,
                libraryObject.genres,
                libraryObject.id,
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
     * Arguments are positional and in a different order from fromLibraryObject. Swapping two of
     * the same type, such as startMillis and endMillis, would still compile. The four defaulted
     * fields are not written back.
     */
    override fun toLibraryObject(obj: Program): tv.fenlebex.library.managers.content.api.epg.json.Program {
        return tv.fenlebex.library.managers.content.api.epg.json.Program(
                obj.channelId,
                obj.ageRating,
                obj.duration,
                obj.startMillis,
                obj.description,
                obj.title,
                obj.programId,
                obj.genres,
                obj.isBarred,
                obj.imageUrl,
                obj.endMillis,
                obj.canRecord
        )
    }
}
