/*
 * Binds a list of Post objects to feed rows, choosing among a picture layout, a link layout and a
 * text layout by the post's type value. getView reuses a PostHolder stored as each row's tag,
 * sizes the image, and fills in the user name, avatar, rating, counters and like icon. It then
 * uses showLinkBlock, showLinkImageBlock and showCommentBlock to set which row parts are visible.
 * The adapter keeps the same ArrayList it was given, and its public update methods change Post
 * objects in that list in place before calling notifyDataSetChanged to rebind the rows. Clicks on
 * the name, the avatar or the video button start other activities, so the Context must be an
 * Activity.
 */
package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.OpenGraphLinkRequest;
import com.calbetec.calbetec.classes.Post;
import com.calbetec.calbetec.classes.Tag;
import com.calbetec.calbetec.controllers.loop.LoopVideoActivity;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.DateUtils;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.RatingView;

import java.util.ArrayList;
import java.util.Date;

/**
 * The list passed to the constructor is also handed to the ArrayAdapter superclass. getCount and
 * getItem read it directly, so removals through deletePost are seen by both.
 */
public class FeedAdapter extends ArrayAdapter<Post> {

    private boolean showRewardStar = false;
    /**
     * Scale-up animation that updateLikeComments plays on the upvote label each time it runs.
     */
    private final Animation mMenuButtonShowAnimation;

    private final Animation mMenuButtonHideAnimation;
    /**
     * Caches the view lookups made when a row is inflated, so a recycled row skips findViewById.
     * The post field is reassigned on every bind, and the avatar click listener reads it.
     */
    public static class PostHolder {
        public RelativeLayout postBackgroundView;

        public RelativeLayout postBlock;

        public TextView postUpvote;
		public ImageButton postMoreOptions;
		public TextView postTitle;
        public TextView postDate;
        public ImageView postUserImage;
        public TextView postUserName;
        public TextView postComment;
        public TextView postCommentReadMore;
        public RelativeLayout postImageHelper;
        public ImageView postImage;
        public TextView postImageText;
		public RelativeLayout postBlockLink;
		 public ImageButton linkNoimageView;
        public TextView linkNoimageTitle;
        public TextView linkNoimageSubtitle;
        public TextView linkNoImageSitename;
        public ImageButton link_youtube_player_btn;
        public RelativeLayout link_youtube_player_overlay;
        public RelativeLayout postNewCommentsArrow;
        public TextView postNewComments;
        public TextView postCommentsText;
        public RatingView ratingView;
        public RelativeLayout showPostDiscuss;
        public ImageButton postLike;
        public Post post;
    }



    /**
     * Prefix placed before the author's name. Its length sets how many leading characters get the
     * grey span.
     */
    private static final String usernameTextHint = "Topic started by: ";
    private final ArrayList<Post> data;
    private final Context context;
    private final int layoutResourceId;
    /**
     * Twenty density-independent pixels converted to screen pixels, and subtracted from image
     * heights. For example, a display density of 3.0 gives 60.
     */
    private final int margins;
    private final int widthPixels;
    private final long mSessionUserID;
    /**
     * Both upvote drawables are loaded once and shared by every row. The like state only picks
     * which one is set.
     */
    private final Drawable upVoteBlue;
    private final Drawable upVoteGrey;
    private final String txtCommentsSingular, txtCommentsPlural;
    private final String txtNoComments;
    /**
     * One span instance, applied to the name text of each bound row.
     */
    private final ForegroundColorSpan styleColor;


