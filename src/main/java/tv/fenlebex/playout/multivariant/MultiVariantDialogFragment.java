/*
 * Shows a full-screen dialog that lists the free or purchased media variants of a VOD title, with
 * its poster, masked title and localized headers, and hands the chosen variant to a caller's
 * listener. show() builds the fragment, stores the details in a field and in the arguments bundle,
 * then attaches it. onCreateView reads the details back from the arguments, themes the views and
 * fills the row layout. Each row reports back through onPlayableSelected, which forwards the media
 * to the listener, clears the listener so later taps do not reach it, and dismisses the dialog one
 * second later on the main thread.
 */
package tv.fenlebex.playout.multivariant;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.vod.dto.MediaDto;
import tv.fenlebex.library.managers.vod.dto.VodContentDetailsDto;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.purchase.PurchaseDialogFragment;
import tv.fenlebex.utils.ThemeHelpers.ThemeConfig;
import tv.fenlebex.utils.ThemeHelpers.ThemeHelper;
import tv.fenlebex.utils.ThemeHelpers.ThemedTextView;
import tv.fenlebex.utils.strings.TextKey;
import tv.fenlebex.vod.widgets.PosterImageView;
import tv.fasternet.stb.R;

public class MultiVariantDialogFragment extends androidx.fragment.app.DialogFragment implements PlayableSelectionListener {

    public static final String TAG = MultiVariantDialogFragment.class.getName();

    private PosterImageView posterView;
    private ThemedTextView titleView;
    private ThemedTextView qualityHeaderView;
    private ThemedTextView audiosHeaderView;
    private PlayableItemsSelectionLayout playableItemsLayout;

    private VodContentDetailsDto contentDetails;
    /**
     * Set only by show() and not kept in the arguments, so a fragment the system rebuilds has no
     * listener and selections are not forwarded.
     */
    private PlayableSelectionListener listener;

    /**
     * Reset in onCreateView and checked first in onPlayableSelected; while true, selections return
     * early.
     */
    boolean selectionMade = false;

    private void setListener(PlayableSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * show() also puts the details into the arguments, from which onCreateView takes them.
     */
    private void setContentDetails(VodContentDetailsDto details) {
        this.contentDetails = details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.dialog_fragment_play_multi_variants, container);
        // Cleared on each view creation, so a rebuilt view starts with no recorded selection.
        selectionMade = false;
        titleView = root.findViewById(R.id.play_multi_variant_dialog_content_title);
        audiosHeaderView = root.findViewById(R.id.play_multi_variant_dialog_audios_header);
        qualityHeaderView = root.findViewById(R.id.play_multi_variant_dialog_quality_header);
        playableItemsLayout = root.findViewById(R.id.play_multi_variant_dialog_playable_items_holder);
        posterView = root.findViewById(R.id.play_multi_variant_dialog_content_image);
        // Read back from the arguments, which outlive a recreated fragment.
        setContentDetails(getArguments().getParcelable("VOD_CONTENT"));
        ThemeHelper.applyTheme(posterView, ThemeConfig.create().setImageResId(R.drawable.lock_image));
        // Both calls read contentDetails, so they must run after the details are read back from
        // the arguments.
        bindTexts();
        populateItems();

        return root;
    }

    private void bindTexts() {
        // The localized template's %MOVIE_TITLE% placeholder is replaced by the title after it
        // passes through ParentalControl.maskTitle with the full details.
        String titleText = LocalizationManager.getInstance().get(TextKey.BEETV_PLAY_MULTI_VARIANT_MOVIE_TITLE, String.class)
                .replace("%MOVIE_TITLE%", ParentalControl.maskTitle(contentDetails.getTitle(), contentDetails));

        // Loads asynchronously; the callback sets the drawable on the ImageView it is handed
        // rather than through posterView.
        ImageCache.getInstance().loadImage(this.contentDetails.getDescription(), ImageType.POSTER, this.posterView.getImageView(), new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable bitmapDrawable, ImageView imageView) {
                imageView.setImageDrawable(bitmapDrawable);
            }
        });


        ThemeHelper.applyTheme(titleView, ThemeConfig.create()
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xxxl));
        titleView.setText(titleText);

        String audios = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_AUDIOS_HEADER, String.class);
        ThemeHelper.applyTheme(audiosHeaderView, ThemeConfig.create()
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));
        audiosHeaderView.setText(audios);

        String quality = LocalizationManager.getInstance().get(TextKey.BEETV_PURCHASE_PRODUCT_QUALITY_HEADER, String.class);
        ThemeHelper.applyTheme(qualityHeaderView, ThemeConfig.create()
                .setTextColorKey("color-text")
                .setTextSizeResId(R.dimen.font_size_xl));
        qualityHeaderView.setText(quality);

    }

    private void populateItems() {
        playableItemsLayout.clearItems();
        // Rows are added in the order availableMedia returns, which keeps the order of the
        // details' media list.
        for(MediaDto media : availableMedia(this.contentDetails)) {
            playableItemsLayout.addPlayableItem(media, this);
        }
    }

    /**
     * Keeps only media whose offer is FREE or PURCHASED, in their original order; every other
     * offer value is dropped. For example, offers [FREE, other, PURCHASED] give a two-item list
     * with the first and third media.
     */
    private List<MediaDto> availableMedia(VodContentDetailsDto details) {
        List<MediaDto> availableMedia = new ArrayList<>();
        for(MediaDto media : details.getMediaList()) {
            switch (media.getPurchaseInfo().getOffer()) {

                case FREE:
                case PURCHASED:
                    availableMedia.add(media);
                    break;
                default:
                    break;
            }
        }
        return availableMedia;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_AppCompat_Light_NoActionBar);

        // requestFeature must come before content is set on the dialog; the fragment supplies the
        // content later from onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.getWindow().setBackgroundDrawable(ThemeHelper.getDrawable(R.drawable.image_background, false));
        return dialog;
    }

    @Override
    public void onPlayableSelected(MediaDto media) {
        if(selectionMade) {
            return;
        }
        if(listener != null) {
            listener.onPlayableSelected(media);
        }
        listener = null;
        scheduleDismiss();
    }

    /**
     * Posts to the main looper so dismiss() runs on the UI thread 1000 ms later; protected so a
     * subclass can change the delay or skip it.
     */
    protected void scheduleDismiss() {
        Handler loopHandler = new Handler(Looper.getMainLooper());
        loopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissDialog();
            }
        }, 1000);
    }

    private void dismissDialog() {
        dismiss();
    }

    /**
     * activity must be a FragmentActivity or the cast throws ClassCastException. The details go
     * both into the field, for immediate use, and into the arguments, which onCreateView reads.
     */
    public static void show(VodContentDetailsDto details, PlayableSelectionListener listener, Activity activity) {
        MultiVariantDialogFragment dialog = new MultiVariantDialogFragment();
        dialog.setListener(listener);
        dialog.setContentDetails(details);
        Bundle arguments = new Bundle();
        arguments.putParcelable("VOD_CONTENT", details);
        dialog.setArguments(arguments);
        dialog.show(((FragmentActivity)activity).getSupportFragmentManager(), PurchaseDialogFragment.TAG);
    }

}
