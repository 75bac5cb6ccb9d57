/*
 * A key-value string row in table cache; construction stamps valid_from with the current time, and
 * setValue changes the value without restamping it.
 */
package tv.fenlebex.library.db.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;

import java.util.Date;

/**
 * A string setting kept in table "cache" (PersistentStorage.storeSetting).
 */
@Entity(tableName = "cache")
public class CacheEntry extends BaseEntity {

    /**
     * CacheDao.findByKey looks rows up by this column; the row's primary key is the separate id.
     */
    @NonNull
    private String key;

    private String value;

    public CacheEntry(@NonNull String id, @NonNull String key, String value) {
        super(id, new Date());
        this.key = key;
        this.value = value;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
