/*
 * Binds a list of search results to grid cells in one of three layouts, chosen by each item's
 * content type. getItemViewType gives 0 for programs, 2 for YouTube videos and 1 for everything
 * else. getView uses that type both to create a missing cell and to bind the holder stored in its
 * tag. Non-program, non-YouTube cells show a parental-masked title, director, cast, formatted age
 * and genre metadata, and a poster loaded through a callback. The width and column count come from
 * the hosting grid and are only passed on to the cell factories.
 */
package tv.fenlebex.search.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.content.model.ContentItem;
import tv.fenlebex.library.managers.content.model.ContentType;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.sharedviews.MovieResultGridItems;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager;
import tv.fenlebex.sharedviews.ProgramGridItems;
import tv.fenlebex.video.detail.format.MetadataFormatter;

public class SearchResultsGridAdapter extends BaseAdapter {
    private Context context;
    private List<ContentItem> results;
    /**
     * Total grid width from the fragment; the cell factories receive it together with columnCount
     * to size each cell.
     */
    private final int columnWidth;
    private final int columnCount;

    @Override
    public Object getItem(int position) {
        return getResult(position);
    }

    public SearchResultsGridAdapter(Context context, List<ContentItem> results, int width, int columnCount) {
        this.context = context;
        this.results = results;
        columnWidth = width;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return results.size();
    }

    public ContentItem getResult(int position) {
        return results.get(position);
    }

    /**
     * Values must stay within 0..getViewTypeCount()-1, so the grid only recycles a view into a
     * slot of the same layout.
     */
    @Override
    public int getItemViewType(int position) {
        if(results.get(position).getType() == ContentType.PROGRAM) {
            return 0;
        } else if(results.get(position).getType() == ContentType.YOUTUBE) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // Cells are created only when the grid has nothing to recycle. A recycled view already has
        // the holder for this type in its tag, because types are kept separate.
        if(convertView == null) {
            if(type == 0) {
                convertView = ProgramGridItemViewManager.createView(context, parent, columnWidth, columnCount);
            } else if (type == 2) {
                convertView = ProgramGridItems.createView(context, parent, columnWidth, columnCount);
            } else {
                convertView = MovieResultGridItems.createView(context, parent, columnWidth, columnCount);
            }
        }

        ContentItem item = results.get(position);
        if(type == 0) {
            ProgramGridItemViewManager.ProgramGridItemHolder holder = (ProgramGridItemViewManager.ProgramGridItemHolder) convertView.getTag();
            Program program = item.getProgram();
            // The program is bound through its program and channel ids rather than the Program
            // object itself.
            ProgramGridItemViewManager.bind(holder, program.getProgramId(), program.getChannelId(), true, null, null);
        } else if(type == 2) {
            ProgramGridItems.bindView((ProgramGridItems.ProgramGridHolder) convertView.getTag(),
                    item.getYoutubeVideo());
        } else {
            MovieResultGridItems.MovieResultHolder holder = (MovieResultGridItems.MovieResultHolder) convertView.getTag();

            ContentInfo info = item.getContentInfo();
            // The title passes through ParentalControl.maskTitle together with the content info,
            // so a parental lock change followed by a redraw can change what is shown.
            holder.title.setText(ParentalControl.maskTitle(info.getTitle(),info));
            bindStoreItem(info, holder.properties, holder.director, holder.directorHolder, holder.cast, holder.castHolder);

            // Clears the poster left by a recycled cell, which would otherwise stay visible until
            // the new image loads.
            holder.image.setImageBitmap(null);
            info.loadPoster(holder.image, new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        return convertView;
    }

    /**
     * Does nothing when contentInfo is null. An empty or null director or cast hides its whole
     * holder with GONE, so no blank label remains.
     */
    public void bindStoreItem(ContentInfo contentInfo, TextView metadataView,
                              TextView director, View directorHolder,
                              TextView castView, View castHolder) {
        if (contentInfo == null) {
            return;
        }

        String directorText = contentInfo.getDirector();
        String castText = contentInfo.getActors();

        if(TextUtils.isEmpty(directorText)) {
            directorHolder.setVisibility(View.GONE);
        } else {
            directorHolder.setVisibility(View.VISIBLE);
            director.setText(directorText);
        }

        if(TextUtils.isEmpty(castText)) {
            castHolder.setVisibility(View.GONE);
        } else {
            castHolder.setVisibility(View.VISIBLE);
            castView.setText(castText);
        }

        // The formatter gets an empty starting list and a source reporting the age rating, genres
        // and a duration of 0. Its output is parsed as HTML before being set.
        metadataView.setText(Html.fromHtml(MetadataFormatter.formatMetadata(new ArrayList<>(),
                new MetadataFormatter.MetadataSource() {
                    @Override
                    public Integer getAgeRating() {
                        return contentInfo.getAgeRating();
                    }

                    @Override
                    public List<String> getGenres() {
                        return contentInfo.getGenres();
                    }

                    @Override
                    public int getDuration() {
                        return 0;
                    }
                })));
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are only stable while the list is unchanged.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the three values returned by getItemViewType.
        return 3;
    }
}
