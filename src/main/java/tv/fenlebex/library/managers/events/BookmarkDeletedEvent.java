/*
 * Event identifying a deleted bookmark by its content uid and offset, not by a Bookmark object.
 */
package tv.fenlebex.library.managers.events;

import java.util.List;

import tv.fenlebex.library.managers.bookmark.api.model.Bookmark;

public class BookmarkDeletedEvent extends Event{


	private final String contentUid;
    private final long offset;
	private List<Bookmark> bookmarks = null;

	public BookmarkDeletedEvent(String contentUid, long offset)
	{
		this.contentUid = contentUid;
        this.offset = offset;
	}

    public String getContentUid()
    {
        return this.contentUid;
    }

    public long getOffset()
    {
        return this.offset;
    }

	@Override
	public String toString()
	{
		// The offset is printed with %d; for example, 1500 shows as "offset: 1500".
		return String.format("BookmarkDeletedEvent [content uid: %s, offset: %d]", contentUid, offset);
	}
}
