/*
 * Loads photos from the server and shows them in a grid, optionally above a list of per-category
 * photo counts for an event. The USER_ID, EVENT_ID and PHOTO_CAT extras pick the endpoint, the
 * body sent and which views are shown. getPhotos posts through the MyPhotos task, whose
 * onPostExecute fills the photos, favoritePhotos and categoryCounter lists; the two adapters hold
 * those same lists and are notified afterwards. Tapping a category opens another instance of this
 * activity for that category. Tapping a photo opens LoopDiscussActivity for a result, and a
 * reported deletion removes the photo here and sets this activity's result.
 */
package com.calbetec.calbetec.controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.ImageAdapter;
import com.calbetec.calbetec.adapters.ListCategoryPhotosAdapter;
import com.calbetec.calbetec.classes.Photo;
import com.calbetec.calbetec.connection.JSONResponse;
import com.calbetec.calbetec.connection.PostRequest;
import com.calbetec.calbetec.controllers.loop.LoopDiscussActivity;
import com.calbetec.calbetec.helpers.SharedPreferencesManager;
import com.calbetec.calbetec.utils.Constants;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the ImageAdapter callback so that taps on grid cells arrive in onPhotoCLick.
 */
public class PhotoCategories extends NotifiableActionBarActivity implements ImageAdapter.AdapertCallBack {

