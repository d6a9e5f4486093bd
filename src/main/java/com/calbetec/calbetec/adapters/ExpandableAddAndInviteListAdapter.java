/*
 * Feeds an expandable list of friends grouped under header titles, where each title maps to its
 * list of Friend entries, and lets the rows be narrowed by a name search. getGroupView and
 * getChildView build rows through view holders so recycled rows are reused. Child rows show
 * initials for phone contacts or a loaded round photo for app users. The filter saves the child
 * map in allItemsArray the first time it runs, then rewrites the caller's child map in place with
 * the matches and refreshes the list. remove deletes an entry from the shown list and, by id, from
 * that saved copy.
 */
package com.calbetec.calbetec.adapters;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;
import com.calbetec.calbetec.classes.Friend;
import com.calbetec.calbetec.controllers.profile.UserProfile;
import com.calbetec.calbetec.utils.CircleTransform;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.utils.StringUtils;
import com.calbetec.calbetec.views.ContactRoundedView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.codec.Charsets;

public class ExpandableAddAndInviteListAdapter extends BaseExpandableListAdapter implements Filterable {
	
	private Context _context;
    private List<String> _listDataHeader; // header titles
    private HashMap<String, ArrayList<Friend>> _listDataChild;// child data keyed by header title
    private int _header_layout;
    private int _item_layout;
    private LayoutInflater infalInflater;
    private ModelFilter filter;
    /**
     * Unfiltered copy of the child map. It stays empty until the first filter pass, after which it
     * holds the same list objects the caller passed in, so the filter can restore every entry.
     */
    private HashMap<String, ArrayList<Friend>> allItemsArray;

    /**
     * Keeps references to the caller's header list and child map rather than copies, so the
     * filter's in-place changes to the child map are seen by the caller too.
     */
    public ExpandableAddAndInviteListAdapter(Context context, List<String> listDataHeader,
    		HashMap<String, ArrayList<Friend>> listChildData, int header_layout, int item_layout) {
        this._context = context;
        this._listDataHeader = listDataHeader;
        this._listDataChild = listChildData;
        this._header_layout = header_layout;
        this._item_layout = item_layout;
        this.infalInflater = (LayoutInflater) _context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.allItemsArray = new HashMap<String, ArrayList<Friend>>();
    }

