/*
 * Supplies the ThemeProvider's five theme objects as anonymous classes. Each factory call returns
 * a new instance whose getters return fixed hex colors parsed by Color.parseColor, drawable
 * resource ids, ImageType constants, or pixel sizes read from the Resources given at construction.
 * Sizes and the channel title are resolved on each getter call rather than cached. Several values
 * are shared across themes, so changing one color may call for matching edits elsewhere. The
 * factory names do not line up with the theme types they return; for example, createDialogStyle
 * returns a header theme.
 */
package tv.fenlebex.mycontent.presentation;

import android.content.res.Resources;
import android.graphics.Color;

import tv.fenlebex.android.mycontent.module.lib.ThemeProvider;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingCardContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingHeaderContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingListContract;
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;
import tv.fasternet.stb.R;

public class MyContentStyles extends ThemeProvider {

    /**
     * The only dependency for size lookups; every returned theme reads it on each size call, so it
     * must stay usable as long as the themes are used.
     */
    private Resources resources;

    public MyContentStyles(Resources resources) {
        this.resources = resources;
    }

    @Override
    public RecordingCardContract.Themes.RecordingCardTheme createChannelStyle() {
        return new RecordingCardContract.Themes.RecordingCardTheme() {
            @Override
            public int getImageType() {
                return ImageType.DEFAULT;
            }

            @Override
            public String getTitle() {
                // Translated at each call, so the title follows the language active when it is
                // read.
                return LocalizationManager.getInstance().translate(
                        TextKey.BEETV_PARENTAL_LOCK_CHANNEL_TITLE.getKey());
            }

            @Override
            public int getSelectedImageType() {
                return ImageType.SELECTED;
            }

            @Override
            public int getBackgroundColor() {
                // Six hex digits give an opaque ARGB int, here 0xFF00182C.
                return Color.parseColor("#00182c");
            }

            @Override
            public int getTitleColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getSubtitleColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getTitleTextSize() {
                // getDimensionPixelSize rounds to whole pixels and keeps any non-zero size at
                // least one pixel.
                return resources.getDimensionPixelSize(R.dimen.mycontent_title_text_size);
            }

            @Override
            public int getSubtitleTextColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getSubtitleTextSize() {
                return resources.getDimensionPixelSize(R.dimen.mycontent_subtitle_text_size);
            }

            @Override
            public int getCardBorderSize() {
                return resources.getDimensionPixelSize(R.dimen.mycontent_card_border);
            }

            @Override
            public int getEmptyCardBackground() {
                // Returns a drawable resource id, not a Drawable; the caller resolves it.
                return R.drawable.mycontent_empty_card_background;
            }
        };
    }

