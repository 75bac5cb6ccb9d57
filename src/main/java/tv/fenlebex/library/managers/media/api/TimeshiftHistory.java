package tv.fenlebex.library.managers.media.api;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * This class represents timeshift history info of one channel.
 * <p>It consists of the following elements:
 * <ul>
 * <li><strong>ProgramId</strong> - the id of the program this channel was played on previously</li>
 * <li><strong>Time</strong> - the time this program was played at</li>
 * <li><strong>ProgramTitle</strong> - the title of the program this channel was played on 
 * previously</li>
 * </ul></p>
 */
public class TimeshiftHistory {

    private String programTitle;
    private long time;
    private String programId;

    /**
     * No argument is checked, so title and id may be null. equals and hashCode accept null fields
     * and treat two nulls as equal.
     */
    public TimeshiftHistory(String programTitle, long time, String programId) {
        this.programTitle = programTitle;
        this.time = time;
        this.programId = programId;
    }

    public String getProgramId() {
        return programId;
    }

    public String getProgramTitle() {
        return programTitle;
    }

    /**
     * Get time when program was played at.
     * 
     * @return the time the program was played at
     */
    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "TimeshiftHistory{" + "programTitle='" + programTitle + '\'' + ", time=" + time
                + ", programId=" + programId + '}';
    }

    /**
     * equals and hashCode use exactly the same three fields, so entries with equal title, time and
     * id are interchangeable as map keys or in sets. Any new field must be added to both methods.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        TimeshiftHistory that = (TimeshiftHistory) o;

        EqualsBuilder b = new EqualsBuilder();
        b.append(time, that.time);
        b.append(programTitle, that.programTitle);
        b.append(programId, that.programId);
        return b.isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires both seeds to be non-zero odd numbers and throws otherwise.
        // Changing either number changes every hash value.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        builder.append(programTitle);
        builder.append(time);
        builder.append(programId);
        return builder.toHashCode();
    }

}