    /**
     * Returns null when either collection is null or the title is empty; otherwise it looks up the
     * group's list by title. It relies on getChildrenCount giving 0 for titles with no list, so
     * the list view never asks for their children.
     */
    @Override
    public Object getChild(int groupPosition, int childPosititon) {
    	if (this._listDataChild != null && this._listDataHeader != null) {
        	String group = this._listDataHeader.get(groupPosition);
        	if (group != null && !group.equals(""))
        		return this._listDataChild.get(group).get(childPosititon);
    	}
        
		return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Fills one friend row. Because rows are recycled, each branch sets the visibility of the
     * photo, initials and contact views again, so nothing from an earlier friend stays shown.
     */
    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
    	
    	final Friend friend = (Friend) getChild(groupPosition, childPosition);
    	ViewHolder holder;
        if (convertView == null) {
        	holder = new ViewHolder();
        	convertView = infalInflater.inflate(this._item_layout, null);
        	holder.profilePhotoLayout = (RelativeLayout)convertView.findViewById(R.id.relativeLayout1);
        	holder.profilePhoto = (ImageView)convertView.findViewById(R.id.imageViewProfile);
        	holder.lblFriendName = (TextView)convertView.findViewById(R.id.lblFriendName);
            holder.btnInviteFriend = (ImageButton)convertView.findViewById(R.id.btnInviteFriend);
            holder.imageViewProfile_contact = (ContactRoundedView)convertView.findViewById(R.id.imageViewProfile_contact);
            holder.initial_name_contact = (TextView)convertView.findViewById(R.id.initial_name_contact);
            convertView.setTag(holder);
        } else {
        	holder = (ViewHolder) convertView.getTag();
        }
        
        // A null friend, as for an empty title, hides the row instead of failing.
        if (friend == null) {
        	convertView.setVisibility(View.GONE);
        } else {
        	convertView.setVisibility(View.VISIBLE);
        	
        	holder.groudpPosition = groupPosition;
        	holder.position = childPosition;
        	// Round-trips the name through the default charset and UTF-8; on Android, whose
        	// default charset is UTF-8, this yields the same text.
        	String name = new String(friend.name.getBytes(), Charsets.UTF_8 );
        	holder.lblFriendName.setText(name);
        	// The button carries the holder as its tag, so a click handler can reach the friend
        	// and its group and child positions from the view alone.
        	holder.btnInviteFriend.setTag(holder);
        	holder.friend = friend;
        	holder.row = convertView;
        	
        	if (friend.isPhoneContact) {
        		// Initials are the upper-cased first letter of the first word plus the first
        		// letter of the second word, as written. For example, "Anna Smith" gives "AS",
        		// "Anna smith" gives "As", "Anna 2nd" gives "A", and a single word or a blank name
        		// hides the initials.
        		StringTokenizer nameTokenizer = new StringTokenizer(name, " "); 
        		Character f_initial = nameTokenizer.hasMoreTokens() ? nameTokenizer.nextToken().charAt(0) : ' ';
        		if (Character.isLetter(f_initial)) {
        			String last = "";
        			if (nameTokenizer.hasMoreTokens()) {
        				Character l_initial = nameTokenizer.nextToken().charAt(0);
        				if (Character.isLetter(l_initial)) {
                			last = l_initial.toString();
                		}
            			String initial = f_initial.toString().toUpperCase() + last;
            			
            			holder.initial_name_contact.setVisibility(View.VISIBLE);
            			holder.initial_name_contact.setText(initial); 
            		} else {
            			holder.initial_name_contact.setText("");
            			holder.initial_name_contact.setVisibility(View.GONE);
        			}
        			
        		} else {
        			holder.initial_name_contact.setText("");
        			holder.initial_name_contact.setVisibility(View.GONE);
        		}
        		
        		// Phone contacts use the rounded contact view and the contact invite icon; app
        		// users get the photo and the user invite icon.
        		holder.profilePhoto.setVisibility(View.GONE);
        		holder.imageViewProfile_contact.setVisibility(View.VISIBLE);
        		holder.btnInviteFriend.setImageDrawable(_context.getResources().getDrawable(R.drawable.invite_selector_contact));
        	} else {
        		holder.profilePhoto.setVisibility(View.VISIBLE);
        		holder.imageViewProfile_contact.setVisibility(View.GONE);
        		holder.initial_name_contact.setVisibility(View.GONE);
        		holder.btnInviteFriend.setImageDrawable(_context.getResources().getDrawable(R.drawable.invite_selector_user));
        		// An empty imagePath skips loading. Otherwise the path becomes a resized thumbnail
        		// path appended to the image host, and Glide crops the picture and shapes it into
        		// a circle before showing it.
        		if (!friend.imagePath.equals("")) {
                	holder.profilePhotoLayout.setVisibility(View.VISIBLE);
                	String thumbPath = ImageUtils.getResizedPath(friend.imagePath, 3);
                	String userProfileUrlPic = "http://static.images.example/".concat(thumbPath);

                	Glide.with(_context).load(userProfileUrlPic)
                		.centerCrop()
                		.transform(new CircleTransform(_context))
                		.crossFade()
                		.into(holder.profilePhoto);
                } else {
                	// No picture: the earlier friend's load is cancelled and its picture cleared.
                	Glide.clear(holder.profilePhoto);
                }
        	}
        }
        
		return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
    	int result = 0;
    	// Returns 0 while either collection is null or empty, and for a group with no entry (no
    	// match when filtered).
    	if (this._listDataHeader != null && this._listDataChild != null && 
    			this._listDataChild.size() > 0 && this._listDataHeader.size() > 0 &&
    			this._listDataChild.get(this._listDataHeader.get(groupPosition)) != null)
    		result = this._listDataChild.get(this._listDataHeader.get(groupPosition)).size();
        return result;
    }

    @Override
    public Object getGroup(int groupPosition) {
    	return this._listDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this._listDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Reuses the recycled header view when one is given and only sets its title text.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        String headerTitle = (String) getGroup(groupPosition);
        HeaderViewHolder holder;
        
        if (convertView == null) {
        	holder = new HeaderViewHolder();
        	// Inflating with the parent but without attaching lets the header layout's parameters
        	// apply while the list view stays in charge of adding the row.
        	convertView = infalInflater.inflate(this._header_layout, parent, false);
        	holder.text = (TextView) convertView.findViewById(R.id.group);
        	convertView.setTag(holder);
        } else {
        	holder = (HeaderViewHolder) convertView.getTag();
        }

        holder.text.setText(headerTitle);
        return convertView;
    }