    @Override
    public RecordingItemContract.RecordingRowContract.RecordingRowTheme createRecordingStyle() {
        return new RecordingItemContract.RecordingRowContract.RecordingRowTheme() {
            @Override
            public int getRowTitleTextSize() {
                // All five row text sizes read this one dimension, so changing it resizes every
                // row text together.
                return resources.getDimensionPixelSize(R.dimen.row_content_text_size);
            }

            @Override
            public int getRowSubtitleTextSize() {
                return resources.getDimensionPixelSize(R.dimen.row_content_text_size);
            }

            @Override
            public int getRowDetailTextSize() {
                return resources.getDimensionPixelSize(R.dimen.row_content_text_size);
            }

            @Override
            public int getRowInfoTextSize() {
                return resources.getDimensionPixelSize(R.dimen.row_content_text_size);
            }

            @Override
            public int getRowLabelTextSize() {
                return resources.getDimensionPixelSize(R.dimen.row_content_text_size);
            }

            @Override
            public int getRowColor1() {
                // The same dark value fills color slots 1, 8, 11, 14, 17, 20 and 22, so restyling
                // it means editing each of them.
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor2() {
                // White also fills slots 5, 6, 7, 9, 10, 12, 13, 15, 16, 18, 19 and 21; parseColor
                // accepts upper and lower case hex alike.
                return Color.parseColor("#ffffff");
            }

            @Override
            public int getRowColor3() {
                // Same grey as slot 23 and as the browse theme's subtitle color.
                return Color.parseColor("#666666");
            }

            @Override
            public int getRowColor4() {
                // The only slot using this value, which parses to 0xFF11163D.
                return Color.parseColor("#11163d");
            }

            @Override
            public int getRowColor5() {
                return Color.parseColor("#ffffff");
            }

            @Override
            public int getRowColor6() {
                return Color.parseColor("#ffffff");
            }

            @Override
            public int getRowColor7() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor8() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor9() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor10() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor11() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor12() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor13() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor14() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor15() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor16() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor17() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor18() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor19() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor20() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor21() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRowColor22() {
                return Color.parseColor("#00223f");
            }

            @Override
            public int getRowColor23() {
                return Color.parseColor("#666666");
            }

            @Override
            public int getRowColor24() {
                // Same value as the list theme's header accent color.
                return Color.parseColor("#e3001a");
            }

            @Override
            public int getPlayIcon() {
                return R.drawable.mycontent_icon_play;
            }

            @Override
            public int getPlaySelectedIcon() {
                return R.drawable.mycontent_icon_play_selected;
            }

            @Override
            public int getPlayFocusedIcon() {
                // The focused icons reuse the selected drawables, for both play and bin.
                return R.drawable.mycontent_icon_play_selected;
            }

            @Override
            public int getBinIcon() {
                return R.drawable.mycontent_icon_bin;
            }

            @Override
            public int getBinSelectedIcon() {
                return R.drawable.mycontent_icon_bin_selected;
            }

            @Override
            public int getBinFocusedIcon() {
                return R.drawable.mycontent_icon_bin_selected;
            }
        };
    }

    @Override
    public RecordingHeaderContract.Themes.RecordingHeaderTheme createDialogStyle() {
        return new RecordingHeaderContract.Themes.RecordingHeaderTheme() {
            @Override
            public int getBackgroundColor() {
                // Same background as the list theme and the browse theme's header background.
                return Color.parseColor("#002d4f");
            }

            @Override
            public int getTitleColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getSubtitleColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getDetailColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getSeparatorColor() {
                return Color.parseColor("#00172b");
            }

            @Override
            public int getSelectedBackgroundColor() {
                // Selected background equals the separator color.
                return Color.parseColor("#00172b");
            }

            @Override
            public int getFocusedBackgroundColor() {
                return Color.parseColor("#002240");
            }

            @Override
            public int getHighlightColor() {
                // Read as six digits, so the result is opaque 0xFF8800FF; a translucent value
                // would need eight digits.
                return Color.parseColor("#8800FF");
            }

            @Override
            public int getImageType() {
                return ImageType.DEFAULT;
            }
        };
    }

    @Override
    public RecordingListContract.Themes.RecordingListTheme createHeaderStyle() {
        return new RecordingListContract.Themes.RecordingListTheme() {
            @Override
            public int getBackgroundColor() {
                return Color.parseColor("#002d4f");
            }

            @Override
            public int getHeaderBackgroundColor() {
                return Color.parseColor("#00457f");
            }

            @Override
            public int getHeaderTextColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getHeaderTextSize() {
                return resources.getDimensionPixelSize(R.dimen.recording_list_header_text_size);
            }

            @Override
            public int getHeaderAccentColor() {
                return Color.parseColor("#e3001a");
            }

            @Override
            public int getHeaderSelectedColor() {
                return Color.parseColor("#005ca9");
            }

            @Override
            public int getHeaderIconColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getRemovingAllTextSize() {
                // Uses its own dimension, so it is sized independently of getHeaderTextSize.
                return resources
                        .getDimensionPixelSize(R.dimen.recording_list_header_removing_all_text_size);
            }

            @Override
            public int getBinIcon() {
                // The bin ids match those of the row theme.
                return R.drawable.mycontent_icon_bin;
            }

            @Override
            public int getBinSelectedIcon() {
                return R.drawable.mycontent_icon_bin_selected;
            }

            @Override
            public int getNavigationUpIcon() {
                // These four navigation ids are the same as in the browse theme.
                return R.drawable.mycontent_navigation_indicator_up;
            }

            @Override
            public int getNavigationUpSelectedIcon() {
                return R.drawable.mycontent_navigation_indicator_up_selected;
            }

            @Override
            public int getNavigationDownIcon() {
                return R.drawable.mycontent_navigation_indicator_down;
            }

            @Override
            public int getNavigationDownSelectedIcon() {
                return R.drawable.mycontent_navigation_indicator_down_selected;
            }
        };
    }

    @Override
    public RemoteKeys.Themes.RemoteKeysTheme createBrowseStyle() {
        return new RemoteKeys.Themes.RemoteKeysTheme() {
            @Override
            public int getBackgroundColor() {
                return Color.parseColor("#00203b");
            }

            @Override
            public int getHeaderBackgroundColor() {
                // The header background and the selected color are the same value.
                return Color.parseColor("#002d4f");
            }

            @Override
            public int getSubtitleColor() {
                // Same grey as row color slots 3 and 23.
                return Color.parseColor("#666666");
            }

            @Override
            public int getTextColor() {
                return Color.parseColor("#ffffff");
            }

            @Override
            public int getHeaderTextSize() {
                return resources.getDimensionPixelSize(R.dimen.browse_header_text_size);
            }

            @Override
            public int getSelectedColor() {
                return Color.parseColor("#002d4f");
            }

            @Override
            public int getNoContentTextSize() {
                return resources.getDimensionPixelSize(R.dimen.browse_no_content_text_size);
            }

            @Override
            public int getNoContentColor() {
                return Color.parseColor("#FFFFFF");
            }

            @Override
            public int getNavigationUpIcon() {
                return R.drawable.mycontent_navigation_indicator_up;
            }

            @Override
            public int getNavigationUpSelectedIcon() {
                return R.drawable.mycontent_navigation_indicator_up_selected;
            }

            @Override
            public int getNavigationDownIcon() {
                return R.drawable.mycontent_navigation_indicator_down;
            }

            @Override
            public int getNavigationDownSelectedIcon() {
                return R.drawable.mycontent_navigation_indicator_down_selected;
            }
        };
    }
}
