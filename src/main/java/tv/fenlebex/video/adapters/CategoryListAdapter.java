/*
 * Binds user channel categories to list rows that show only each category's title, in a row
 * inflated from the category item layout. Rows are reused through a view holder stored as the view
 * tag, so getView inflates the layout and looks up the title view only when no recycled row is
 * passed in.
 */
package tv.fenlebex.video.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannelCategory;
import tv.fasternet.stb.R;

public class CategoryListAdapter extends ArrayAdapter<UserChannelCategory> {

    private LayoutInflater inflater;

    public CategoryListAdapter(Activity activity, List<UserChannelCategory> categories)
    {
        // getView below inflates its own layout, so the layout id passed to the superclass is not
        // used for the rows this adapter returns.
        super(activity, android.R.layout.simple_list_item_1, categories );
        inflater = activity.getLayoutInflater();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View root = convertView;

        if ( root == null )
        {
            root = inflater.inflate( R.layout.layout_category_listview_item, parent, false );
            CategoryViewHolder holder = new CategoryViewHolder();
            holder.title = root.findViewById(R.id.category_list_item_name);
            root.setTag(holder);
        }

        UserChannelCategory category = getItem(position);
        // Every row this adapter creates gets a holder in the branch above, so the cast holds for
        // recycled rows too.
        CategoryViewHolder holder = (CategoryViewHolder)root.getTag();

        holder.title.setText(category.getTitle());

        return root;
    }

    private class  CategoryViewHolder
    {
        public TextView title;
    }

}
