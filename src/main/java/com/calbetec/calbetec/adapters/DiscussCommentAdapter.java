/*
 * Binds DiscussComment items to rows showing the author's name, star rating, text, time since
 * posting and profile photo. The logged-in user's id is read once from SharedPreferencesManager
 * when the adapter is built. That user's comments stay editable for 30 minutes after posting, and
 * during that window they show an edit button and a lighter text color. Taps on the name, the text
 * or the edit button go to onEditComment, and taps on the photo area go to onImageProfileClick,
 * both through the ICallbackListener. The handlers read that listener at click time, so it can be
 * set after the adapter is built.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.DiscussComment;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.interfaces.ICallbackListener;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.RatingView;

import java.util.ArrayList;
import java.util.Date;

public class DiscussCommentAdapter extends ArrayAdapter<DiscussComment> {
    public ICallbackListener listener;
    private final Context context;
    private final int resourceId;
    /**
     * The user id is read only in the constructor, so a change of user afterwards is not reflected
     * until a new adapter is built.
     */
    private final long loggedUserId;
    private ArrayList<DiscussComment> data;

    public DiscussCommentAdapter(final Context context, int textViewResourceId,
                                 ArrayList<DiscussComment> comments) {
        super(context, textViewResourceId, comments);
        resourceId = textViewResourceId;
        this.context = context;
        data = comments;
        loggedUserId = SharedPreferencesManager.getUserId(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        DiscussComment comment;

        final DiscussCommentHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(resourceId, parent, false);

            holder = new DiscussCommentHolder();

            holder.txtUserName = (TextView) convertView.findViewById(R.id.lblFriendName);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.imgUserProfile = (ImageView) convertView.findViewById(R.id.item_img);
            holder.profileImageBoxHit = (RelativeLayout) convertView.findViewById(R.id.profileImageBoxHit);
            holder.ratingView = (RatingView) convertView.findViewById(R.id.ratingView);
            holder.editComment =(ImageButton)  convertView.findViewById(R.id.edit_comment);

            convertView.setTag(holder);
        } else {
            holder = (DiscussCommentHolder) convertView.getTag();
        }

        comment = getItem(position);
        holder.comment = comment;
        holder.txtUserName.setText(comment.userName);
        // A role of 2 shows the admin level whatever the stars are; otherwise a non-positive star
        // count is set to 0 explicitly, so a recycled row does not keep the previous comment's
        // stars.
        if(comment.userRole == 2)
            holder.ratingView.setAdminStarLevel();
        else if(comment.userStars > 0)
            holder.ratingView.setStarLevel(comment.userStars);
        else
            holder.ratingView.setStarLevel(0);

        if (holder.comment.userId == loggedUserId){
            Date date = new Date();
            // own comments stay editable for 30 minutes
            long time_interval = holder.comment.date +  1800000L;
            // Every branch sets both the color and the edit button's visibility, because a
            // recycled row may carry the other state.
            if(date.getTime() <= time_interval){
                holder.txtContent.setTextColor(ContextCompat.getColor(context, R.color.text_selector_grey_light_color));
                holder.editComment.setVisibility(View.VISIBLE);
            }else{
                holder.txtContent.setTextColor(ContextCompat.getColor(context, R.color.text_selector_grey_dark_color));
                holder.editComment.setVisibility(View.GONE);
            }
        }else{
            holder.txtContent.setTextColor(ContextCompat.getColor(context, R.color.text_selector_grey_dark_color));
            holder.editComment.setVisibility(View.GONE);
        }

        holder.txtContent.setText(comment.text);
        holder.txtDate.setText(DateUtils.getTimeSpanString(comment.date, new Date().getTime(), 1000L));

        String userProfileUrlPic = "http://static.media-host.example/".concat(ImageUtils.getResizedPath(comment.profile_pic_url, 3));
        if(comment.profile_pic_url.startsWith("http://"))
            userProfileUrlPic = comment.profile_pic_url;

        // The name tag is the DiscussComment itself, while the text and edit button are tagged
        // with the holder, so onEditComment receives either type and must handle both.
        holder.txtUserName.setTag(comment);
        holder.txtUserName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener!=null) {
                    Object tag = v.getTag();
                    if(tag!=null) {
                        listener.onEditComment(v.getTag());
                    }
                }
            }
        });

        holder.profileImageBoxHit.setTag(comment);
        holder.profileImageBoxHit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null) {
                    Object tag = view.getTag();
                    if(tag!=null) {
                        DiscussComment d = (DiscussComment) tag;
                        // The photo tap passes the author's id, name and picture URL separately
                        // rather than the comment.
                        listener.onImageProfileClick(d.userId, d.userName, d.profile_pic_url);
                    }
                }
            }
        });

        holder.txtContent.setTag(holder);
        holder.txtContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null) {
                    Object tag = view.getTag();
                    if(tag!=null)
                        listener.onEditComment(view.getTag());
                }
            }
        });

        holder.editComment.setTag(holder);
        holder.editComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(listener!=null) {
                    Object tag = view.getTag();
                    if(tag!=null)
                        listener.onEditComment(view.getTag());
                }
            }
        });

        // The image is loaded last, after all the text and listeners on the row are set.
        Glide.with(context).load(userProfileUrlPic).asBitmap().atMost().centerCrop().into(holder.imgUserProfile);

        return convertView;
    }

    /**
     * Empties the list that was passed to ArrayAdapter as its backing store, without notifying the
     * ListView.
     */
    public void clearCache() {
        data.clear();
    }

    public void setOnCallbackActions(ICallbackListener listener) {
        this.listener = listener;
    }

    public void updateCommentTextColor(){
    }

    /**
     * Caches a row's views; because the text and edit button point back to this holder, a listener
     * can reach holder.comment.
     */
    public static class DiscussCommentHolder {
        public DiscussComment comment;
        public TextView txtUserName;
        public int position;
        public TextView txtContent;
        public TextView txtDate;
        public ImageView imgUserProfile;
        public RelativeLayout profileImageBoxHit;
        public RatingView ratingView;
        public ImageButton editComment;
    }
}
