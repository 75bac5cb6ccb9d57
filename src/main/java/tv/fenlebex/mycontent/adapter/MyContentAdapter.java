/*
 * Fills a grid that mixes recordings and video-on-demand titles, choosing one of two cell layouts
 * per item. Recording cells get a masked title, a relative date with time range, and a
 * channel-name fallback for an empty title. VOD cells get a masked title, a poster or locked
 * image, and details fetched on a background task. The details can arrive after the cell has been
 * recycled for another item, so boundVods records which VOD each holder currently shows, and the
 * callback drops results for any other VOD.
 */
package tv.fenlebex.mycontent.adapter;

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
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.lang3.StringUtils;

import app.DensityUtils;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.recording.series.RecordingItem;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.managers.vod.VodManagerImpl;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDto;
import tv.fenlebex.library.managers.vod.model.ContentType;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.mycontent.MyContentDataProvider.ContentItem;
import tv.fenlebex.sharedviews.MovieResultGridItems;
import tv.fenlebex.sharedviews.MovieResultGridItems.MovieResultHolder;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ChannelResultCallback;
import tv.fenlebex.sharedviews.ProgramGridItemViewManager.ProgramGridItemHolder;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.video.detail.format.MetadataFormatter;
import tv.fenlebex.video.detail.format.MetadataFormatter.MetadataSource;

public class MyContentAdapter extends BaseAdapter {

    private Context context;
    private List<ContentItem> items;
    private final int gridWidth;
    private final int columnCount;
    /**
     * Maps each holder to the VOD it was last bound to. Weak keys let holders of discarded views
     * drop out of the map without explicit removal.
     */
    private final Map<MovieResultHolder, VodContentDto> boundVods = new WeakHashMap<>();

