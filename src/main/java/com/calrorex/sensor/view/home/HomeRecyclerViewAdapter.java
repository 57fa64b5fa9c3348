/*
 * Displays home items as cards in a RecyclerView and reports a tap on a card to a listener.
 * onCreateViewHolder inflates the card layout. onBindViewHolder hands the item to
 * HomeItemViewHolder and attaches a click handler. The holder fills the title, icon and background
 * through HomeItemsFactory.
 */
package com.calrorex.sensor.view.home;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.model.HomeItem;

import java.util.List;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeRecyclerViewAdapter.HomeItemViewHolder> {

    private final List<HomeItem> mHomeItemsList;
    private final Context mContext;
    /**
     * Optional: taps are ignored while it is null. A value set later still reaches handlers that
     * are already bound, because they read the field at click time.
     */
    private OnItemSelectedListener onItemSelectedListener;

    public HomeRecyclerViewAdapter(Context context, List<HomeItem> items){
        mHomeItemsList = items;
        mContext = context;

    }

    @Override
    public HomeItemViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        View cardView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_home_card, parent, false);
        return new HomeItemViewHolder(parent.getContext(), cardView);
    }

    @Override
    public void onBindViewHolder(HomeItemViewHolder holder, int position) {
        final HomeItem homeItem = mHomeItemsList.get(position);
        holder.setHomeItem(homeItem);
        // A new handler is attached on each bind, so the closure holds the item at this position
        // rather than the item from an earlier bind of the recycled view.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemSelectedListener != null){
                    onItemSelectedListener.onItemSelected(homeItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mHomeItemsList.size();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    interface OnItemSelectedListener {
        void onItemSelected(HomeItem homeItem);
    }

    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private TextView textViewTitle;
        private ImageView imageViewIcon;
        private ImageView imageViewBackground;
        private ImageView imageViewTitle;

        HomeItemViewHolder(Context context, View view){
            super(view);
            this.context = context;
            textViewTitle =  view.findViewById(R.id.text_view_title);

            imageViewIcon =  view.findViewById(R.id.image_view_icon);
            imageViewBackground =  view.findViewById(R.id.image_view_background);
            imageViewTitle =  view.findViewById(R.id.image_view_title);
        }

        public void setHomeItem(HomeItem homeItem) {
            this.textViewTitle.setText(homeItem.getName());

            // When the item name is itself a key of the icon map, for example "calrorex_camera",
            // the title is drawn as that image and the text is cleared. Any other name returns -1
            // and shows as text with no title image.
            int titleId = HomeItemsFactory.getIDForIconName(homeItem.getName());

            if(titleId > 0){
                this.textViewTitle.setText("");
                this.imageViewTitle.setImageResource(titleId);
            } else {
                this.textViewTitle.setText(homeItem.getName());
                this.imageViewTitle.setImageDrawable(null);
            }


            Drawable iconDrawable = HomeItemsFactory.getIconForItem(context, homeItem);
            // When no drawable is found, the icon view is left unchanged.
            if(iconDrawable != null){
                this.imageViewIcon.setImageDrawable(iconDrawable);
            }

            // The background name is resolved through the same icon map, and the resulting id is
            // set directly.
            if(homeItem.getBackgroundName() != null){
                imageViewBackground.setImageResource(HomeItemsFactory.getIDForIconName(homeItem.getBackgroundName()));
            } else {
                imageViewBackground.setImageDrawable(null);
            }
        }
    }

}
