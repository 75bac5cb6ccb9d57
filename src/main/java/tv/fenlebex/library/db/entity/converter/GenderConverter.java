/*
 * Stores a Gender as its enum constant name and reads it back by that name; null stays null in
 * both directions.
 */
package tv.fenlebex.library.db.entity.converter;

import androidx.room.TypeConverter;

import tv.fenlebex.library.managers.user.api.Gender;

public class GenderConverter {

    @TypeConverter
    public static String toDbValue(Gender gender) {
        if (gender != null)
            return gender.name();
        return null;
    }

    @TypeConverter
    public static Gender fromDbValue(String value) {
        if (value != null) {
            // A stored name that matches no constant throws IllegalArgumentException.
            return Gender.valueOf(value);
        }
        return null;
    }
}
