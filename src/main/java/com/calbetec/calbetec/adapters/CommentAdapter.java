/*
 * Binds Message objects to list rows that show the sender's name and photo, the text, and the time
 * since it was sent. Each row is inflated once, and its views are cached in a CommentHolder kept
 * in the row's tag. If a SwipeListView has been registered and the layout has a delete button, the
 * swipe offset is measured from a laid-out row so that a swipe uncovers exactly that button. A
 * DeleteListener then decides whether the row is dismissed. A tap on the profile image area passes
 * the message's sender to the ICallbackListener.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Message;
import com.calbetec.calbetec.interfaces.ICallbackListener;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;

import java.util.ArrayList;
import java.util.Date;

public class CommentAdapter extends ArrayAdapter<Message> {
    public ArrayList<Message> data;
    public DeleteListener del_listener;
    public ICallbackListener listener;
    private int resourceId;
    private Context context;
    private SwipeListView list;
    /**
     * A value of -1 means the offset is not yet measured. For example, a front view 720 px wide
     * with a 180 px delete button gives 540, which is passed to setOffsetLeft.
     */
    private int offset = -1;

    public CommentAdapter(final Context context, int textViewResourceId,
                          ArrayList<Message> comments) {
        super(context, textViewResourceId, comments);
        this.resourceId = textViewResourceId;
        this.context = context;
        this.data = comments;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final CommentHolder holder;
        if (convertView == null) {
            // The context given to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(resourceId, parent, false);

            holder = new CommentHolder();
            holder.txtUserName = (TextView) convertView.findViewById(R.id.lblFriendName);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.imgUserProfile = (ImageView) convertView.findViewById(R.id.item_img);
            holder.deleteBtn = convertView.findViewById(R.id.delete_button);
            holder.imageProfileHitBox = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);

            convertView.setTag(holder);

            // The swipe list is checked only when a row is inflated, so enableSwipeListView must
            // be called before the first rows are created for the offset to be measured.
            if(list != null && holder.deleteBtn != null){
                final  View front = convertView.findViewById(R.id.front);

                convertView.getViewTreeObserver().addOnGlobalLayoutListener(
                        new ViewTreeObserver.OnGlobalLayoutListener() {
                            @Override
                            public void onGlobalLayout() {
                                // A width of zero, read before real layout, leaves the offset at
                                // or below zero, so the next layout pass measures again; once it
                                // is positive, later passes do nothing.
                                if(offset <=0){
                                    int delete_width = holder.deleteBtn.getWidth();
                                    int all_width = front.getWidth();
                                    offset = all_width - delete_width;
                                    list.setOffsetLeft(offset);
                                }
                            }
                        });
            }
        } else {
            holder = (CommentHolder) convertView.getTag();
        }
        Message message = getItem(position);
        if(message.sender !=null){
            holder.txtUserName.setText(message.sender.firstName.concat(" ").concat(message.sender.lastName));
            String photoPath = message.sender.profile_pic_url;
            // The photo path must not be null; an empty path skips the image load entirely.
            if(!photoPath.equals("")){
                String userProfileUrlPic = "http://static.media-host.example/".concat(ImageUtils.getResizedPath(photoPath, 3));
                if(message.sender.profile_pic_url.startsWith("http://"))
                    userProfileUrlPic = message.sender.profile_pic_url;
                Glide.with(context).load(userProfileUrlPic).asBitmap().atMost().centerCrop().into(holder.imgUserProfile);
            }
        }

        holder.txtContent.setText(message.message);
        holder.txtDate.setText(DateUtils.getTimeSpanString(message.date, new Date().getTime(), 1000L));

        if(del_listener!=null && holder.deleteBtn != null){
            // The listener is set again on every bind so that the captured position matches the
            // item the recycled row shows now; the row is dismissed only when onDeleteItem returns
            // true.
            holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(del_listener.onDeleteItem(position))
                        list.dismiss(position);
                }
            });
        }

        if(holder.imageProfileHitBox !=null){
            // The message is stored in the tag so the click handler reads the row's current
            // message at tap time, not the one from when the row was created.
            holder.imageProfileHitBox.setTag(message);
            holder.imageProfileHitBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener!=null) {
                        Object tag = view.getTag();
                        if(tag!=null) {
                            Message c = (Message) tag;
                            listener.onImageProfileClick(c.sender);
                        }
                    }
                }
            });
        }
        return convertView;
    }

    public void enableSwipeListView(SwipeListView list){
        this.list = list;
    }
    /**
     * Empties the list that was passed to ArrayAdapter as its backing store; notifyDataSetChanged
     * is not called here.
     */
    public void clearCache() {
        data.clear();
    }

    public void setData(ArrayList<Message> dial_log) {
        data = dial_log;
    }

    public void setOnDeleteButton(DeleteListener del_listener) {
        this.del_listener = del_listener;
    }

    public void setOnCallbackActions(ICallbackListener listener) {
        this.listener = listener;
    }

    /**
     * Returns true when the item at the position was removed, which lets the swipe list animate
     * the row away.
     */
    public interface DeleteListener {
        public boolean onDeleteItem(int position);
    }

    /**
     * Caches the row's view lookups so recycled rows skip findViewById.
     */
    static class CommentHolder {
        public Message message;
        public TextView txtUserName;
        public TextView txtContent;
        public TextView txtDate;
        public ImageView imgUserProfile;
        public View deleteBtn;
        public RelativeLayout imageProfileHitBox;
        public int position;
    }
}
