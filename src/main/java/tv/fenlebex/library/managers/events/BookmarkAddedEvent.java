package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;

/**
 * Event wrapping the added bookmark. Its toString reads the bookmark's content uid, offset and
 * type, so the bookmark must not be null.
 */
public class BookmarkAddedEvent extends Event {

	private final Bookmark bookmark;

	public BookmarkAddedEvent(Bookmark bookmark)
	{
		this.bookmark = bookmark;
	}

	public Bookmark getBookmark()
	{
		return bookmark;
	}

	@Override
	public String toString()
	{
		return String.format("BookmarkAddedEvent [contentUid: %s, offset: %d, type: %s]" ,bookmark.getContentUid(), bookmark.getOffset(), bookmark.getType());
	}
}
