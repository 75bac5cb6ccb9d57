package tv.fenlebex.library.db.entity.converter;

import androidx.room.TypeConverter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A list of strings is stored as its JSON array text; null stays null.
 */
public class StringListConverter {

    @TypeConverter
    public static String toDbValue(ArrayList<String> list) {
        if (list == null)
            return null;
        return new Gson().toJson(list);
    }

    @TypeConverter
    public static ArrayList<String> fromDbValue(String value) {
        if (value == null)
            return null;
        return new Gson().fromJson(value, new TypeToken<ArrayList<String>>() {
        }.getType());
    }
}