    public MyContentAdapter(Context context, List<ContentItem> items, int gridWidth,
                            int columnCount) {
        super();
        this.context = context;
        this.items = items;
        this.gridWidth = gridWidth;
        this.columnCount = columnCount;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public ContentItem getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for recordings and 1 for VOD. These values must stay below getViewTypeCount,
        // because the list keeps a separate recycle pool for each type.
        return items.get(position).isVod() ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // With two pools, a convertView always comes from the same type as the position it is
        // reused for. This is what makes the holder casts in getView hold.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int itemViewType = getItemViewType(position);
        // The layout follows the view type, so a recycled view already carries the matching holder
        // in its tag.
        if (convertView == null) {
            if (itemViewType == 0) {
                view =
                        ProgramGridItemViewManager.createView(context, parent, gridWidth, columnCount);
            } else {
                view = MovieResultGridItems.createView(context, parent, gridWidth, columnCount);
            }
        } else {
            view = convertView;
        }

        ContentItem contentItem = items.get(position);
        if (itemViewType == 0) {
            final ProgramGridItemHolder holder = (ProgramGridItemHolder) view.getTag();
            RecordingItem recording = contentItem.getRecording();
            // The masked title is written first. The channel callback below replaces it only if
            // the title reads back as empty when the callback runs.
            holder.title.setText(ParentalControl.maskTitle(recording.getTitle(), recording,
                    recording.getChannelId()));
            // formatRelativeDate produces the date label for the start time, and formatTimeRange
            // combines that label with start and end into the cell's time line.
            String dateFormat = LocalizationManager.getInstance().formatRelativeDate(recording.getStart(), true);
            holder.time
                    .setText(DensityUtils.formatTimeRange(dateFormat, recording.getStart(), recording.getEnd()));

            ProgramGridItemViewManager.bind(holder, recording.getProgramId(), recording.getChannelId(),
                    false, null, new ChannelResultCallback() {

                        @Override
                        public void onChannelLoaded(UserChannel channel) {
                            if (StringUtils.isEmpty(holder.title.getText().toString())) {
                                holder.title.setText(channel.getChannelName());
                            }
                        }
                    });
        } else {
            final MovieResultHolder holder = (MovieResultHolder) view.getTag();
            final VodContentDto vod = contentItem.getVod();
            // The entry is recorded before the task starts, so the check in onDetailsLoaded
            // compares against this binding. Rebinding the holder to another VOD overwrites the
            // entry and turns any earlier pending result stale.
            boundVods.put(holder, vod);
            holder.title.setText(ParentalControl.maskTitle(vod.getTitle(), vod));
            // A new details fetch starts on every getView call for a VOD cell, including repeated
            // binds of the same position while scrolling.
            new BackgroundTask<VodContentDetailsDto>(new Task<VodContentDetailsDto>() {
                @Override
                public VodContentDetailsDto run() throws Exception {
                    return load();
                }

                public VodContentDetailsDto load() throws Exception {
                    return VodManagerImpl.getInstance().getContentDetails(vod.getId());
                }
            }, new RestCallback<VodContentDetailsDto>() {

                @Override
                public void onSuccess(VodContentDetailsDto dto) {
                    onDetailsLoaded(dto);
                }

                public void onDetailsLoaded(VodContentDetailsDto content) {
                    // The comparison is by identity, so a holder rebound to any other VOD object,
                    // even one with the same id, discards this result.
                    if (boundVods.get(holder) != vod) {
                        return;
                    }
                    // ContentDetailsMapper stores the directors under cast and the cast under
                    // directors, so the rows are passed crosswise.
                    bindDetails(content, holder.properties, holder.director, holder.directorHolder,
                            holder.cast, holder.castHolder);
                }
            }).execute();

            // Locked content never requests the poster and shows the themed locked image instead.
            // Otherwise loadImage is given vod.getSynopsis(), ImageType.POSTER and holder.image.
            if (!ParentalControl.isContentLocked(vod)) {
                ImageCache.getInstance().loadImage(vod.getSynopsis(), ImageType.POSTER, holder.image,
                        new ImageCallback() {

                            @Override
                            public void onLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
                                imageView.setImageDrawable(bitmapDrawable);
                            }
                        });
            } else {
                BitmapDrawable drawable =
                        ThemeManager.getInstance().getThemedImage(ImageType.LOCKED_CONTENT);
                holder.image.setImageDrawable(drawable);
            }
        }
        return view;
    }

    /**
     * If content is null, the method returns and the cell keeps its earlier text and row
     * visibility, which may belong to a previously bound item.
     */
    private void bindDetails(VodContentDetailsDto content, TextView properties, TextView cast,
                             View castHolder, TextView director, View directorHolder) {
        if (content == null) {
            return;
        }
        // Lists are joined with ", ", so ["A", "B"] becomes "A, B". An empty list gives an empty
        // string, which hides the matching row below.
        String castByCommas = TextUtils.join(", ", content.getCast());
        String directorByCommas = TextUtils.join(", ", content.getDirectors());

        if (TextUtils.isEmpty(castByCommas)) {
            castHolder.setVisibility(View.GONE);
        } else {
            castHolder.setVisibility(View.VISIBLE);
            cast.setText(castByCommas);
        }

        if (TextUtils.isEmpty(directorByCommas)) {
            directorHolder.setVisibility(View.GONE);
        } else {
            directorHolder.setVisibility(View.VISIBLE);
            director.setText(directorByCommas);
        }

        ArrayList<String> overlayProperties = new ArrayList<>();
        String severalProductsText = null;
        // At most one overlay line is added. For VIDEO content it is added when
        // getBlockedCountries() has more than one entry; for any other type, when
        // getRelatedContents() has more than one entry. One entry or none adds nothing.
        if (content.getType() == ContentType.VIDEO) {
            if (content.getPurchaseInfo().getBlockedCountries().size() > 1) {
                severalProductsText = LocalizationManager.getInstance().translate(
                        TextKey.BEETV_CONTENT_AVAILABLE_IN_SEVERAL_PRODUCTS.getKey());
            }
        } else {
            if (content.getRelatedContents().size() > 1) {
                severalProductsText = LocalizationManager.getInstance().translate(
                        TextKey.BEETV_PRODUCT_CONTAINS_SEVERAL_MOVIES.getKey());
            }
        }
        if (severalProductsText != null) {
            overlayProperties.add(severalProductsText);
        }
        // get the metadata string
        String metadata = MetadataFormatter.formatMetadata(overlayProperties, new MetadataSource() {

            // A null year yields a duration of 0.
            @Override
            public int getDuration() {
                // The mapper stores the runtime under year and the age rating under duration.
                return content.getYear() != null ? content.getYear() : 0;
            }

            @Override
            public Integer getAgeRating() {
                return content.getDuration();
            }

            @Override
            public List<String> getGenres() {
                // The content's languages are handed over as the genres list.
                return content.getLanguages();
            }
        });
        // The result is parsed as HTML, so markup in the metadata is rendered rather than shown as
        // text.
        properties.setText(Html.fromHtml(metadata));
    }
}
