package tv.fenlebex.library.managers.events;

import java.util.List;

import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;

/**
 * Event whose toString prints the bookmarks field with %s, so a null list shows as "null".
 */
public class BookmarkListRefreshEvent extends Event {

	private List<Bookmark> bookmarks;

	@Override
	public String toString() {
		return String.format("BookmarkListRefreshEvent: %s", bookmarks);
	}
}
