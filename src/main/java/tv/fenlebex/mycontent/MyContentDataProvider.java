/*
 * Loads the lists behind each "my content" system category and hands them to a caller-supplied
 * MyContentCallback. loadCategory picks a branch by category id. Each branch runs its fetch on a
 * BackgroundTask, pulling from the content, VOD, EPG, bookmark and licence managers, then reports
 * through one callback method or onError. The private helpers resolve bookmarks into ContentItem
 * wrappers, drop repeated VOD ids and filter recordings by time window and recording type.
 * Recording lists are sorted with the shared recordingComparator before delivery, except the
 * single-recording list for id 0.
 */
package tv.fenlebex.mycontent;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import app.SystemCategory;
import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;
import tv.fenlebex.library.managers.bookmark.api.model.BookmarkCallback;
import tv.fenlebex.library.managers.bookmark.impl.BookmarkManagerImpl;
import tv.fenlebex.library.managers.content.api.epg.json.Reminder;
import tv.fenlebex.library.managers.content.api.recording.RecordingType;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.content.api.recording.series.SeriesRecordingItem;
import tv.fenlebex.library.managers.content.impl.ContentManager;
import tv.fenlebex.library.managers.content.api.epg.EpgManager;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.user.api.NoUserLoggedInException;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.VodCategoryType;
import tv.fenlebex.library.messages.CollectionUtils;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.Predicate;

public class MyContentDataProvider {
	/**
	 * Orders recordings by ascending start time; a null start on either item throws a
	 * NullPointerException during the sort.
	 */
	public static Comparator<RecordingItem> recordingComparator = new Comparator<RecordingItem>() {

		@Override
		public int compare(RecordingItem o1, RecordingItem o2) {
			return o1.getStart().compareTo(o2.getStart());
		}
	};

