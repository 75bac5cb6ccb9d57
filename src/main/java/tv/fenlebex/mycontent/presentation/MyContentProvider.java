/*
 * Assembles a ContentCollection of already finished recordings and hands it to a callback.
 * loadMyContent wraps fetchMyContent in a BackgroundTask, and the task result is cast back and
 * passed to onMyContentProvided. Series are expanded into their recordings and kept only if at
 * least one has ended. Those are paired with EPG programs, mapped, and sorted newest first.
 * Scheduled single recordings are sorted by start, newest first, and kept only when their program
 * has ended. Lookup failures are printed and skipped, not propagated.
 */
package tv.fenlebex.mycontent.presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tv.fenlebex.android.mycontent.module.lib.model.ContentCollection;
import tv.fenlebex.android.mycontent.module.lib.model.Recording;
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.api.epg.ProgramNotFoundException;
import tv.fenlebex.library.managers.content.api.recording.RecordingManager;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.mycontent.v2.mapper.ContentMapper;

public class MyContentProvider {

    public interface ProviderCallback {
        void onMyContentProvided(ContentCollection collection);
    }

    private ContentCollection provider;
    private ContentMapper mapper;

    public MyContentProvider(ContentCollection provider) {
        this.provider = provider;
        this.mapper = new ContentMapper();
    }

    public void loadMyContent(ProviderCallback callback) {
        new BackgroundTask<>(
                this::fetchMyContent,
                new RestCallback() {
                    @Override
                    public void onSuccess(Object entry) {
                        // The cast holds because the task's supplier is fetchMyContent, which
                        // returns a ContentCollection.
                        deliver((ContentCollection)entry);
                    }

                    public void deliver(ContentCollection content) {
                        callback.onMyContentProvided(content);
                    }
                }
        ).execute();
    }

    /**
     * The series list is built and sorted before the scheduled recordings are requested, and the
     * singles are sorted before filtering, so their output keeps start-descending order.
     */
    private ContentCollection fetchMyContent() throws Exception {
        RecordingManager manager = ContentManager.getInstance();
        return new ContentCollection(
                sortEntries(buildSeries(manager.getRecordingInfos())),
                buildSingles(sortRecordings(manager.getScheduledRecordings())));
    }

    private List<RecordingCollection> sortEntries(List<RecordingCollection> entries) {
        for (RecordingCollection entry : entries) {
            // Sorts each mapped collection's recording list in place, newest timestamp first.
            Collections.sort(entry.getRecordings(), MyContentProvider::compareByDate);
        }
        return entries;
    }

    private List<RecordingItem> sortRecordings(List<RecordingItem> recordings) {
        // Sorts the list returned by getScheduledRecordings in place, not a copy.
        Collections.sort(recordings, MyContentProvider::compareByStartDescending);
        return recordings;
    }

    private List<RecordingCollection> buildSeries(List<SeriesRecordingItem> seriesList) {
        List<RecordingCollection> collections = new ArrayList<>();
        for (SeriesRecordingItem series : seriesList) {
            // Keeps only recordings whose end is before now; a series whose fetch failed yields an
            // empty list and is skipped.
            List<RecordingItem> recordings = CollectionUtils.filter(fetchRecordings(series),
                    MyContentProvider::isPast);
            if (!recordings.isEmpty()) {
                // If a lookup fails partway, fewer programs than recordings reach the mapper.
                List<Program> programs = fetchPrograms(recordings);
                collections.add(mapper.toContent(series, programs, recordings));
            }
        }
        return collections;
    }

    private List<RecordingItem> fetchRecordings(SeriesRecordingItem series) {
        List<RecordingItem> recordings = new ArrayList<>();
        try {
            // On failure the empty list created above is returned, so one failing series does not
            // stop the others.
            recordings = series.getRecordings();
        } catch (NoUserLoggedInException | RestApiException exception) {
            exception.printStackTrace();
        }
        return recordings;
    }

    private static boolean isPast(RecordingItem recording) {
        return recording.getEnd().before(DateUtils3.now());
    }

    private List<RecordingCollection> buildSingles(List<RecordingItem> recordings) {
        List<RecordingCollection> collections = new ArrayList<>();
        for (RecordingItem recording : recordings) {
            Program program = fetchProgram(recording);
            // Singles are judged by the program's end date, while series use the recording's end.
            // A failed lookup gives null and drops the recording.
            if (program != null && program.getEndDate().before(DateUtils3.now())) {
                collections.add(mapper.toContent(program, recording));
            }
        }
        return collections;
    }

    private Program fetchProgram(RecordingItem recording) {
        Program program = null;
        try {
            program = EpgManager.getInstance().getProgram(recording.getProgramId());
        } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException exception) {
            exception.printStackTrace();
        }
        return program;
    }

    private List<Program> fetchPrograms(List<RecordingItem> recordings) {
        List<Program> programs = new ArrayList<>();
        try {
            for (RecordingItem recording : recordings) {
                // The first exception ends the loop, and the programs gathered before it are
                // returned.
                programs.add(EpgManager.getInstance().getProgram(recording.getProgramId()));
            }
        } catch (RestApiException | NoUserLoggedInException | ProgramNotFoundException exception) {
            exception.printStackTrace();
        }
        return programs;
    }

    private static int compareByStartDescending(RecordingItem entry1, RecordingItem entry2) {
        // Arguments are swapped so later starts come first; starts of 10:00 and 12:00 order as
        // 12:00, then 10:00.
        return entry2.getStart().compareTo(entry1.getStart());
    }

    private static int compareByDate(Recording entry1, Recording entry2) {
        // Swapped arguments give newest first, and Long.compare avoids subtraction overflow; times
        // of 1000 and 2000 order as 2000, 1000.
        return Long.compare(entry2.getTimeMillis(), entry1.getTimeMillis());
    }
}
