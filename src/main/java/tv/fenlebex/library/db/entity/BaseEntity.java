package tv.fenlebex.library.db.entity;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.PrimaryKey;

import java.util.Date;

/**
 * Columns every table has: the row id and the time the row was written.
 */
public abstract class BaseEntity {

    @PrimaryKey
    @NonNull
    private String id;

    @ColumnInfo(name = "valid_from")
    private Date validFrom;

    protected BaseEntity(@NonNull String id, Date validFrom) {
        this.id = id;
        this.validFrom = validFrom;
    }

    @NonNull
    public String getId() {
        return id;
    }

    public Date getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(Date validFrom) {
        this.validFrom = validFrom;
    }
}