    /**
     * False because ids are positions, which shift after remove or a filter pass.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
    
    /**
     * Deletes the child at the given position from the shown group. When a saved unfiltered copy
     * exists, it also deletes the first entry with the same id from that copy, so the friend does
     * not come back when the search is cleared. A position past the end of the group changes
     * nothing and skips the refresh.
     */
    public void remove(int groupPosition, int childPosititon, long id) {
    	String group = this._listDataHeader.get(groupPosition);
    	if (this._listDataChild.get(group).size() > childPosititon) {
    		this._listDataChild.get(group).remove(childPosititon);
    		
    		// Before any filtering allItemsArray is empty and only the shown list changes. With no
    		// search active, both maps hold the same list objects, so this id search finds nothing
    		// left to remove unless another entry shares the id.
    		if (this.allItemsArray.size() > 0 && this.allItemsArray.containsKey(group)) {
    			for (int i = 0; i < this.allItemsArray.get(group).size(); i++) {
    				Friend f = this.allItemsArray.get(group).get(i);
    				if (id == f.id) {
    					this.allItemsArray.get(group).remove(i);
    					break;
    				}
    			}
    		}
    		
    		notifyDataSetChanged();
    	}
    }
    
    /**
     * Cached child-row views plus the row's positions and friend, stored as the tag of both the
     * row and its invite button.
     */
    public class ViewHolder {
    	public int groudpPosition;
    	public int position;
    	public View row;
    	public Friend friend;
    	public TextView lblFriendName;
    	public ImageButton btnInviteFriend;
    	public ImageView profilePhoto;
    	public RelativeLayout profilePhotoLayout;
    	public ContactRoundedView imageViewProfile_contact;
    	public TextView initial_name_contact;
    }
    
    class HeaderViewHolder {
    	TextView text;
    }
    
    /**
     * Created once on first request and reused for every later search.
     */
    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new ModelFilter();
        }
        return filter;
    }

    private void goToProfile(long id) {
    	Intent i = new Intent(this._context, UserProfile.class);
    	i.putExtra("USER_ID", id);
    	this._context.startActivity(i);    	
	}
    
    /**
     * Span that draws its text in the link colour but without an underline.
     */
    public class NonUnderlinedClickableSpan extends ClickableSpan {
        /**
         * Update the text attributes to make link non underlined
         */
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
        @Override
        public void onClick(View widget) {

        }
    }
    
    /**
     * Matches friends whose lower-cased name contains the lower-cased search text; for example,
     * "an" matches "Anna Smith". Filter runs performFiltering on a worker thread and
     * publishResults on the UI thread.
     */
    private class ModelFilter extends Filter {
    	@Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // The first pass copies the current child map, which is then still unfiltered, into
            // allItemsArray. Every later pass searches that copy, not the already narrowed map.
            if (allItemsArray.size() == 0){
                allItemsArray.putAll(_listDataChild);
            }
            CharSequence sequence = StringUtils.toLowerCase(constraint.toString());
            final FilterResults result = new FilterResults();
            if (sequence != null && sequence.toString().length() > 0) {
                HashMap<String, ArrayList<Friend>> filteredList = new HashMap<String, ArrayList<Friend>>();
                // Walks groups in header order. The header list itself is never filtered, so
                // groups with no match stay visible and show zero children.
                final int l = _listDataHeader.size();
                
                for (int i = 0; i < l; i++) {
                	for (Friend f : allItemsArray.get(_listDataHeader.get(i))) {
                		String name = StringUtils.toLowerCase(f.name);
	                    if (name.contains(sequence)) {
	                        if (filteredList.containsKey(_listDataHeader.get(i)))
	                        	filteredList.get(_listDataHeader.get(i)).add(f);
	                        else {
	                        	ArrayList<Friend> filtereditems = new ArrayList<Friend>();
	                        	filtereditems.add(f);
	                        	filteredList.put(_listDataHeader.get(i), filtereditems);
	                        }
	                    }
                	}
                }
                
                // count is the number of groups with at least one match, not the number of
                // friends; matches in two of three groups give 2.
                result.count = filteredList.size();
                result.values = filteredList;
            } else {
                // An empty search hands back the saved copy itself, restoring every entry.
                result.values = allItemsArray;
                result.count = allItemsArray.size();
            }

            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        	try {
        		_listDataChild.clear();
                _listDataChild.putAll((HashMap<String, ArrayList<Friend>>) results.values);
                notifyDataSetChanged();	
        	} catch (Exception e) {}
        }

    }
}
