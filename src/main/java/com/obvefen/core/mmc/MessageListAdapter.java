/*
 * Turns a list of message records into rows for a list view. The adapter keeps its own list,
 * filled in the constructor and replaced as a whole by updateData, which then asks the list to
 * redraw. Each row's text and two images are bound through a holder kept as the row's tag, and the
 * image loader is fetched again from MessageUtil if it is null.
 */
package com.obvefen.core.mmc;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.obvefen.api.mmc.data.MessageData;
import com.obvefen.api.mmc.ui.MessageFeedView;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom adapter to provide MessageView
 * @hide
 */

public class MessageListAdapter extends BaseAdapter {
    private Activity activity;
    /**
     * addAll copies the given elements into this list, so changes to the caller's list show only
     * after updateData.
     */
    private List<MessageData> messagesList = new ArrayList<>();
    ImageLoader imageLoader;//Volley's imageLoader

    public MessageListAdapter(Activity activity, List<MessageData> messages) {
        this.activity = activity;
        messagesList.addAll(messages);
        imageLoader = MessageUtil.getInstance(activity).getImageLoader();
    }

    @Override
    public int getCount() {
        return messagesList.size();
    }

    @Override
    public Object getItem(int location) {
        return messagesList.get(location);
    }

    public void updateData(List<MessageData> messages) {
        messagesList.clear();
        messagesList.addAll(messages);
        // Makes the list view call getCount and getView again, so rows reflect the new contents.
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a different message after updateData
        // reorders the list.
        return position;
    }


    @Override
    public View getView(int location, View convertView, ViewGroup parent) {

        if (imageLoader == null) {
            imageLoader = MessageUtil.getInstance(activity).getImageLoader();
        }
        // Built on every call, but its views are used only when no recycled row is passed in.
        MessageFeedView mv = new MessageFeedView(activity);
        FeedViewHolder holder;
        if (convertView == null) {
            //A new view needs to be created
            convertView = mv.layoutBg;
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            holder = new FeedViewHolder();
            holder.headerTextView = mv.headerTextView;
            holder.subHeaderTextView = mv.subHeaderTextView;
            holder.descriptionTextView = mv.descriptionTextView;
            holder.iconImageView = mv.iconImageView;
            holder.messageImageView = mv.messageImageView;
            // Recycled rows read this holder back, so their child views need no new lookup.
            convertView.setTag(holder);
        } else {
            holder = (FeedViewHolder) convertView.getTag();
        }
        final MessageData item = messagesList.get(location);
        holder.headerTextView.setText(item.getHeader());
        holder.subHeaderTextView.setText(item.getSubHeader());
        if (!TextUtils.isEmpty(item.getDescription())) {
            holder.descriptionTextView.setText(item.getDescription());
            holder.descriptionTextView.setVisibility(View.VISIBLE);
        }else{
            // Needed because rows are reused: without it, a description shown for an earlier item
            // would stay visible.
            holder.descriptionTextView.setVisibility(View.GONE);
        }

        holder.iconImageView.setImageUrl(item.getIconURL(), imageLoader);
        // Shows the image only for a non-null URL other than the text "null"; otherwise hides it,
        // which also resets a reused row.
        if (item.getImageURL()!= null && !item.getImageURL().equals("null")) {
            holder.messageImageView.setImageUrl(item.getImageURL(), imageLoader);
            holder.messageImageView.setVisibility(View.VISIBLE);
            holder.messageImageView.setResponseObserver(new MessageImageView.ResponseObserver() {
                @Override
                public void onError() {

                }

                @Override
                public void onSuccess() {

                }
            });
        }else {
            holder.messageImageView.setVisibility(View.GONE);
        }
        // A new listener on each bind, so a click on a reused row refers to the item it shows now.
        convertView.setOnClickListener(new MessageItemClickListener(this, item));

        return convertView;
    }

    class FeedViewHolder {
        private TextView headerTextView;
        private TextView subHeaderTextView;
        private TextView descriptionTextView;
        private NetworkImageView iconImageView;
        private MessageImageView messageImageView;
    }
}