    /**
     * Stays -1 unless an EVENT_ID extra is given; -1 means no event, and it decides the endpoint
     * and the request body.
     */
    private long eventId = -1;
    /**
     * Counts kept as strings, in the fixed order favorites, taken by user, taken by friends, taken
     * by everybody else, so that index i matches row i of the category list.
     */
    private ArrayList<String> categoryCounter;
    private ArrayList<Photo> photos;
    private ListView mPhotoListCategoris;
    private GridView mGridViewPhoto;
    /**
     * -1 means no category chosen; values 1 to 4 select favoritePhotos, takenByUser,
     * takenByFriends or takenByEverybodyElse from the response.
     */
    private int photoTypeId = -1;
    private int category;
    private long userId = -1;
    private SwipeRefreshLayout swipe_container;
    private ImageAdapter adapterPics;
    /**
     * Filled only in the event overview; its photos are not added to the grid list and serve only
     * to count favorites and flag matching grid photos.
     */
    private ArrayList<Photo> favoritePhotos;
    private Activity activity;
    private ProgressBar progressBar;
    private RelativeLayout errorLayout;
    private TextView txtError;
    /**
     * Url of the most recently tapped photo; onActivityResult uses it to find the photo to remove,
     * because the returned intent carries only a deletion flag.
     */
    private String lasPhotoTempUrl;
    private ListCategoryPhotosAdapter adapter;
    private RelativeLayout categoryContentLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
        initBlueToolbar();
        setTitle(getResources().getString(R.string.photos));
        initViews();
    }

    private void initViews() {

        // Each extra is read only when present, so a missing one leaves its -1 default in place.
        if (getIntent().getExtras() != null && getIntent().getExtras().get("USER_ID") != null) {
            userId = getIntent().getExtras().getLong("USER_ID");
        }
        if (getIntent().getExtras() != null && getIntent().getExtras().get("EVENT_ID") != null) {
            eventId = getIntent().getExtras().getLong("EVENT_ID");
        }

        if (getIntent().getExtras() != null && getIntent().getExtras().get("PHOTO_CAT") != null) {
            photoTypeId = getIntent().getExtras().getInt("PHOTO_CAT");
        }

        activity = this;
        categoryCounter = new ArrayList<>();
        photos = new ArrayList<Photo>();
        this.favoritePhotos = new ArrayList<Photo>();
        mPhotoListCategoris = (ListView) findViewById(R.id.scrollViewAdminEvent);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        mGridViewPhoto = (GridView) findViewById(R.id.gridViewPhoto);
        swipe_container = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        errorLayout = (RelativeLayout) findViewById(R.id.layoutPhotoError);
        txtError = (TextView) findViewById(R.id.txtPhotoErrorMsg);
        errorLayout.setVisibility(View.GONE);

        swipe_container.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPhotos();
            }
        });

        // The category list is built and shown only for an event with no category chosen, the
        // event overview case.
        if(eventId != -1 && photoTypeId == -1) {
            initListPhotoCategories();
            mPhotoListCategoris.setVisibility(View.VISIBLE);
        }

        // A chosen category or a user id hides the category list.
        if((eventId != -1 && photoTypeId != -1) || userId != -1) {
            mPhotoListCategoris.setVisibility(View.GONE);
        }
        // The grid adapter is created after the request starts; onPostExecute runs on the main
        // thread only after initViews returns, so by then adapterPics exists.
        getPhotos();
        initGridPhotos();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so the toolbar shows no extra items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean handled;

        switch (id) {
            case android.R.id.home:
                finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);

        }
        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Matches the request code passed in goToDisplayPhoto.
            case 2105:
                if (data != null) {
                    if (data.hasExtra("deletePhoto")) {
                        boolean deletePhoto = data.getBooleanExtra("deletePhoto", false);
                        if (deletePhoto) {
                            // Removes the first photo whose url equals the last tapped url; the
                            // break directly after the remove keeps the for-each from advancing
                            // over the modified list, which would throw
                            // ConcurrentModificationException.
                            for (Photo p : photos)
                                if (p.url.equals(lasPhotoTempUrl)) {
                                    photos.remove(p);
                                    break;
                                }
                            adapterPics.notifyDataSetChanged();
                            // Records the new count as this activity's result so the opener can
                            // update its own view.
                            updateNumPhotosOnActivity();
                        }
                    }
                }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the grid adapter's contents when the activity is destroyed.
        clearAdapters();
    }

    public void goBack(View v) {
        finish();
    }

    private void getPhotos() {
        progressBar.setVisibility(View.VISIBLE);

        // The lists are emptied in place rather than replaced, because these same instances were
        // passed to the adapters, which are told at once. On the first call from initViews,
        // adapterPics is still null and the lists are already empty.
        if (adapterPics != null) {
            photos.clear();
            favoritePhotos.clear();
            adapterPics.notifyDataSetChanged();
        }

        if (adapter != null) {
            categoryCounter.clear();
            adapter.notifyDataSetChanged();
        }

        // Endpoint choice, example: EVENT_ID 7 with PHOTO_CAT 2 uses getCategorizedPhotos,
        // PHOTO_CAT alone uses getTaggedAlbum, and neither uses getUserPics.
        String url = Constants.USERS_URL.concat("/getUserPics");

        if (eventId != -1) {
            url = Constants.USERS_URL.concat("/getCategorizedPhotos");
        } else if (photoTypeId != -1) {
            url = Constants.USERS_URL.concat("/getTaggedAlbum");
        }

        PostRequest postRequest = new PostRequest().addPostEntity("sessionId", SharedPreferencesManager.getSessionId(getApplicationContext()));

        // Without an event the userId is sent even when it is still -1 because no USER_ID extra
        // was given.
        if (eventId != -1) {
            postRequest.addPostEntity("eventId", eventId);
        } else {
            postRequest.addPostEntity("userId", userId);
        }
        new MyPhotos(url).execute(postRequest.getPost());
    }

    /**
     * Reports the size of the loaded list, the deleted photo already removed, and the url of the
     * last photo opened from the grid. The caller receives it only if this activity finishes
     * afterwards.
     */
    private void updateNumPhotosOnActivity(){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("photos", photos.size());
        returnIntent.putExtra("lastPhotoUrlDeleted", lasPhotoTempUrl);
        setResult(Activity.RESULT_OK, returnIntent);
    }

    /**
     * Copies the category title resource in order, so title i lines up with categoryCounter entry
     * i and list position i.
     */
    private ArrayList<String> getCategoryTitles(){
        String[] values = getResources().getStringArray(R.array.photos_category);
        ArrayList<String> categotyTitles = new ArrayList<>();
        for (String s : values){
            categotyTitles.add(s);
        }
        return categotyTitles;
    }

    private void initListPhotoCategories() {
        adapter = new ListCategoryPhotosAdapter(this, R.layout.photos_list_categoty_item, getCategoryTitles(), categoryCounter);

        mPhotoListCategoris.setAdapter(adapter);
        mPhotoListCategoris.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row's tag is parsed as the photo count; a missing tag counts as zero and a
                // non-numeric tag would throw NumberFormatException.
                int n_photos = 0;
                if (view.getTag() != null) {
                    n_photos = Integer.parseInt((String) view.getTag());
                }

                // Empty categories ignore taps; positions 0 to 3 map to PHOTO_CAT 1 to 4, for
                // example a tap on row 2 tagged "5" opens category 3, takenByFriends.
                if (n_photos > 0) {
                    switch (position) {
                        case 0:
                            goToPhotoCategory(1);
                            break;
                        case 1:
                            goToPhotoCategory(2);
                            break;
                        case 2:
                            goToPhotoCategory(3);
                            break;
                        case 3:
                            goToPhotoCategory(4);
                            break;
                        default:
                            break;
                    }
                }

            }
        });
    }

    private void initGridPhotos() {

        // The adapter receives the photos list itself, which is why getPhotos and onPostExecute
        // change that list in place and then call notifyDataSetChanged.
        adapterPics = new ImageAdapter(this, R.layout.gallery_image_item_simple, photos, 1);
        mGridViewPhoto.setAdapter(adapterPics);
    }

    private void goToDisplayPhoto(long id) {
        Intent i = new Intent(getApplicationContext(), LoopDiscussActivity.class);
        i.putExtra("PHOTO_ID", id);
        i.putExtra("COMMENT_TYPE", 3);
        // Started for a result so a deletion made in the detail screen comes back to
        // onActivityResult.
        startActivityForResult(i, 2105);
    }

    /**
     * Opens a new instance of this activity with the same event and a category; it is started
     * without a result, so nothing comes back from it.
     */
    private void goToPhotoCategory(int category) {
        Intent i = new Intent(this, PhotoCategories.class);
        i.putExtra("EVENT_ID", eventId);
        i.putExtra("PHOTO_CAT", category);
        startActivity(i);
    }

    private void clearAdapters() {
        if (adapterPics != null) adapterPics.clear();
    }

    @Override
    public void onPhotoCLick(Photo photo) {
        // The url is stored before the detail screen opens, because that is the only way
        // onActivityResult can identify the photo later.
        lasPhotoTempUrl = photo.url;
        goToDisplayPhoto(photo.id);

    }

    /**
     * Fetches off the main thread and yields 1 on a successful response or -1 otherwise; all list
     * and view changes happen in onPostExecute on the main thread.
     */
    private class MyPhotos extends AsyncTask<String, Void, Integer> {
        private final String url;
        private JSONResponse response;

        private MyPhotos(String url) {
            this.url = url;
        }

        /**
         * id, category and url are required and the rest optional; the try block surrounds the
         * whole loop, so a bad entry drops it and every later entry while keeping those already
         * parsed.
         */
        private ArrayList<Photo> processPhotos(JSONArray pics, boolean isFavorited) {
            ArrayList<Photo> p = new ArrayList<Photo>();
            Photo photo;

            try {
                if (pics.length() > 0) {
                    JSONObject pic;
                    for (int i = 0; i < pics.length(); i++) {
                        pic = pics.getJSONObject(i);
                        photo = new Photo();
                        photo.id = pic.getLong("id");
                        photo.category = pic.getInt("category");
                        if (pic.has("dateadded")) photo.dateAdded = pic.getLong("dateadded");
                        if (pic.has("isFavorite")) photo.isFavorite = pic.getBoolean("isFavorite");
                        if (pic.has("privacy")) photo.privacy = pic.getInt("privacy");
                        // Photos from the favorites array are flagged favorite whatever their own
                        // isFavorite field says.
                        if (isFavorited) photo.isFavorite = true;
                        photo.url = pic.getString("url");
                        p.add(photo);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
            return p;
        }

        @Override
        protected Integer doInBackground(String... params) {

            // params[0] is the request body built by PostRequest.getPost in getPhotos; the
            // response is kept in a field for onPostExecute.
            response = JSONResponse.newPost(url, params[0]);
            return (response.isSuccessfull()) ? 1 : -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (result == 1) {
                try {
                    JSONObject pics;
                    JSONArray favoritePhotos;
                    JSONArray takenByUser;
                    JSONArray takenByFriends;
                    JSONArray takenByEverybodyElse;
                    JSONObject res = response.getObjectResponse();

                    // Two response shapes are handled: a flat "pics" array, or a "Photos" object
                    // holding the four category arrays.
                    if (res.has("pics")) {
                        photos.addAll(processPhotos(res.getJSONArray("pics"),false));
                    } else if (res.has("Photos")) {
                        pics = res.getJSONObject("Photos");

                        if (pics != null) {

                            // Overview mode appends exactly four counters, using "0" for a missing
                            // array so positions stay aligned; for example 3 favorites and 2 user
                            // photos with the rest missing gives ["3","2","0","0"].
                            if (photoTypeId == -1) {
                                if (pics.has("favoritePhotos")) {
                                    favoritePhotos = pics.getJSONArray("favoritePhotos");
                                    PhotoCategories.this.favoritePhotos.addAll(processPhotos(favoritePhotos, true));
                                    favoritePhotos = pics.getJSONArray("favoritePhotos");
                                    categoryCounter.add("" + favoritePhotos.length());
                                } else {
                                    categoryCounter.add("0");
                                }
                                if (pics.has("takenByUser")) {
                                    takenByUser = pics.getJSONArray("takenByUser");
                                    photos.addAll(processPhotos(takenByUser, false));
                                    categoryCounter.add("" + takenByUser.length());
                                } else {
                                    categoryCounter.add("0");
                                }

                                if (pics.has("takenByFriends")) {

                                    takenByFriends = pics.getJSONArray("takenByFriends");
                                    photos.addAll(processPhotos(takenByFriends, false));
                                    categoryCounter.add("" + takenByFriends.length());

                                } else {
                                    categoryCounter.add("0");
                                }

                                if (pics.has("takenByEverybodyElse")) {

                                    takenByEverybodyElse = pics.getJSONArray("takenByEverybodyElse");
                                    photos.addAll(processPhotos(takenByEverybodyElse, false));
                                    categoryCounter.add("" + takenByEverybodyElse.length());

                                } else {
                                    categoryCounter.add("0");
                                }


                                // Mark every photo that also appears among the favorites
                                for (Photo p : photos)
                                    for (Photo fp : PhotoCategories.this.favoritePhotos)
                                        if (p.id == fp.id) {
                                            p.isFavorite = true;
                                            break;
                                        }


                            } else {
                                // Category mode fills only the grid list and adds no counters; an
                                // unknown category value loads nothing.
                                switch (photoTypeId) {
                                    case 1:
                                        if (pics.has("favoritePhotos")) {
                                            PhotoCategories.this.photos.addAll(processPhotos(pics.getJSONArray("favoritePhotos"), true));
                                        }
                                        break;
                                    case 2:
                                        if (pics.has("takenByUser")) {
                                            photos.addAll(processPhotos(pics.getJSONArray("takenByUser"), false));
                                        }
                                        break;

                                    case 3:
                                        if (pics.has("takenByFriends")) {
                                            photos.addAll(processPhotos(pics.getJSONArray("takenByFriends"), false));
                                        }
                                        break;

                                    case 4:
                                        if (pics.has("takenByEverybodyElse")) {
                                            photos.addAll(processPhotos(pics.getJSONArray("takenByEverybodyElse"), false));
                                        }
                                        break;

                                    default:
                                        break;
                                }
                            }
                        }
                    }

                    // Both adapters are notified only after all lists are filled, and each only if
                    // it was created.
                    if (adapterPics != null) {
                        adapterPics.notifyDataSetChanged();
                    }

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(activity, R.string.err_default, Toast.LENGTH_LONG).show();
                }
            } else {
                System.out.println("ERROR_>>>>>>>");
                Toast.makeText(activity, R.string.err_default, Toast.LENGTH_LONG).show();
            }

            // Runs after success and after failure, so the spinner and the swipe refresh indicator
            // always stop.
            progressBar.setVisibility(View.GONE);
            swipe_container.setRefreshing(false);

            // Also fires after an error, so the error toast and the no-photos toast can both
            // appear.
            if(photos.size() == 0){
                Toast.makeText(activity, R.string.msg_no_photos_to_show, Toast.LENGTH_LONG).show();
            }
        }
    }
}
