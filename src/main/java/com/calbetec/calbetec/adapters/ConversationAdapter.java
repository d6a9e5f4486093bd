/*
 * Shows one row per Conversation, with the other user's name, a preview of the last message, its
 * relative date, an unread marker and a profile photo. getCount and getItem read the data list
 * directly, and it is the same list given to ArrayAdapter. updateLastMessage edits that list when
 * a conversation's last message changes or its unread count is cleared. It then re-sorts the list
 * with customComparator and notifies the ListView. Each row's photo loads asynchronously into a
 * target kept in its ConversationHolder, so a recycled row can cancel a load that is still in
 * flight.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Conversation;
import com.calbetec.calbetec.classes.Message;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ConversationAdapter extends ArrayAdapter<Conversation> {

    private Context context;
    private int layoutResourceId;
    private ArrayList<Conversation> data = null;

    public ConversationAdapter(Context context, int layoutResourceId,
                               ArrayList<Conversation> conversations) {
        super(context, layoutResourceId, conversations);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = conversations;
    }

    @Override public int getCount() {
        // Null entries in data still count as rows.
        return data.size();
    }

    @Override public Conversation getItem(int pos) {
        return data.get(pos);
    }

    @Override public long getItemId(int position) {
        // The id is only the position, so an item's id changes whenever updateLastMessage re-sorts
        // the list.
        return position;
    }

    /**
     * Newest last message first; null entries and entries without a last message go last. Equal
     * dates compare as 0, and Collections.sort is stable, so their relative order is kept.
     */
    public class customComparator implements Comparator<Conversation> {

        @Override
        public int compare(Conversation o1, Conversation o2) {
            if(o1 == null || o1.lastMessage == null)
                return (o2 == null || o2.lastMessage == null) ? 0 : 1;
            if(o2 == null || o2.lastMessage == null)
                return -1;
            // Larger dates sort first: a date of 2000 against 1000 returns -1, so o1 comes before
            // o2.
            if(o1.lastMessage.date > o2.lastMessage.date){
                return -1;
            }else if(o1.lastMessage.date < o2.lastMessage.date){
                return 1;
            }
            return 0;
        }

    }

    @Override public View getView(int position, View convertView, ViewGroup parent) {
        ConversationHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(layoutResourceId, parent, false);

            holder = new ConversationHolder();
            holder.lblFriendName = (TextView) convertView.findViewById(R.id.lblFriendName);
            holder.lblFriendMessage = (TextView) convertView.findViewById(R.id.lblFriendMessage);
            holder.lblMessageDate = (TextView) convertView.findViewById(R.id.lblMessageDate);
            holder.imageProfile = (ImageView) convertView.findViewById(R.id.imageViewProfile);
            holder.new_message_icon = (ImageView) convertView.findViewById(R.id.new_message_icon);

            convertView.setTag(holder);
        } else {
            holder = (ConversationHolder) convertView.getTag();
        }

        Conversation conversation = data.get(position);
        if(conversation != null) {
            holder.conversation = conversation;
            holder.lblFriendName.setText(conversation.otherUser.firstName + " " + conversation.otherUser.lastName);
            if (conversation.lastMessage != null) {
                String message = conversation.lastMessage.message;
                if (!message.equals("")) {
                    // The preview is cut to 30 characters plus "...", so a 45-character message
                    // shows as 33 characters; an empty message leaves the label as it was.
                    if (message.length() > 30) {
                        holder.lblFriendMessage.setText(message.substring(0, 30) + "...");
                    } else {
                        holder.lblFriendMessage.setText(message);
                    }
                }
                holder.lblMessageDate.setText(DateUtils.getRelativeDate(conversation.lastMessage.date));
            }
            // The conversation is stored as each label's tag so click handlers outside the adapter
            // can recover it from the tapped view.
            holder.lblFriendName.setTag(conversation);
            holder.lblFriendMessage.setTag(conversation);
            holder.lblMessageDate.setTag(conversation);
            // The marker is shown for any positive unread count and hidden otherwise, which also
            // resets recycled rows.
            if(conversation.ofNewMessages > 0)
                holder.new_message_icon.setVisibility(View.VISIBLE);
            else
                holder.new_message_icon.setVisibility(View.GONE);

            // A recycled row drops the load it started for its earlier conversation.
            if(holder.imageTarget != null)
                Glide.clear(holder.imageTarget);
            if(!conversation.otherUser.profile_pic_url.equals("")){
                holder.imageProfile.setVisibility(View.VISIBLE);
                String userProfileUrlPic = "http://static.media-host.example/".concat(ImageUtils.getResizedPath(conversation.otherUser.profile_pic_url, 3));
                // Loaded into a 100x100 SimpleTarget that sets the bitmap through the holder, with
                // the source image cached on disk.
                holder.imageTarget = Glide.with(context).load(userProfileUrlPic).asBitmap().centerCrop().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(new SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        // The bitmap is applied through the holder captured at bind time.
                        holder.imageProfile.setImageBitmap(resource);
                    }
                });
            }
            else
                holder.imageProfile.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * With exists_conversation or del_last_comment set, the matching entry gets its unread count
     * reset and lastMessage replaced by m (or is removed when m is null), then the list is
     * re-sorted newest first. Otherwise a
     * positive ofNewMessages only resets the matching unread count. Entries match when
     * lastMessage.id equals convId.
     */
    public void updateLastMessage(long convId, boolean exists_conversation, boolean del_last_comment, Message m, int ofNewMessages) {
        if(exists_conversation || del_last_comment){
            // The loop walks backward over every index, because j is always 0; removing at i
            // cannot shift an entry that has not been visited yet, and the loop stops at the first
            // match anyway.
            for (int i = data.size()-1, j = 0; i >= j; i--) {
                Conversation o = data.get(i);
                if(o == null || o.lastMessage == null)
                    continue;
                // The match compares the last message's id against convId.
                if (o.lastMessage.id == convId){
                    if(o.ofNewMessages !=0)
                        o.ofNewMessages = 0;
                    // No last message left (every message deleted): the conversation goes.
                    if (m == null) data.remove(i); else o.lastMessage = m;
                    break;
                }
            }
            // The sort runs even when no entry matched, so this branch always reorders the list
            // newest first.
            Collections.sort(data, new customComparator());
            this.notifyDataSetChanged();
        }else if(ofNewMessages > 0){
            // This branch clears only the unread count; the last message and the order stay as
            // they were.
            for (int i = data.size()-1, j = 0; i >= j; i--) {
                Conversation o = data.get(i);
                if(o == null || o.lastMessage == null)
                    continue;
                if (o.lastMessage.id == convId) {
                    o.ofNewMessages = 0;
                    break;
                }
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Caches a row's views, and imageTarget holds that row's pending Glide target so the next bind
     * can clear it.
     */
    static public class ConversationHolder {
        public Conversation conversation;
        public TextView lblFriendMessage;
        public ImageView new_message_icon;
        public TextView lblFriendName;
        public TextView lblMessageDate;
        public ImageView imageProfile;
        public SimpleTarget<Bitmap> imageTarget;
    }
}
