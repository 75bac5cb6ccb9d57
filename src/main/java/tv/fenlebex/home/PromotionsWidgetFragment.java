/*
 * Builds the dashboard's promotions strip: three slots, one wide and then two narrow, filled from
 * the promotions content list loaded in a BackgroundTask. When twoLines is true (on tablets), the
 * layout's two lines are used as they are, with a gap above the second. Otherwise the second line
 * is hidden and the first is split into two half-width BannerLayouts, which take over the
 * firstLine and secondLine fields. Each loaded item becomes a PromoImageView whose banner loads
 * separately and whose click opens that promotion.
 */
package tv.fenlebex.home;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.library.managers.content.api.contentlist.dto.ContentItem;
import tv.fenlebex.library.managers.content.impl.PromotionsManagerImpl;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.promotions.views.BannerLayout;
import tv.fenlebex.promotions.views.PromoImageView;
import tv.fenlebex.utils.AbstractFragment;
import tv.fenlebex.utils.DeviceUtils;
import tv.fenlebex.utils.helpers.ContentActions;
import tv.fenlebex.widgets.PromotionView;
import tv.fasternet.stb.R;

public class PromotionsWidgetFragment extends AbstractFragment {

    /**
     * Slot sizes by index: loaded item i goes into slot i. Items past the third are ignored, and
     * slots with no item stay empty.
     */
    private List<PromotionView.Size> promotions;
    private boolean twoLines;

    private BannerLayout firstLine;
    private LinearLayout secondLine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        promotions = new ArrayList<>();
        // Order matters: slot 0 goes to firstLine, slots 1 and 2 go to secondLine.
        promotions.add(PromotionView.Size.WIDE);
        promotions.add(PromotionView.Size.NARROW);
        promotions.add(PromotionView.Size.NARROW);
        twoLines = DeviceUtils.isTablet();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promotions_widget, container, false);
        final Resources res = getResources();

        firstLine = rootView.findViewById(R.id.first_line);
        LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) firstLine.getLayoutParams();
        firstLine.setLayoutParams(linearParams);

        secondLine = rootView.findViewById(R.id.second_line);

        if (twoLines) {
            // Add top margin to the second line
            linearParams = (LinearLayout.LayoutParams) secondLine.getLayoutParams();
            // Only half of the extra margin goes above the second line; the full value is used as
            // the root's bottom margin.
            linearParams.setMargins(0, res.getDimensionPixelSize(R.dimen.dashboard_promotions_extra_margin) / 2, 0, 0);
            secondLine.setLayoutParams(linearParams);
        } else {
            secondLine.setVisibility(View.GONE);

            // Split the first line into two banner layouts side by side
            BannerLayout firstBanner = new BannerLayout(container.getContext(), 10);
            BannerLayout secondBanner = new BannerLayout(container.getContext(), 10);

            // One shared params object with width 0 and weight 0.5, so the two banners split the
            // first line evenly.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 20, 0.5f);

            firstBanner.setLayoutParams(params);
            secondBanner.setLayoutParams(params);

            // Clears whatever the inflated first line held, leaving only the two new banners.
            firstLine.removeAllViews();
            firstLine.addView(firstBanner);
            firstLine.addView(secondBanner);

            // From here on the fields point at the two banners, so slot 0 lands in the left half
            // and slots 1 and 2 in the right half.
            firstLine = firstBanner;
            secondLine = secondBanner;
        }

        new BackgroundTask<List<ContentItem>>(
                new Task<List<ContentItem>>() {
                    @Override
                    public List<ContentItem> run() throws Exception {
                        return loadContentItems();
                    }

                    public List<ContentItem> loadContentItems() throws Exception {
                        return PromotionsManagerImpl.getInstance().getContentList();
                    }
                },
                new RestCallback<List<ContentItem>>() {
                    @Override
                    public void onSuccess(List<ContentItem> result) {
                        onContentLoaded(result);
                    }

                    public void onContentLoaded(List<ContentItem> result) {
                        // A screen left before the load ends builds nothing.
                        if (!isAdded()) {
                            return;
                        }
                        final int seperatorWidth = res.getDimensionPixelSize(R.dimen.dashboard_promotions_seperator_width);

                        // With two items, slot 0 gets the wide banner in firstLine, slot 1 a
                        // narrow one in secondLine, and slot 2 is skipped. On one line, items 0
                        // and 1 each take a separator margin on the facing side, leaving twice
                        // that width between the halves. On two lines, only item 2's left margin
                        // separates the narrow pair.
                        for (int i = 0; i < promotions.size(); i++) {
                            final PromotionView.Size size = promotions.get(i);

                            if (i < result.size()) {
                                if (i == 0) {
                                    addPromotion(result.get(i), size, 0, twoLines ? 0 : seperatorWidth, firstLine);
                                } else if (i == 1) {
                                    addPromotion(result.get(i), size, twoLines ? 0 : seperatorWidth, 0, secondLine);
                                } else {
                                    addPromotion(result.get(i), size, seperatorWidth, 0, secondLine);
                                }
                            }
                        }
                    }
                }
        ).execute();

        // The cast needs a LinearLayout parent, as DashboardFragment's widget container is.
        linearParams = (LinearLayout.LayoutParams) rootView.getLayoutParams();

        int verticalMargin = res.getDimensionPixelSize(R.dimen.dashboard_widget_top_margin);
        int horizontalMargin = res.getDimensionPixelSize(R.dimen.dashboard_main_content_horizontal_margin);

        linearParams.setMargins(horizontalMargin,
                verticalMargin,
                horizontalMargin,
                res.getDimensionPixelSize(R.dimen.dashboard_promotions_extra_margin)
        );

        rootView.setLayoutParams(linearParams);

        return rootView;
    }

    /**
     * Width 0 with a weight lets the LinearLayout share the line by weight: 0.5 for WIDE and 0.25
     * for NARROW. left and right become the view's horizontal margins.
     */
    private void addPromotion(final ContentItem contentItem, PromotionView.Size size, int left, int right, LinearLayout parent) {
        final PromoImageView promoImageView = new PromoImageView(getActivity());

        // Explicitly set layout params
        float layoutWeight = size == PromotionView.Size.WIDE ? 0.5f : 1 / 4f;
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, layoutWeight);
        bannerParams.setMargins(left, 0, right, 0);
        promoImageView.setLayoutParams(bannerParams);

        // The image view is passed to the load call and is set in both callback forms. For a size
        // that is neither WIDE nor NARROW no image is loaded, but the view is still added.
        if (size == PromotionView.Size.WIDE) {
            contentItem.loadBannerWide(promoImageView.getImageView(), new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable drawable) {
                    promoImageView.getImageView().setImageDrawable(drawable);
                }

                @Override
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }
            });
        } else if (size == PromotionView.Size.NARROW) {
            contentItem.loadBannerNarrow(promoImageView.getImageView(), new ImageCallback() {
                @Override
                public void onLoaded(BitmapDrawable drawable) {
                    promoImageView.getImageView().setImageDrawable(drawable);
                }

                @Override
                public void onLoaded(BitmapDrawable drawable, ImageView imageView) {
                    imageView.setImageDrawable(drawable);
                }
            });
        }

        // The click captures the content item, so each banner opens its own promotion by content
        // id.
        promoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentActions.showPromotion(contentItem.getContentId(), getActivity());
            }
        });

        // Views are appended, so their order in a line follows the order of the addPromotion
        // calls.
        parent.addView(promoImageView);
    }
}
