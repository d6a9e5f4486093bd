/*
 * Binds notifications, grouped under string headers, to an expandable list whose headers and child
 * rows are recycled through holder objects. Each child row picks its buttons, text and right-hand
 * picture from the notification's type, and loads profile and notification pictures through Glide.
 * Taps are routed to the hosting context, which must implement AdapterCallback, or to an optional
 * ICallbackListener for profile-box taps. Rows can be dismissed by shrinking their height to zero
 * and then removing the item from the shared header list and map, which are the caller's own
 * collections. A mode flag hides every header while leaving child rows visible.
 */
package com.calbetec.calbetec.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.fortysevendeg.swipelistview.ExpandableSwipeListView;
import com.makeramen.RoundedImageView;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.NotificationRequest;
import com.calbetec.calbetec.classes.URLSpanWhiteBackground;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.interfaces.ICallbackListener;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ExpandableListAdapter extends BaseExpandableListAdapter {
    private ExpandableSwipeListView list;
    private Context _context;
    private List<String> _listDataHeader; // header titles
    // child data in format of header title, notifications
    private HashMap<String, ArrayList<NotificationRequest>> _listDataChild;

    private LayoutInflater infalInflater;
    private final AdapterCallback mAdapterCallback;
    private int _header_layout;
    private int _item_layout;
    
    private final float mRoundCorners;
    private final float mRoundCircleCorners;
    
    private final StyleSpan textBoldStyle;
    private final URLSpanWhiteBackground textBlueColor;
    
    /**
     * Read only by getGroupView, so a change takes effect the next time the list redraws its
     * headers.
     */
    private boolean mSetOnlyOtherNotificationsItems = false;
    
    
    private final Drawable mNotifRejectBigSquareIcon;
    private final Drawable mNotifAcceptBigSquareIcon;
    
    
    public interface AdapterCallback {
        void onGoToLoop(long id);
        void onGoToPost(int type, NotificationRequest notification);
        void onFollowUnfollowCallback(ViewHolder holder);
        
        void onRejectRequestback(ViewHolder holder, int position);
        void onAcceptRequestback(ViewHolder holder, int position);
        
        // Delete item
        boolean onDeleteItem(int position);
    }

    private ICallbackListener listener;

    public ExpandableListAdapter(Context context, List<String> listDataHeader,
            HashMap<String, ArrayList<NotificationRequest>> listChildData, int header_layout, int item_layout) {

        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        _header_layout = header_layout;
        _item_layout = item_layout;
        
        infalInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mRoundCircleCorners = _context.getResources().getDimension(R.dimen.round_circle_corners);
        mRoundCorners = _context.getResources().getDimension(R.dimen.round_corners);
        
        // The context must implement AdapterCallback, or this cast throws ClassCastException when
        // the adapter is built.
        this.mAdapterCallback = ((AdapterCallback) _context);
         
        textBoldStyle = new StyleSpan(Typeface.BOLD);
        textBlueColor = new URLSpanWhiteBackground(_context.getResources().getColor(R.color.navigationbarcolor));
        
        mNotifRejectBigSquareIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_notification_reject_big_square, null);
        mNotifAcceptBigSquareIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_notification_accept_big_square, null);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        Object o = null;
        try {
            // Any failure to look the child up, such as a position out of range or a header with
            // no list in the map, is swallowed and yields null.
            o = this._listDataChild.get(this._listDataHeader.get(groupPosition))
                    .get(childPosititon);
        } catch (Exception e) {
          
        }
        return o;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        
        final NotificationRequest notification = (NotificationRequest) getChild(groupPosition, childPosition);

     // If it is first time to load the view
        final ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = infalInflater.inflate(_item_layout, null);

            holder.mNotificationTextView = (TextView) convertView.findViewById(R.id.title);
            holder.mNotificationDateView = (TextView) convertView.findViewById(R.id.date);
            holder.mUserProfilePicture = (RoundedImageView) convertView
                    .findViewById(R.id.user_profile_image);
            holder.mNotificationPicture = (RoundedImageView) convertView
                    .findViewById(R.id.notification_image);
            holder.mRightContentLayout = (RelativeLayout) convertView
                    .findViewById(R.id.right_content_layout);
            holder.profileImageBoxHit = (RelativeLayout) convertView
                    .findViewById(R.id.profileImageBoxHit);
            holder.mBtnReject = (ImageButton) convertView.findViewById(R.id.btn_reject);
            holder.mBtnAccept = (ImageButton) convertView.findViewById(R.id.btn_accept);
            holder.mBtnJoinOrLeave = (TextView) convertView.findViewById(R.id.btn_join_or_leave);
            holder.separator = convertView.findViewById(R.id.separator);
            // The holder is stored as the row's tag so a recycled row gets it back and the row
            // click listener can read it.
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();    
        }
        // Set on every bind, not only on inflation, because dismiss animates this view's height.
        holder.row = convertView;
        // The listener reads the holder from the row's tag at click time, so it acts on whatever
        // notification the row holds when tapped, not the one bound here.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapterCallback != null) {
                    if (v.getTag() != null) {
                        setNotification((ViewHolder) v.getTag());
                    }
                }
            }
        });


        // A null notification leaves a recycled row showing its earlier content unchanged.
        if (notification != null) {
            holder.mNotification = notification;
            String notificationText = "";
            String username = "";
            String mNotificationPictureUrl = "";
            String mUserProfilePictureUrl = "";

            if (notification.user != null) {
                username = notification.user.firstName + " " + notification.user.lastName;
                // A user with an empty picture URL keeps the URL empty, which makes getUserImage
                // show the placeholder.
                if (!notification.user.profilePicURL.equals("")) {
                    mUserProfilePictureUrl = notification.user.profilePicURL;
                }
            }
            
            // Picture sources are tried in order: photo, then link, then url, then eventPicture. A
            // notification with a link but withPhoto false stops at the link branch with no
            // picture, even if url or eventPicture are set.
            if (notification.photo != null) {
                mNotificationPictureUrl = notification.photo.picturePath;
            } else if (notification.link != null) {
                if (notification.link.withPhoto) {
                    mNotificationPictureUrl = notification.link.url_image;
                }
            } else if (!notification.url.equals("")) {
                mNotificationPictureUrl = notification.url;
            } else if (!notification.eventPicture.equals("")) {
                mNotificationPictureUrl = notification.eventPicture;
            }
            
            // The first chain sets the button area; each branch hides the buttons it does not use,
            // because recycled rows may still show them.
            if (notification.notificationType.equals("requests")) { // friend requests get reject/accept buttons
                if (holder.mBtnJoinOrLeave.getVisibility() == View.VISIBLE) {
                    holder.mBtnJoinOrLeave.setVisibility(View.GONE);
                }

                holder.mRightContentLayout.setVisibility(View.VISIBLE);

                holder.mBtnReject.setVisibility(View.VISIBLE);
                holder.mBtnReject.setTag(holder);

                holder.mBtnAccept.setVisibility(View.VISIBLE);
                holder.mBtnAccept.setTag(holder);
                
                // Positions are stored on the holder only in this branch, so dismiss reads
                // positions from the row's last bind as a request.
                holder.groupPosition = groupPosition;
                holder.childPosition = childPosition;
                
                // Listeners are replaced on every bind, so the captured groupPosition and
                // childPosition always match the current binding.
                holder.mBtnReject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapterCallback != null) {
                            if (v.getTag() != null) {
                                ViewHolder holderTemp = (ViewHolder) v.getTag();
                                if (holderTemp != null) {
                                    // The profile picture is swapped for the reject icon right
                                    // away, before the callback handles the request.
                                    holderTemp.mUserProfilePicture.setImageDrawable(mNotifRejectBigSquareIcon);
                                    // The flat position counts headers as rows; see
                                    // getGeneralPosition.
                                    int position = getGeneralPosition(groupPosition, childPosition);
                                    mAdapterCallback.onRejectRequestback((ViewHolder)v.getTag(), position);
                                }
                            }
                        }
                    }
                });
                
                holder.mBtnAccept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapterCallback != null) {
                            if (v.getTag() != null) {
                                ViewHolder holderTemp = (ViewHolder) v.getTag();
                                if (holderTemp != null) {
                                    holderTemp.mUserProfilePicture.setImageDrawable(mNotifAcceptBigSquareIcon);
                                    int position = getGeneralPosition(groupPosition, childPosition);
                                    mAdapterCallback.onAcceptRequestback((ViewHolder)v.getTag(), position);
                                }
                            }
                        }
                    }
                });

            } else if (notification.type == 2) {
                if (holder.mBtnReject.getVisibility() == View.VISIBLE) {
                    holder.mBtnReject.setVisibility(View.GONE);
                }

                if (holder.mBtnAccept.getVisibility() == View.VISIBLE) {
                    holder.mBtnAccept.setVisibility(View.GONE);
                }

                // The label follows isFollowed: followed rows get the unfollow text, others the
                // join text.
                if (holder.mNotification.isFollowed) {
                    holder.mBtnJoinOrLeave.setText(_context.getResources().getString(
                            R.string.loop_unfollowing));
                } else {
                    holder.mBtnJoinOrLeave
                            .setText(_context.getResources().getString(R.string.loop_join));
                }

                holder.mRightContentLayout.setVisibility(View.VISIBLE);
                holder.mBtnJoinOrLeave.setVisibility(View.VISIBLE);
                holder.mBtnJoinOrLeave.setTag(holder);

                holder.mBtnJoinOrLeave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mAdapterCallback != null) {
                            if (v.getTag() != null) {
                                // Passes the captured holder, the same object set as this button's
                                // tag above.
                                mAdapterCallback.onFollowUnfollowCallback(holder);
                            }
                        }
                    }
                });

            } else {
                if (holder.mBtnReject.getVisibility() == View.VISIBLE) {
                    holder.mBtnReject.setVisibility(View.GONE);
                }

                if (holder.mBtnAccept.getVisibility() == View.VISIBLE) {
                    holder.mBtnAccept.setVisibility(View.GONE);
                }

                if (holder.mBtnJoinOrLeave.getVisibility() == View.VISIBLE) {
                    holder.mBtnJoinOrLeave.setVisibility(View.GONE);
                }

            }

            // setear imagen de usuario de la notificacion
            getUserImage(holder, mUserProfilePictureUrl);

            // settear imagen de la imagen (photo)
            if (notification.notificationType.equals("requests")) {
                // A second chain sets the text and the picture. A request row always hides the
                // picture, even if a photo URL was found, while the buttons set above stay
                // visible.
                notificationText = username.concat(" has requested to be your friend");
                holder.mNotificationPicture.setVisibility(View.GONE);
            } else if (notification.type == 6) {
                // Types 6, 11, 2, 3, 4 and 9 go through getNotificationImage, which shows the
                // picture when a URL exists and hides it otherwise.
                notificationText = username.concat(" upvoted your photo");
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 11) {
                notificationText = username.concat(" upvoted your link");
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 12) {
                notificationText = username.concat(" upvoted your post");
                holder.mNotificationPicture.setVisibility(View.GONE);
                // INVISIBLE keeps the right-hand area's space in the layout, while the picture
                // inside it is removed with GONE.
                holder.mRightContentLayout.setVisibility(View.INVISIBLE);
            } else if (notification.type == 2) {
                // The invite text appends eventName directly, so it must be non-null for this
                // type.
                notificationText = username.concat(" has invited to follow ").concat(
                        notification.eventName);
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 3) {
                notificationText = username.concat(" has tagged you in a photo");
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 4) {
                notificationText = username.concat(" commented on a subscribed photo");
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 9) {
                notificationText = username.concat(" commented on a subscribed link");
                getNotificationImage(holder, mNotificationPictureUrl);
            } else if (notification.type == 10) {
                notificationText = username.concat(" commented on a subscribed post");
                holder.mRightContentLayout.setVisibility(View.INVISIBLE);
                holder.mNotificationPicture.setVisibility(View.GONE);
            } else if (notification.type == 5) {
                // Types with no branch here, such as 1 or 8, leave the text empty and keep the
                // picture and right-hand area as the row last had them.
                notificationText = username.concat(" accepted friend request");
                holder.mRightContentLayout.setVisibility(View.INVISIBLE);
                holder.mNotificationPicture.setVisibility(View.GONE);
            } else if (notification.type == 7) {
                notificationText = username.concat(" has joined");
                holder.mRightContentLayout.setVisibility(View.INVISIBLE);
                holder.mNotificationPicture.setVisibility(View.GONE);
            }

            holder.mNotificationTextView.setTag(notification);
            holder.mNotificationTextView.setText(notificationText);

            // setear fecha de notificacion
            long mNotificationTime = notification.date;
            // The time span string is built against the current time at bind time, so it only
            // updates when the row is rebound.
            long todayTime = new Date().getTime();
            CharSequence dateString = DateUtils.getTimeSpanString(mNotificationTime, todayTime,
                    1000L);
            holder.mNotificationDateView.setText(dateString);

            // The notification travels as the tag so the click reads the row's current
            // notification, not a captured one.
            holder.profileImageBoxHit.setTag(notification);
            holder.profileImageBoxHit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Profile-box taps do nothing until setOnCallbackActions has supplied a
                    // listener, and also do nothing for notifications without a user.
                    if (listener != null) {
                        if (view.getTag() != null) {
                            NotificationRequest d = (NotificationRequest) view.getTag();
                            if (d.user != null) {
                                listener.onImageProfileClick(d.user);
                            }
                        }
                    }
                }
            });

            // hide separator on the last child
            if (isLastChild) {
                // INVISIBLE rather than GONE keeps the row height the same whether or not it is
                // the last child.
                holder.separator.setVisibility(View.INVISIBLE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Every header must have a list in the map, or this lookup throws a NullPointerException.
        return this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        Object o = null;
        // An empty header list yields null instead of throwing; a position past the end of a
        // non-empty list still throws.
        if (this._listDataHeader.size() > 0) {
            o = this._listDataHeader.get(groupPosition);
        }
        return o;
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {

        String headerTitle = (String) getGroup(groupPosition);
        HeaderViewHolder holder;

        if (convertView == null) {
            holder = new HeaderViewHolder();

            convertView = infalInflater.inflate(_header_layout, parent, false);
            holder.text = (TextView) convertView.findViewById(R.id.group);
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        // In this mode headers are collapsed to GONE and their titles are not set. Otherwise they
        // are shown again, since the mode may have been on before.
        if(mSetOnlyOtherNotificationsItems == true) {
            holder.text.setVisibility(View.GONE);
            convertView.setVisibility(View.GONE);
        } else {
            holder.text.setVisibility(View.VISIBLE);
            convertView.setVisibility(View.VISIBLE);
            holder.text.setText(headerTitle);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    private void setNotification(ViewHolder holder) {
        // Type 2 rows open the event by its eventId; every other type opens the post, passing the
        // type along with the notification.
        if (holder.mNotification.type == 2) {
            mAdapterCallback.onGoToLoop(holder.mNotification.eventId);
        } else {
            mAdapterCallback.onGoToPost(holder.mNotification.type, holder.mNotification);
        }
    }
    
    /**
     * Returns the row index in the flattened list, with each header taking one row and every group
     * counted as expanded. Example with group sizes 3 and 2, group 1, child 0: i=0 adds 3+1 for 4,
     * i=1 adds 0+1 for 5. Header 0 is row 0, its children are rows 1 to 3, header 1 is row 4, and
     * its first child is row 5.
     */
    public int getGeneralPosition(int groupPosition, int childPosition){
        int position = 0;
        for (int i = 0; i <= groupPosition; i++){
            if (i < groupPosition){
                position = position + this.getChildrenCount(i) + 1;   
            } else { // increase position of child in selected group
                position = position + (childPosition + 1);   
            }
        }
        return position;
    }
    
    
    /**
     * Out-of-range child positions are ignored without error; a header missing from the map
     * throws.
     */
    private void remove(int groupPosition, int childPosititon) {
        String group = this._listDataHeader.get(groupPosition);
        int groupSize = this._listDataChild.get(group).size();
        
        if (groupSize > childPosititon){
            this._listDataChild.get(group).remove(childPosititon);
            // groupSize is the size before removal, so 1 means the group is now empty and its
            // header goes. The map entry remains with an empty list.
            if (groupSize == 1){
                // Removes by value, so the first header equal to this title is dropped.
                this._listDataHeader.remove(group);
            }
            // Redraws the list so positions, group counts and the flattened order all reflect the
            // removal.
            this.notifyDataSetChanged();
        }        
    }
    
    
    /**
     * Shrinks the row from its current height to 0 over 200 ms, then removes the item at the
     * holder's stored group and child positions, not at the position argument.
     */
    public void dismiss(final ViewHolder holder, int position) {
        holder.row.getLayoutParams();
        final int originalHeight = holder.row.getHeight();
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 0).setDuration(200);
        
        // add animation listener
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removal waits for the animation to end, so the data changes only after the row
                // has collapsed.
                remove(holder.groupPosition, holder.childPosition);
            }
        });
        
        // add update listener 
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Each frame writes the animated height into the layout params and asks for a new
                // layout, which shrinks the row step by step.
                holder.row.getLayoutParams().height = (Integer) valueAnimator.getAnimatedValue();
                holder.row.requestLayout();
            }
        });
        
        // start animation
        animator.start();
    }

    private void goToProfile(long id) {
        // Starts the profile screen with the user id as the USER_ID extra.
        Intent i = new Intent(_context, UserProfile.class);
        i.putExtra("USER_ID", id);
        _context.startActivity(i);
    }

    private void getUserImage(final ViewHolder holder, String imgUrl) {
        // A non-empty URL is turned into a resized path at size level 3 and prefixed with the
        // image host.
        if (!StringUtils.isEmptyString(imgUrl)) {
            String resizedPath = ImageUtils.getResizedPath(imgUrl, 3);
            String img = "http://static.photohost.example/".concat(resizedPath);
            // The tap opens the profile only when the picture view carries a tag and the
            // notification has a user.
            holder.mUserProfilePicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null) {
                        if (holder.mNotification.user != null) {
                            goToProfile(holder.mNotification.user.id);
                        }
                    }
                }
            });
        
            // Loads straight into the view, so Glide replaces any earlier request for this view
            // when the row is recycled.
            Glide.with(_context).load(img).centerCrop().crossFade().into(holder.mUserProfilePicture);
        } else {
            // A recycled row drops the earlier user's load and picture, or the accept/reject icon,
            // and leaves taps to profileImageBoxHit as a new row does.
            Glide.clear(holder.mUserProfilePicture);
            holder.mUserProfilePicture.setImageResource(R.drawable.ic_event_placeholder);
            holder.mUserProfilePicture.setClickable(false);
        }
    }

    /**
     * Makes the right-hand area and picture visible again, since earlier binds of this row may
     * have hidden them. With no picture URL the picture is hidden, so a recycled row does not keep
     * an earlier notification's picture.
     */
    private void getNotificationImage(final ViewHolder holder, String imgUrl) {
        if (!StringUtils.isEmptyString(imgUrl)) {
            String img = imgUrl;

            // event pictures are relative paths on the image host
            if(imgUrl.startsWith("event")) {
                String resizedPath = ImageUtils.getResizedPath(imgUrl, 3);
                img = "http://static.photohost.example/".concat(resizedPath);
            }

           
            holder.mRightContentLayout.setVisibility(View.VISIBLE);
            holder.mNotificationPicture.setVisibility(View.VISIBLE);

            // A non-zero eventId opens the event; zero falls back to opening the post.
            holder.mNotificationPicture.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mAdapterCallback != null) {
                        if (holder.mNotification.eventId != 0) {
                            mAdapterCallback.onGoToLoop(holder.mNotification.eventId);
                        } else {
                            mAdapterCallback.onGoToPost(holder.mNotification.type,
                                    holder.mNotification);
                        }
                    }
                }
            });

            // Loads into a target rather than the view so the scale type is set only once a
            // drawable is ready. The row's earlier target is cleared first, so a late load for
            // another notification cannot land in this recycled row.
            if (holder.mNotificationTarget != null) {
                Glide.clear(holder.mNotificationTarget);
            }
            holder.mNotificationTarget = Glide.with(_context).load(img).centerCrop().crossFade().into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    // The scale type and drawable are applied only once a non-null drawable
                    // arrives.
                    if (resource != null){
                        holder.mNotificationPicture.setScaleType(ImageView.ScaleType.CENTER_CROP); 
                        holder.mNotificationPicture.setImageDrawable(resource);
                    }
                }
            });
            
        } else {
            holder.mNotificationPicture.setVisibility(View.GONE);
        }

    }
    
    /**
     * Holds one child row's views, its current notification, its pending picture load and the
     * positions used by accept, reject and dismiss.
     */
    public class ViewHolder {
        public TextView mNotificationTextView;
        public TextView mNotificationDateView;
        public RoundedImageView mUserProfilePicture;
        public RoundedImageView mNotificationPicture;
        public RelativeLayout mRightContentLayout;
        public RelativeLayout profileImageBoxHit;
        public View separator;
        public NotificationRequest mNotification;
        public ImageButton mBtnReject;
        public ImageButton mBtnAccept;
        public TextView mBtnJoinOrLeave;
        /**
         * The Glide target for the row's last picture load, kept so the next bind can clear it.
         */
        public SimpleTarget<GlideDrawable> mNotificationTarget;

        /**
         * The row's root view, which dismiss shrinks.
         */
        public View row;
        /**
         * Set only when the row is bound as a friend request.
         */
        public int childPosition;
        public int groupPosition;
    }

    public class HeaderViewHolder {
        TextView text;
    }

    /**
     * Does not refresh the list itself, so the caller must trigger a redraw for the headers to
     * change.
     */
    public void setOnlyOtherNotificationsItems(boolean onlyOtherItems) {
        this.mSetOnlyOtherNotificationsItems = onlyOtherItems;
    }

    
    /**
     * Replaces any earlier listener; passing null makes profile-box taps do nothing.
     */
    public void setOnCallbackActions(ICallbackListener listener) {
        this.listener = listener;
    }

}