	/**
	 * A null callback makes the call a no-op. An id that matches none of the branches gets no
	 * callback at all. The asynchronous branches report from the BackgroundTask's RestCallback.
	 * The -1 and bad-series-argument cases call onError(null) directly on the calling thread.
	 */
	public static void loadCategory(final long id, final String cmId, final String recordingId,
	                                final MyContentCallback callback) {

		if (callback == null) {
			return;
		}

		// Reports an error with a null throwable; the caller sees no exception object for this
		// case.
		if (id == -1) {
			callback.onError(null);
		}
		// Id 0 asks for one recording by its recording id: every recording is fetched and only
		// equal ids are kept. A null or unknown recordingId yields an empty list through
		// onRecordingItems, not an error.
		if (id == 0) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<RecordingItem> run() throws Exception {
					return CollectionUtils.filter(ContentManager.getInstance().getRecordings(),
					                              new Predicate<RecordingItem>() {

						                              @Override
						                              public boolean apply(RecordingItem item) {
							                              return item.getRecordingId().equals(recordingId);
						                              }
					                              });
				}
			}, new RestCallback<List<RecordingItem>>() {

				@Override
				public void onSuccess(List<RecordingItem> result) {
					callback.onRecordingItems(result);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_MOVIES.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<VodContentDto> run() throws Exception {
					// The movies category merges MY_CONTENT and FAVORITE contents into one
					// request.
					List<VodCategoryType> types =
							Arrays.asList(VodCategoryType.MY_CONTENT, VodCategoryType.FAVORITE);
					// removeDuplicates keeps the first entry per id, so a title returned more than
					// once appears once.
					return removeDuplicates(VodManagerImpl.getInstance().getContentsByTypes(types, 90000));
				}
			}, new RestCallback<List<VodContentDto>>() {
				@Override
				public void onSuccess(List<VodContentDto> result) {
					// Unlike the recording branches, an empty or null VOD result is turned into
					// onError(null) rather than an empty list.
					if (result != null && result.size() > 0) {
						callback.onVodItems(result);
					} else {
						callback.onError(null);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}
			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_MOVIES_PURCHASED.getId()) {
			// Purchased movies differ from the movies branch only in asking for MY_CONTENT alone.
			new BackgroundTask<>(() -> loadPurchasedMovies(), new RestCallback<List<VodContentDto>>() {
				@Override
				public void onSuccess(List<VodContentDto> result) {
					if (result != null && result.size() > 0) {
						callback.onVodItems(result);
					} else {
						callback.onError(null);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}
			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_RECENT.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<ContentItem> run() throws Exception {
					// The recent list holds bookmarked recordings first, then bookmarked movies.
					// Movies are added only when a VOD licence is present. An exception from
					// fetching either bookmark list ends the task and reaches onFailure.
					List<ContentItem> contentItems = new ArrayList<>();
					addRecordings(contentItems);
					if (isVodLicensed()) {
						addMovies(contentItems);
					}
					return contentItems;
				}
			}, new RestCallback<List<ContentItem>> () {
				@Override
				public void onSuccess(List<ContentItem> result) {
					handleResult(result);
				}

				// The combined list is passed on even when empty; this branch never maps emptiness
				// to an error.
				public void handleResult(List<ContentItem> items) {
					callback.onMyContentItems(items);
				}

				@Override
				public void onFailure(Throwable t) {
					callback.onError(t);
				}
			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_REMINDERS.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<Reminder> run() throws Exception {
					return EpgManager.getInstance().getReminders();
				}

			}, new RestCallback<List<Reminder>>() {

				@Override
				public void onSuccess(List<Reminder> result) {
					// No reminders counts as an error, matching the VOD branches.
					if (result != null && result.size() > 0) {
						callback.onEpgItems(result);
					} else {
						callback.onError(null);
					}
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_RECORDED.getId()
		           || id == SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<RecordingItem> run() throws Exception {
					// getCategoryItems handles both RECORDED and SCHEDULED, so the id is forwarded
					// unchanged.
					return getCategoryItems(id);
				}

			}, new RestCallback<List<RecordingItem>>() {

				@Override
				public void onSuccess(List<RecordingItem> result) {
					callback.onRecordingItems(result);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_SERIES.getId()
		           || id == SystemCategory.SYSTEM_CATEGORY_SERIES_ALL.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<RecordingItem> run() throws Exception {
					// SERIES and SERIES_ALL give the same result: every recording of every series,
					// flattened and sorted by start across series.
					List<SeriesRecordingItem> recordingInfos = ContentManager.getInstance().getRecordingInfos();

					List<RecordingItem> result = new ArrayList<>();
					for (SeriesRecordingItem info : recordingInfos) {
						result.addAll(info.getRecordings());
					}
					Collections.sort(result, recordingComparator);
					return result;
				}
			}, new RestCallback<List<RecordingItem>>() {

				@Override
				public void onSuccess(List<RecordingItem> result) {
					callback.onRecordingItems(result);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_SERIES_LATEST.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<RecordingItem> run() throws Exception {
					List<SeriesRecordingItem> recordingInfos = ContentManager.getInstance().getRecordingInfos();

					List<RecordingItem> latest = new ArrayList<>();
					for (SeriesRecordingItem info : recordingInfos) {
						// Only the first recording of each series is kept; a series with no
						// recordings yet is skipped.
						if (!info.getRecordings().isEmpty()) {
							latest.add(info.getRecordings().get(0));
						}
					}
					// The sort is by the start of each series' kept recording, so series are
					// ordered against each other, not within themselves.
					Collections.sort(latest, recordingComparator);
					return latest;
				}
			}, new RestCallback<List<RecordingItem>>() {

				@Override
				public void onSuccess(List<RecordingItem> result) {
					callback.onRecordingItems(result);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		} else if (id == SystemCategory.SYSTEM_CATEGORY_SERIE.getId()) {
			// A series view needs both a non-empty cmId and a non-null recordingId; otherwise
			// onError(null) is called at once without starting a task.
			if (!TextUtils.isEmpty(cmId) && recordingId != null) {
				new BackgroundTask<>(new Task() {
					@Override
					public List<RecordingItem> run() throws Exception {
						SeriesRecordingItem recordingSchedule =
								ContentManager.getInstance().getRecordingSchedule(cmId, recordingId);
						// Copying into a new list means the sort reorders the copy, not the list
						// returned by getRecordings.
						ArrayList<RecordingItem> recordings = new ArrayList<>(recordingSchedule.getRecordings());
						Collections.sort(recordings, recordingComparator);
						return recordings;
					}

				}, new RestCallback<List<RecordingItem>>() {

					@Override
					public void onSuccess(List<RecordingItem> result) {
						callback.onRecordingItems(result);
					}

					@Override
					public void onFailure(Throwable throwable) {
						callback.onError(throwable);
					}

				}).execute();
			} else {
				callback.onError(null);
			}
		} else if (id == SystemCategory.SYSTEM_CATEGORY_SCHEDULED_ALL.getId()) {
			new BackgroundTask<>(new Task() {
				@Override
				public List<RecordingItem> run() throws Exception {
					return getCategoryItems(SystemCategory.SYSTEM_CATEGORY_SCHEDULED_ALL.getId());
				}

			}, new RestCallback<List<RecordingItem>>() {

				@Override
				public void onSuccess(List<RecordingItem> result) {
					callback.onRecordingItems(result);
				}

				@Override
				public void onFailure(Throwable throwable) {
					callback.onError(throwable);
				}

			}).execute();
		}
	}

	/**
	 * Returns a raw List; callers rely on it holding VodContentDto elements. The list is
	 * deduplicated by id like the movies branch.
	 */
	private static List loadPurchasedMovies() throws Exception  {
		List<VodCategoryType> types = Arrays.asList(VodCategoryType.MY_CONTENT);
		return removeDuplicates(VodManagerImpl.getInstance().getContentsByTypes(types, 90000));
	}

	/**
	 * Package-visible entry point to the licence check used by the recent branch.
	 */
	static boolean isVodLicensed() {
		return hasVodLicense();
	}

	/**
	 * Any exception from the licence lookup is logged and treated as "no licence". A licence
	 * failure therefore hides movies from the recent list instead of failing it.
	 */
	private static boolean hasVodLicense() {
		boolean result = false;
		try {
			result = LicenseManager.getInstance().hasLicense(LicenseType.VOD);
		} catch (Exception e) {
			Logger.error("MyContentDataProvider", e);
		}
		return result;
	}

	/**
	 * Each bookmark's content uid is looked up as a recording id. A lookup that throws is logged
	 * and skipped, so one stale bookmark does not fail the whole list. Exceptions from fetching
	 * the bookmarks themselves propagate.
	 */
	private static void addRecordings(List<ContentItem> items) throws RestApiException, NoUserLoggedInException {
		List<Bookmark> bookmarks =
				filterSystemEntries(BookmarkManagerImpl.getInstance().getBookmarks(MediaType2.RECORDING));
		for (Bookmark bookmark : bookmarks) {
			try {
				RecordingItem recording = ContentManager.getInstance().getRecordingById(bookmark.getContentUid());
				items.add(new ContentItem(recording));
			} catch (Exception e) {
				Logger.warn("MyContentDataProvider", "Wont show recording with ID " +
				                                     bookmark.getContentUid() + " at recent tab since it's recording cannot be found");
			}
		}
	}

	/**
	 * Same pattern as addRecordings, but movie bookmarks are resolved by cm id through the VOD
	 * manager. Unresolvable entries are logged and left out.
	 */
	private static void addMovies(List<ContentItem> items) throws RestApiException, NoUserLoggedInException {
		List<Bookmark> bookmarks =
				filterSystemEntries(BookmarkManagerImpl.getInstance().getBookmarks(MediaType2.MOVIE));
		for (Bookmark bookmark : bookmarks) {
			try {
				VodContentDto vod =
						VodManagerImpl.getInstance().getContentByCmId(bookmark.getContentUid());
				items.add(new ContentItem(vod));
			} catch (Exception e) {
				Logger.warn("MyContentDataProvider", "Wont show movie with media ID " +
				                                     bookmark.getContentUid() + " at recent tab since it's product cannot be found");
			}
		}
	}

	/**
	 * Works in place through Iterator.remove, so the list must support removal. With ids A, B, A
	 * the list becomes A, B, and the same instance is returned. A null list is returned as null.
	 */
	private static List<VodContentDto> removeDuplicates(List<VodContentDto> vods) {
		if (vods != null) {
			Set<String> ids = new HashSet<>();
			for (Iterator<VodContentDto> iterator = vods.iterator(); iterator.hasNext(); ) {
				VodContentDto vod = iterator.next();
				if (ids.contains(vod.getId())) {
					iterator.remove();
				} else {
					ids.add(vod.getId());
				}
			}
		}
		return vods;
	}

	/**
	 * Both bookmark loaders pass through this, so only bookmarks whose type equals
	 * BookmarkCallback.SYSTEM are tested by the predicate before being resolved.
	 */
	private static List<Bookmark> filterSystemEntries(List<Bookmark> bookmarks) {
		return CollectionUtils.filter(bookmarks, new Predicate<Bookmark>() {
			@Override
			public boolean apply(Bookmark bookmark) {
				return isSystemBookmark(bookmark);
			}

			boolean isSystemBookmark(Bookmark bookmark) {
				return bookmark.getType() == BookmarkCallback.SYSTEM;
			}
		});
	}

	/**
	 * Supports exactly three category ids and throws IllegalArgumentException for any other. Every
	 * result comes from the full recording list, filtered and then sorted by start.
	 */
	public static List<RecordingItem> getCategoryItems(long categoryId) throws RestApiException, NoUserLoggedInException {

		if(categoryId == SystemCategory.SYSTEM_CATEGORY_RECORDED.getId()) {
			List<RecordingItem> recordings = CollectionUtils.filter(ContentManager.getInstance().getRecordings(),
			                                                        new Predicate<RecordingItem>() {
				                                                        @Override
				                                                        public boolean apply(RecordingItem item) {
					                                                        return isRecorded(item);
				                                                        }

				                                                        // Non-series recordings that have already started and ended
				                                                        private boolean isRecorded(RecordingItem recording) {
					                                                        // Take a recording from 10:00 to 11:00. At 10:30 the
					                                                        // start is before now and the end is after now, so
					                                                        // it is still running and excluded. At 11:30 it is
					                                                        // included. At exactly 10:00 the start is not before
					                                                        // now, so it counts as recorded.
					                                                        return !recording.getStart().after(DateUtils3.now()) &&
					                                                               (!recording.getStart().before(DateUtils3.now()) ||
					                                                                !recording.getEnd().after(DateUtils3.now()))
					                                                               && recording.getRecordingType() != RecordingType.SERIES;
				                                                        }
			                                                        }
			                                                       );

			Collections.sort(recordings, recordingComparator);

			return recordings;
		} else if(categoryId == SystemCategory.SYSTEM_CATEGORY_SCHEDULED.getId()) {
			List<RecordingItem> recordings = CollectionUtils.filter(ContentManager.getInstance().getRecordings(),
			                                                        new Predicate<RecordingItem>() {
				                                                        @Override
				                                                        public boolean apply(RecordingItem item) {
					                                                        return isUpcoming(item);
				                                                        }

				                                                        private boolean isUpcoming(RecordingItem recording) {
					                                                        // Only the end time matters, so a recording from
					                                                        // 10:00 to 11:00 still counts as upcoming at 10:30.
					                                                        // Series and instant recordings are excluded here.
					                                                        return recording.getEnd().after(DateUtils3.now()) &&
					                                                               recording.getRecordingType() != RecordingType.SERIES &&
																			   recording.getRecordingType() != RecordingType.INSTANT;
				                                                        }

			                                                        });

			Collections.sort(recordings, recordingComparator);

			return recordings;
		} else if (categoryId == SystemCategory.SYSTEM_CATEGORY_SCHEDULED_ALL.getId()) {
			List<RecordingItem> recordings = CollectionUtils.filter(ContentManager.getInstance().getRecordings(),
			                                                        item -> isScheduledRecording(item));
			Collections.sort(recordings, recordingComparator);
			return recordings;
		} else {
            throw new IllegalArgumentException("System category id is not supported!");
        }
	}

	/**
	 * Backs SCHEDULED_ALL. Unlike the SCHEDULED filter, series recordings are kept and only
	 * instant ones are excluded. Anything whose end is not after now drops out.
	 */
	private static boolean isScheduledRecording(RecordingItem recording) {
		return (recording.getRecordingType() != RecordingType.INSTANT && recording.getEnd().after(DateUtils3.now()));
	}

	/**
	 * Wraps either a VOD item or a recording; each constructor sets the other field to null. isVod
	 * tells them apart, so a ContentItem built from a null VOD reports false and also has a null
	 * recording.
	 */
	public static class ContentItem {
		private final VodContentDto vod;
		private final RecordingItem recording;

		public ContentItem(VodContentDto vod) {
			this.vod = vod;
			this.recording = null;
		}

		public ContentItem(RecordingItem recording) {
			this.recording = recording;
			this.vod = null;
		}

		public boolean isVod() {
			return vod != null;
		}

		public VodContentDto getVod() {
			return vod;
		}

		public RecordingItem getRecording() {
			return recording;
		}
	}

	/**
	 * Each category answers through one list method: VOD categories use onVodItems, recording
	 * categories onRecordingItems, reminders onEpgItems and the recent list onMyContentItems.
	 * onError may receive null.
	 */
	public interface MyContentCallback {
		void onError(Throwable t);

		void onVodItems(List<VodContentDto> vods);

		void onRecordingItems(List<RecordingItem> recordings);

		void onEpgItems(List<Reminder> reminders);

		void onMyContentItems(List<ContentItem> items);
	}
}
