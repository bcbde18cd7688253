/*
 * Adapts a list of DataItem records for a ListView: each row shows the item's title and loads its
 * image URL with Glide. Rows are inflated from list_item_genre once and then reused through a
 * ViewHolder kept in the view's tag. The getImage, getTitle and getUrl accessors let callers read
 * an item's fields by row position.
 */
package com.norlavel.free.gong;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

public class GenreListviewAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * Kept by reference, not copied; getCount and getView read it live.
     */
    private ArrayList<DataItem> datalist;
    private int resource;
    private LayoutInflater layoutInflater;
    public GenreListviewAdapter(Context context, ArrayList<DataItem> datalist) {

        this.context = context;
        this.datalist = datalist;

        // inflater is set only when the context is non-null, and getView needs it to inflate new
        // rows.
        if (context != null) {
            this.context = context;
            try {
                inflater = LayoutInflater.from(context);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public int getCount() {
        return this.datalist.size();
    }

    @Override
    public Object getItem(int position) {
        return this.datalist.get(position);
    }

    public String getImage(int position) {
        return this.datalist.get(position).getimageUrl();
    }

    public String getTitle(int position) {
        return this.datalist.get(position).getTitle();
    }

    /**
     * getHtmlfile holds what GenreActivity passes to the player as the track URL.
     */
    public String getUrl(int position) {
        return this.datalist.get(position).getHtmlfile();
    }



    @Override
    public long getItemId(int position) {
        return position;
    }


    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final DataItem currentItem = this.datalist.get(position);
        ViewHolder holder;

        // A null convertView means there is no row to reuse, so one is inflated and its two views
        // are cached in a holder; otherwise the cached holder spares the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_genre, null);
            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.textTitle);
            holder.image = (ImageView) convertView.findViewById(R.id.imageView);

            convertView.setTag(holder);

        } else
            holder = (ViewHolder) convertView.getTag();

        holder.name.setText(currentItem.getTitle());

        // Called on every bind, so a reused row's old image is replaced; if loading fails,
        // default_album_art is shown instead.
        Glide.with(context)
                .load(currentItem.getimageUrl())
                .error(R.drawable.default_album_art)
                .into(holder.image);

        return convertView;
    }


    /**
     * One per inflated row, stored as its tag.
     */
    @SuppressWarnings("WeakerAccess")
    public class ViewHolder {
        TextView name;
        ImageView image;
    }


}
