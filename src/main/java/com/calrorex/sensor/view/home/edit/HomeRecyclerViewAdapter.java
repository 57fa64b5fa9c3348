/*
 * Lists home items as cards with a checkbox whose state mirrors membership in HomeItemsDAO.
 * onBindViewHolder fills the card through the holder and wires a checkbox click to report the item
 * and the box's new state to the listener. It then sets the box from containsHomeItem. The holder
 * matches the home-screen holder and adds the checkbox with accessors for its state.
 */
package com.calrorex.sensor.view.home.edit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calrorex.sensor.R;
import com.calrorex.sensor.controller.dao.HomeItemsDAO;
import com.calrorex.sensor.model.HomeItem;
import com.calrorex.sensor.view.home.HomeItemsFactory;

import java.util.List;

public class HomeRecyclerViewAdapter extends RecyclerView.Adapter<HomeRecyclerViewAdapter.HomeItemViewHolder> {

    private final List<HomeItem> mHomeItemsList;
    private final Context mContext;
    private OnItemSelectedListener onItemSelectedListener;

    public HomeRecyclerViewAdapter(Context context, List<HomeItem> items){
        mHomeItemsList = items;
        mContext = context;

    }

    @Override
    public HomeItemViewHolder onCreateViewHolder(
            ViewGroup parent, int viewType) {

        View cardView = LayoutInflater.from(
                parent.getContext()).inflate(R.layout.item_home_card_edit, parent, false);
        return new HomeItemViewHolder(parent.getContext(), cardView);
    }

    @Override
    public void onBindViewHolder(final HomeItemViewHolder homeItemViewHolder, int position) {

        final HomeItem homeItem = mHomeItemsList.get(position);
        homeItemViewHolder.setHomeItem(homeItem);
        // Only clicks are listened for, so setting the box from code a few lines below reports
        // nothing. A CompoundButton toggles before its click listener runs, so isChecked reads the
        // state after the tap.
        homeItemViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(onItemSelectedListener != null){
                    onItemSelectedListener.onItemSelected(homeItem, homeItemViewHolder.isChecked());
                }
            }
        });

        // Runs on each bind, so a recycled holder shows the saved state of its new item rather
        // than the box state left from its previous item.
        homeItemViewHolder.setChecked(HomeItemsDAO.getInstance().containsHomeItem(homeItem));

    }

    @Override
    public int getItemCount() {
        return mHomeItemsList.size();
    }

    public void setOnItemSelectedListener(OnItemSelectedListener onItemSelectedListener) {
        this.onItemSelectedListener = onItemSelectedListener;
    }

    interface OnItemSelectedListener {
        /**
         * selected is the checkbox state after the tap: EditHomeItemsActivity adds the item when
         * it is true and removes it when it is false.
         */
        void onItemSelected(HomeItem homeItem, Boolean selected);
    }

    public static class HomeItemViewHolder extends RecyclerView.ViewHolder {
        private Context context;

        private TextView textViewTitle;
        private ImageView imageViewIcon;
        private ImageView imageViewBackground;
        private ImageView imageViewTitle;
        private CheckBox checkBox;

        HomeItemViewHolder(Context context, View view){
            super(view);
            this.context = context;
            textViewTitle =  view.findViewById(R.id.text_view_title);

            imageViewIcon =  view.findViewById(R.id.image_view_icon);
            imageViewBackground =  view.findViewById(R.id.image_view_background);
            imageViewTitle =  view.findViewById(R.id.image_view_title);
            checkBox = view.findViewById(R.id.check_box);
        }

        public void setHomeItem(HomeItem homeItem) {
            this.textViewTitle.setText(homeItem.getName());

            // A name that is a key of the icon map, for example "calrorex_parking", becomes a
            // title image with empty text. Any other name returns -1 and keeps a text title.
            int titleId = HomeItemsFactory.getIDForIconName(homeItem.getName());

            if(titleId > 0){
                this.textViewTitle.setText("");
                this.imageViewTitle.setImageResource(titleId);
            } else {
                this.textViewTitle.setText(homeItem.getName());
                this.imageViewTitle.setImageDrawable(null);
            }


            Drawable iconDrawable = HomeItemsFactory.getIconForItem(context, homeItem);
            // When no drawable is found, the icon view keeps its current image.
            if(iconDrawable != null){
                this.imageViewIcon.setImageDrawable(iconDrawable);
            }

            if(homeItem.getBackgroundName() != null){
                imageViewBackground.setImageResource(HomeItemsFactory.getIDForIconName(homeItem.getBackgroundName()));
            } else {
                imageViewBackground.setImageDrawable(null);
            }
        }

        /**
         * Changes the box without a click, so no listener callback follows.
         */
        public void setChecked(boolean isChecked){
            this.checkBox.setChecked(isChecked);
        }

        public boolean isChecked(){
            return checkBox.isChecked();
        }
    }

}
