/*
 * Lists one share target per CustomSocial constant in declaration order, drawing each row as the
 * constant's icon on a circle of its color. Rows are recycled through a holder kept in the view's
 * tag, so every bind resets the icon, its tint and the background instead of relying on what a
 * previous row left behind.
 */
package feed.reader.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import feed.reader.app.R;
import feed.reader.app.enums.CustomSocial;

public class CustomShareAdapter extends BaseAdapter {

    private LayoutInflater mInflater;

    public CustomShareAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return CustomSocial.values().length;
    }

    @Override
    public Object getItem(int position) {
        // No item object is exposed; the position, also used as the id, indexes
        // CustomSocial.values().
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CustomShareViewHolder holder;
        // Position is taken as an ordinal, so reordering the enum constants reorders the rows.
        CustomSocial social = CustomSocial.values()[position];

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_social_share, parent, false);

            holder = new CustomShareViewHolder();
            holder.mView = convertView.findViewById(R.id.social_color);
            holder.mIcon = convertView.findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (CustomShareViewHolder) convertView.getTag();
        }

        // A new oval is built per bind so each row's circle has its own paint; one shared drawable
        // would let rows overwrite each other's color.
        ShapeDrawable shapeDrawable = new ShapeDrawable(new OvalShape());
        if (holder.mIcon != null) {
            holder.mIcon.setImageResource(social.getIcon());

            // Only the ANDROID icon is tinted white. Recycled rows drop the filter for other
            // entries.
            if (social.name().equals(CustomSocial.ANDROID.name())) {
                holder.mIcon.setColorFilter(Color.parseColor("#ffffff"));
            } else {
                holder.mIcon.clearColorFilter();
            }
        }
        if (holder.mView != null) {
            shapeDrawable.getPaint().setColor(social.getIconColor());
            holder.mView.setBackground(shapeDrawable);
        }

        return convertView;
    }

    private static class CustomShareViewHolder {
        View mView;
        ImageView mIcon;
    }
}
