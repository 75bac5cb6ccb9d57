package tv.fenlebex.library.db.entity.converter;

import androidx.room.TypeConverter;

import java.util.Date;

/**
 * Dates are stored as epoch milliseconds; null stays null.
 */
public class DateConverter {

    @TypeConverter
    public Long toDbValue(Date date) {
        return date == null ? null : date.getTime();
    }

    @TypeConverter
    public Date fromDbValue(Long value) {
        return value == null ? null : new Date(value);
    }
}
