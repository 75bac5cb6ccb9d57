/*
 * Room converters that store a UserStatus as its constant name; null maps to null in both
 * directions.
 */
package tv.fenlebex.library.db.entity.converter;

import androidx.room.TypeConverter;

import tv.fenlebex.library.managers.user.api.UserStatus;

public class UserTypeConverter {

    @TypeConverter
    public static String toDbValue(UserStatus userType){
        if (userType != null)
            return userType.name();
        return null;
    }

    @TypeConverter
    public static UserStatus fromDbValue(String value){
        if (value != null) {
            // valueOf throws IllegalArgumentException for a name with no matching constant.
            return UserStatus.valueOf(value);
        }
        return null;
    }
}