    public FeedAdapter(Context context, int layoutResourceId, ArrayList<Post> data) {
        super(context,layoutResourceId,data);
        this.data = data;
        this.context = context;
        this.layoutResourceId = layoutResourceId;

        margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        widthPixels = context.getResources().getDisplayMetrics().widthPixels;
        mSessionUserID = SharedPreferencesManager.getUserId(context.getApplicationContext());

        txtCommentsSingular = context.getResources().getString(R.string.feed_text_comments_single_caps);
        txtCommentsPlural = context.getResources().getString(R.string.feed_text_comments_plural_caps);
        txtNoComments = context.getResources().getString(R.string.feed_discuss_text_add_comment);

        // Loaded through getContext(), which returns the context given to the superclass
        // constructor.
        mMenuButtonShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale_up);
        mMenuButtonHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fab_scale_down);

        upVoteBlue = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up, null);
        upVoteGrey = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_triangle_up_dark_grey, null);


        styleColor = new ForegroundColorSpan( ContextCompat.getColor(context,R.color.loop_feed_text_light_grey_color));
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Post getItem(int position) {
        return data.get(position);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

    	PostHolder holder = null;
        View row = convertView;
        final Post post = getItem(position);


        // Inflates a new row when nothing can be recycled, or when the recycled view carries no
        // PostHolder tag. Otherwise the cached holder is reused.
        if(convertView == null || convertView.getTag() == null){

            // The cast requires the adapter's context to be an Activity. Any other Context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new PostHolder();
            holder.postBackgroundView = (RelativeLayout) row.findViewById(R.id.backgroundView);
            holder.postBlock = (RelativeLayout) row.findViewById(R.id.postBlock);
            holder.postUserImage = (ImageView) row.findViewById(R.id.postUserImage);
            holder.postUserName = (TextView) row.findViewById(R.id.postUserName);
            holder.postDate = (TextView) row.findViewById(R.id.postDate);
            holder.postTitle = (TextView) row.findViewById(R.id.postTitle);

            holder.postComment = (TextView) row.findViewById(R.id.postComment);
            holder.postCommentReadMore = (TextView) row.findViewById(R.id.postCommentReadMore);


            holder.postCommentsText = (TextView) row.findViewById(R.id.postCommentsText);

            holder.postUpvote = (TextView) row.findViewById(R.id.postUpvote);


            holder.postMoreOptions = (ImageButton) row.findViewById(R.id.postMoreOptions);
            holder.postImageHelper = (RelativeLayout) row.findViewById(R.id.postImageHelper);
            holder.postImage = (ImageView) row.findViewById(R.id.postImage);
            holder.postImageText = (TextView) row.findViewById(R.id.postImageText);
            holder.postBlockLink = (RelativeLayout) row.findViewById( R.id.postBlockLink );
            
            holder.linkNoimageView = (ImageButton) row.findViewById( R.id.link_noimage_view );
            holder.linkNoimageTitle = (TextView) row.findViewById( R.id.link_noimage_title );
            holder.linkNoimageSubtitle = (TextView) row.findViewById( R.id.link_noimage_subtitle );
            holder.linkNoImageSitename = (TextView) row.findViewById( R.id.link_noimage_sitename );

            holder.link_youtube_player_btn = (ImageButton) row.findViewById( R.id.link_youtube_player_btn );
            holder.link_youtube_player_overlay = (RelativeLayout) row.findViewById( R.id.link_youtube_player_overlay );

            holder.postNewCommentsArrow = (RelativeLayout) row.findViewById( R.id.postNewCommentsArrow );
            holder.postNewComments = (TextView) row.findViewById( R.id.postNewComments );

            holder.ratingView = (RatingView) row.findViewById( R.id.ratingView );



            row.setTag( holder );
        }else{
            holder = (PostHolder)row.getTag();
        }

        // position is overwritten on every bind. After a deletion, it matches the new index only
        // once that row has been bound again.
        post.position = position;
        holder.post = post;
        // size stays 0 for type 8 rows and for type 7 rows without a usable image. In that case
        // the image's current height is left untouched.
        ViewGroup.LayoutParams paramsImage = holder.postImage.getLayoutParams();
        int size = 0;


        if(post.type == 7 && post.link != null){
            if(post.link.withPhoto && !post.link.url_image.equals("")){
                // For example, widthPixels 1080 and margins 60 give 1080 * 0.6 - 60 = 588 for a
                // link image. A type 4 picture gets 1080 - 60 = 1020.
                size = (int)(widthPixels * 0.6 ) - margins;
            }
        }else  if( post.type == 4){
            size = widthPixels - margins;
        }
        // Layout params are written only when the height actually changes. This skips the relayout
        // request that setLayoutParams makes when a recycled row already has the right height.
        if(paramsImage.height != size && size > 0){
            paramsImage.height = size;
            holder.postImage.setLayoutParams(paramsImage);
        }

        // The video button and overlay are hidden for every row first. Only the YouTube branch
        // shows them again, so a recycled row never keeps them from an earlier post.
        holder.link_youtube_player_btn.setVisibility(View.GONE);
        holder.link_youtube_player_overlay.setVisibility(View.GONE);

        showNewComentsInfo(post.newComments,holder);
        holder.postCommentsText.setTag(post);
        holder.postImageHelper.setTag(holder);
        holder.postTitle.setTag(post);

        // userName must be non-null, because String.concat throws NullPointerException on a null
        // argument.
        String name = usernameTextHint.concat(post.userName);
		SpannableString styledString = new SpannableString(name);
		// The prefix is 18 characters long, so characters 0 to 17 are grey and the name after them
		// keeps the default text color.
		styledString.setSpan(styleColor, 0, usernameTextHint.length(), 0);
		
		holder.postUserName.setText(styledString);
        holder.postUserName.setTag( post );

        // The post is read from the view's tag at click time. The tag is reset on every bind, so a
        // recycled row opens the profile of the post it currently shows.
        holder.postUserName.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if(v.getTag() != null)
                goToProfile((Post)v.getTag());
            }
        });

        // The listener reads rowHolder.post when clicked, not the post captured here, so it follows
        // rebinding.
        final PostHolder rowHolder = holder;
        holder.postUserImage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                goToProfile(rowHolder.post);
            }
        });

        holder.postMoreOptions.setTag(post);
        holder.postUpvote.setTag(holder);
        
        // The avatar URL is built from a resized form of profile_pic_url. Glide caches the
        // downloaded source on disk.
        String userProfileUrlPic = "http://static.feedhost.example/".concat(ImageUtils.getResizedPath(post.profile_pic_url, 3));
        Glide.with(context).load(userProfileUrlPic).diskCacheStrategy( DiskCacheStrategy.SOURCE).into(holder.postUserImage);

        setCounters(holder, post);
        // userRole 2 gets the admin star level. Any other role shows userStars, and a zero or
        // negative count shows level 0.
        if(post.userRole == 2){
            holder.ratingView.setAdminStarLevel();
        }else if(post.userStars > 0){ 
        	holder.ratingView.setStarLevel(post.userStars);
        }else {
            holder.ratingView.setStarLevel(0);
        }
        
        if(post.isLiked){
            holder.postUpvote.setCompoundDrawablesWithIntrinsicBounds(null,upVoteBlue,null,null);
        }else{
            holder.postUpvote.setCompoundDrawablesWithIntrinsicBounds(null,upVoteGrey,null,null);
        }

        // Type 4 rows hide the link and comment blocks. They use pictureDescription as the title
        // and load the image from a resized picturePath.
        if(post.type == 4 ) {
			holder.postDate.setText(DateUtils.getTimeSpanString(post.pictureDate, new Date().getTime(),1000L ));
            showLinkBlock(false,holder,false);
            showCommentBlock(false,holder,null);

            holder.postTitle.setText(post.pictureDescription);

            showLinkImageBlock(true, holder, false);

            String url = "http://static.feedhost.example/".concat(ImageUtils.getResizedPath(post.picturePath, 2));
        	Glide.with(context).load(url).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.postImage);

        } else if(post.type == 7 && post.link != null) {
			// Link rows take their date from the link object rather than the post. The comment
			// text is cleared and hidden.
			holder.postDate.setText(DateUtils.getTimeSpanString(post.link.linkDate, new Date().getTime(),1000L));

            showCommentBlock(false,holder,null);
            holder.postComment.setText("");
            holder.postComment.setVisibility(View.GONE);

            // The title falls back from the link's own title to url_title, then to empty. Both
            // fields must be non-null, since equals is called on them.
            if(!post.link.title.equals("")){
                holder.postTitle.setText(post.link.title);
            }else if(!post.link.url_title.equals("")){
                holder.postTitle.setText(post.link.url_title);
            }else{
                holder.postTitle.setText("");
            }
            // The returned id must be non-null, because it is compared with equals on the next
            // line.
            String videoId =  StringUtils.getYoutubeVideoId(post.link.url);
            // The YouTube preview needs four things together: videoType 1, a video id found in the
            // url, an image url, and withPhoto. Any other link post falls through to the general
            // link layout.
            if( post.link.videoType == 1 && !videoId.equals("") && !post.link.url_image.equals("") && post.link.withPhoto ){
                showLinkImageBlock(false,holder,false);
                // showLinkBlock sets the subtitle and site name visible, so it has to run before
                // the checks below hide them when they are empty. Calling it afterwards would show
                // empty fields.
                showLinkBlock(true,holder,false);
                holder.postImage.setVisibility(View.VISIBLE);
                Glide.with(context).load(post.link.url_image).diskCacheStrategy( DiskCacheStrategy.SOURCE).into(holder.postImage);

                holder.link_youtube_player_btn.setVisibility(View.VISIBLE);
                holder.link_youtube_player_overlay.setVisibility(View.VISIBLE);

                // The video id is stored on the button's tag. The listener reads it at click time,
                // so a recycled row plays the video of its current post.
                holder.link_youtube_player_btn.setTag(videoId);
                holder.link_youtube_player_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String videoId = (String)v.getTag();

                        // LoopVideoActivity receives the id under the "videoID" extra, then the
                        // calling activity swaps in a fade transition.
                        Intent i = new Intent(context, LoopVideoActivity.class);
                        i.putExtra("videoID", videoId);

                        context.startActivity(i);
                        ((Activity)context).overridePendingTransition(R.anim.view_fade_in, R.anim.view_fade_out);

                    }
                });
                holder.linkNoimageView.setTag(post);
                holder.linkNoimageTitle.setTag(post);
                holder.linkNoimageSubtitle.setTag(post);

                holder.linkNoimageTitle.setText(post.link.url_title);
                if(!post.link.url_description.equals("")){
                    holder.linkNoimageSubtitle.setText(post.link.url_description);
                }else{
                    holder.linkNoimageSubtitle.setVisibility(View.GONE);
                }

                if(!post.link.siteName.equals("")){
                    holder.linkNoImageSitename.setText(post.link.siteName);
                }else{
                    holder.linkNoImageSitename.setVisibility(View.GONE);
                }


            }else {

                // With an image, the link block is shown without the placeholder button, and the
                // image is loaded at widthPixels by the size computed above. Without an image, the
                // placeholder is shown and the image block is hidden.
                if (post.link.withPhoto && !post.link.url_image.equals("")) {
                    showLinkBlock(true, holder, false);
                    showLinkImageBlock(true, holder, false);
                    // showText is false in the next call, so postImageText gets its text here but
                    // its visibility is not changed by this branch.
                    holder.postImageText.setText(post.link.url_title);
                    Glide.with(context).load(post.link.url_image).override(widthPixels, size).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(holder.postImage);
                } else {
                    showLinkBlock(true, holder, true);
                    showLinkImageBlock(false, holder, false);
                }

                holder.linkNoimageView.setTag(post);
                holder.linkNoimageTitle.setTag(post);
                holder.linkNoimageSubtitle.setTag(post);

                holder.linkNoimageTitle.setText(post.link.url_title);
                if (!post.link.url_description.equals("")) {
                    holder.linkNoimageSubtitle.setText(post.link.url_description);
                } else {
                    holder.linkNoimageSubtitle.setVisibility(View.GONE);
                }

                if (!post.link.siteName.equals("")) {
                    holder.linkNoImageSitename.setText(post.link.siteName);
                } else {
                    holder.linkNoImageSitename.setVisibility(View.GONE);
                }
            }
        }else if( post.type ==  8 ){
			// Type 8 rows hide both link parts. showCommentBlock gets the post so it can decide on
			// the read-more label.
			holder.postDate.setText(DateUtils.getTimeSpanString(post.postDate, new Date().getTime(),1000L ));


            showLinkBlock(false,holder,false);
            showLinkImageBlock(false,holder,false);
            showCommentBlock(true, holder, post);

            String t = post.title;
			// title must be non-null. For example, a 150-character title on a post with hasContent
			// becomes its first 120 characters plus " ...", 124 in all. A post without content
			// keeps the full title.
			if(t.length() > 120 && post.hasContent){
				t = t.substring(0, 120).concat(" ...");
			}
            holder.postTitle.setText(t);
        }
        
        return row;
    }

    /**
     * Opens the author's profile, passing the user id, the picture path and the user name as
     * extras. The cast at the end again requires an Activity context.
     */
    private void goToProfile(Post post) {
        Intent i = new Intent(context,UserProfile.class);
        // CLEAR_TOP makes an existing UserProfile in the task come to the front, finishing the
        // activities above it, instead of stacking a new copy.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("USER_ID",post.userId);
        String profileurl = post.profile_pic_url;
        i.putExtra("profile_picture_url",profileurl);
        i.putExtra("profile_username",post.userName);
        context.startActivity(i);
        ((Activity)context).overridePendingTransition(R.anim.right_in, R.anim.left_out);
    }

    /**
     * Negative counts are clamped to 0 before display. Zero comments shows the "add comment" text,
     * 1 shows "1 " plus the singular word, and 5 shows "5 " plus the plural word.
     */
    private void setCounters(PostHolder holder, Post post){

        long numComments  = 0;
        long numLikes = 0;

        numComments = post.commentsCount > 0 ? post.commentsCount : 0 ;
        numLikes = post.likesCount > 0 ? post.likesCount : 0 ;

        String nc;
        if(numComments == 0){
            nc = txtNoComments;
        }else{

            nc = Long.toString(numComments).concat(" ").concat(numComments == 1 ? txtCommentsSingular : txtCommentsPlural);
        }
        holder.postCommentsText.setText(nc);
        holder.postUpvote.setText(Long.toString(numLikes));

    }
    
    /**
     * postComment ends up hidden in every branch. With show true, read-more appears only when a
     * post is given and its hasContent is true, and the post is tagged on both views.
     */
    private void showCommentBlock(boolean show, PostHolder holder, Post post){
        if(show){
            holder.postComment.setVisibility(View.GONE);

            if(post != null){
                holder.postComment.setTag(post);
                holder.postCommentReadMore.setTag(post);
                if(post.hasContent){
                    holder.postCommentReadMore.setVisibility(View.VISIBLE);
                }else{
                    holder.postCommentReadMore.setVisibility(View.GONE);
                }
            }else{
                holder.postCommentReadMore.setVisibility(View.GONE);
            }
        }else{
            holder.postComment.setVisibility(View.GONE);
            holder.postCommentReadMore.setVisibility(View.GONE);
        }
    }

    /**
     * Sets every link view to visible or gone at once. Callers that must hide an empty subtitle or
     * site name have to do so after this call.
     */
    private void showLinkBlock(boolean show, PostHolder holder, boolean showNoLinkImage){
        if(show){
            holder.postBlockLink.setVisibility( View.VISIBLE);
            if(showNoLinkImage){
                holder.linkNoimageView.setVisibility(View.VISIBLE);
            }else{
                holder.linkNoimageView.setVisibility(View.GONE);
            }
            holder.linkNoimageTitle.setVisibility( View.VISIBLE );
            holder.linkNoimageSubtitle.setVisibility( View.VISIBLE );

            holder.linkNoImageSitename.setVisibility( View.VISIBLE );

        }else{
            holder.postBlockLink.setVisibility( View.GONE);
            holder.linkNoimageView.setVisibility(View.GONE);
            holder.linkNoimageTitle.setVisibility( View.GONE);
            holder.linkNoimageSubtitle.setVisibility( View.GONE);

            holder.linkNoImageSitename.setVisibility( View.GONE);
        }
    }

    /**
     * showText true only makes the caption visible, and false leaves it as it was. Hiding the
     * block hides the image, its container and the caption together.
     */
    private void showLinkImageBlock(boolean show, PostHolder holder, boolean showText){
        if(show){
            holder.postImage.setVisibility(View.VISIBLE);
            holder.postImageHelper.setVisibility(View.VISIBLE);
            if(showText){
                holder.postImageText.setVisibility(View.VISIBLE);
            }

        }else{
            holder.postImage.setVisibility(View.GONE);
            holder.postImageHelper.setVisibility(View.GONE);
            holder.postImageText.setVisibility(View.GONE);

        }
    }
    
    /**
     * Shows or hides the new-comments arrow and label together, driven by the post's newComments
     * flag.
     */
    private void showNewComentsInfo( boolean status, PostHolder holder ){
        if(status){
            holder.postNewCommentsArrow.setVisibility( View.VISIBLE );
            holder.postNewComments.setVisibility( View.VISIBLE );
        }else {
            holder.postNewCommentsArrow.setVisibility( View.GONE);
            holder.postNewComments.setVisibility( View.GONE);

        }
    }

    /**
     * Stores the new like state and count on the post and plays the scale-up animation on the
     * label. It then sets the icon and the counter texts, and refreshes the list.
     */
    public void updateLikeComments(PostHolder holder, Post post, boolean isLiked,long likesCount) {

        post.isLiked = isLiked;
        post.likesCount = likesCount;
        holder.postUpvote.startAnimation(mMenuButtonShowAnimation);
        if(post.isLiked){
            holder.postUpvote.setCompoundDrawablesWithIntrinsicBounds(null,upVoteBlue,null,null);
        }else{
            holder.postUpvote.setCompoundDrawablesWithIntrinsicBounds(null,upVoteGrey,null,null);
        }

        // Builds the same counter texts as setCounters, clamping negatives to 0 and using the
        // singular word only for exactly one comment.
        long numComments  = 0;
        long numLikes = 0;

        numComments = post.commentsCount > 0 ? post.commentsCount : 0 ;
        numLikes = post.likesCount > 0 ? post.likesCount : 0 ;

        String nc;
        if(numComments == 0){
            nc = txtNoComments;
        }else{
            nc = Long.toString(numComments).concat(" ").concat(numComments == 1 ? txtCommentsSingular : txtCommentsPlural);
        }
        holder.postCommentsText.setText(nc);
        holder.postUpvote.setText( Long.toString(numLikes));

        // Writes the counters again from the now-updated post, with the same result as the lines
        // above.
        setCounters(holder, post);

        // Makes the list rebind its visible rows through getView, which reapplies the icon and
        // counters from the post fields.
        this.notifyDataSetChanged();

    }
    
    /**
     * Finds a post by id and type and merges new values into it. If the list is empty or nothing
     * matches, nothing changes and nothing is refreshed.
     */
    public void updateCellPost(long postId,int postType,int total_comments,boolean isLiked,boolean mIsSubscribed,long likesCounter, ArrayList<Tag> tags ){
        if(this.data != null && this.data.size() != 0){

            Post post = null;
            for(Post p:this.data){
                // Both id and type must match, and the first match wins, so posts of different
                // types may share an id.
                if(p.id == postId && p.type == postType){
                    post = p;
                    break;
                }
            }

            if(post != null){

                // A negative total_comments leaves the stored count alone.
                if(total_comments >= 0 && post.commentsCount != total_comments){
                    post.commentsCount = total_comments;
                }

                if(post.isSubscribed != mIsSubscribed ) {
                	post.isSubscribed = mIsSubscribed;
                }

                // likesCounter is applied only when the like state flips. With an unchanged state,
                // the stored count is kept even if likesCounter differs.
                if(post.isLiked != isLiked) {
                    post.isLiked = isLiked;
                    post.likesCount = likesCounter;
                }
        // Tags are replaced only on type 4 posts and only when a list is given.
        if(post.type == 4 && tags != null){
            post.tags = tags;
        }
                this.notifyDataSetChanged();
            }

        }
    }

    /**
     * Removes by index, so positions above it shift down by one. An index out of range makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    public void deletePost(final int position){
		data.remove(position);
		notifyDataSetChanged();
    }
    
    /**
     * Rewrites an edited post at the given index. What the two text arguments mean depends on
     * type: for 7 they are the url and the title, for 8 the title and the body text.
     */
    public void updatePost(int comment_position, int type, String mTitleOrLinkText, String mTitleOrPostText, OpenGraphLinkRequest openGraphLinkRequest){
        if(data != null && data.size() > 0){
            Post post = data.get(comment_position);
            if(type == 7){
                if(post.link != null ){
                    post.link.url = mTitleOrLinkText;
                    // An empty title falls back to the title from the OpenGraph result. The other
                    // link fields are copied straight from that result.
                    post.link.title  = mTitleOrPostText.equals("") ? openGraphLinkRequest.title : mTitleOrPostText;
                    post.link.url_image = openGraphLinkRequest.image;
                    post.link.url_title = openGraphLinkRequest.title;
                    post.link.url_description = openGraphLinkRequest.description;
                    post.link.url_video = openGraphLinkRequest.url;
                    post.link.siteName = openGraphLinkRequest.site_name;
                    post.link.withPhoto = openGraphLinkRequest.withImage;
                    post.link.type = openGraphLinkRequest.type;
                    post.link.videoType = openGraphLinkRequest.videoType;
                }
            }else if(type == 8){
                post.title = mTitleOrLinkText;

                // hasContent is only ever set to true here. An empty body leaves the earlier
                // value, so a post that had content keeps its read-more label.
                if(!mTitleOrPostText.equals("")){
                    post.hasContent = true;
                }
            }
            this.notifyDataSetChanged();
        }
    }

    /**
     * Applies a like toggle and new tags to the post at an index, after checking the index is
     * below the list size.
     */
    public void updatePhotoCellPost(int comment_position,boolean isLiked, ArrayList<Tag> tags){

        if(this.data != null && this.data.size() > 0 && comment_position <  this.data.size()){
            Post post = this.data.get(comment_position);

            // The count moves by one only when the state flips. For example, 4 likes with isLiked
            // going from false to true becomes 5, and going back makes it 4.
            if(post.isLiked != isLiked) {
                post.isLiked = isLiked;
                if(isLiked){
                    post.likesCount = post.likesCount + 1;
                }else{
                    post.likesCount = post.likesCount - 1;
                }
            }
            // A null list keeps the current tags.
            if(tags != null){
                post.tags = tags;
            }
            this.notifyDataSetChanged();
        }

    }

    /**
     * Sets the reward-star flag to true and asks the list to rebind its rows.
     */
    public void showRewardStar() {
    	this.showRewardStar = true;
    	this.notifyDataSetChanged();
    }

    /**
     * Only asks the list to rebind its rows. No adapter state is changed first.
     */
    public void changeRewardStarColor() {
        this.notifyDataSetChanged();
    	
    }
}
