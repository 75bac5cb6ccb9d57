/*
 * Supplies rows for a spinner of avatars and uses one layout for both the closed spinner and its
 * drop-down list. getView and getDropDownView both hand off to bindView, which reuses a recycled
 * row through its AvatarHolder tag. The only difference between the two is that the closed
 * spinner's image is pushed to the right edge. Each bind starts an image load whose callback
 * writes into the holder captured at that moment.
 */
package tv.fenlebex.settings.adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.user.api.profile.Avatar;
import tv.fasternet.stb.R;

/**
 * Avatar Spinner Adapter
 * <p>
 * This class displays the avatar list of a spinner.
 */
public class AvatarSpinnerAdapter extends ArrayAdapter<Avatar> {


    /**
     * Built once in the constructor from the adapter's context and used for every newly inflated
     * row.
     */
    private LayoutInflater inflater;


    /**
     * Creates the adapter
     *
     * @param context Context
     * @param avatars Avatars list
     */
    public AvatarSpinnerAdapter(Context context, List<Avatar> avatars) {
        super(context, R.layout.layout_avatar_spinner_dropdown_item, avatars);

        this.inflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View v, ViewGroup parent) {
        return bindView(position, v, parent, true);
    }


    @Override
    public View getDropDownView(int position, View v, ViewGroup parent) {
        return bindView(position, v, parent, false);
    }


    /**
     * selected is true only when called from getView, that is for the view shown in the closed
     * spinner; drop-down rows keep the layout's own gravity.
     */
    private View bindView(int position, View view, ViewGroup parent, boolean selected) {

        if (view == null) {
            view = inflater.inflate(R.layout.layout_avatar_spinner_dropdown_item, parent, false);

            AvatarHolder newHolder = new AvatarHolder();

            newHolder.avatar = view.findViewById(R.id.avatar_image);

            view.setTag(newHolder);
        }

        AvatarHolder holder = (AvatarHolder) view.getTag();

        Avatar avatar = getItem(position);

        if (selected) {
            // The cast holds only while the image's parent in this layout is a FrameLayout; any
            // other parent throws ClassCastException here.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) holder.avatar.getLayoutParams();
            layoutParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
            holder.avatar.setLayoutParams(layoutParams);
        }

        avatar.loadImage(holder.avatar, new ImageCallback() {
            @Override
            public void onLoaded(BitmapDrawable bitmapDrawable) {
                // Clearing the image first means a recycled row does not keep the previous avatar
                // once the load finishes or fails.
                holder.avatar.setImageBitmap(null);
                holder.avatar.setImageDrawable(bitmapDrawable);
            }

            @Override
            public void onError(Throwable error) {
                holder.avatar.setImageBitmap(null);
            }
        });

        return view;
    }


    /**
     * Avatar Holder
     */
    private class AvatarHolder {
        public CircleImageView avatar;
    }
}
