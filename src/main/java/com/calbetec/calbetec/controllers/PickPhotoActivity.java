/*
 * Shows the device's gallery photos in a three-column grid and returns the chosen image path as
 * FILE_PICTURE_KEY. GetLastPhotosTaken loads every photo path into mAllPhotos in the background.
 * ProcessQueryPhotosTaken then copies 50-item windows of it into mPhotosList, and the scroll
 * listener starts each next window. A grid tap, the system picker or the home button sets
 * mChosenPhoto and finishes with RESULT_OK. Two recursive directory walks collect folder names
 * into allDirectories and mPhotoFoldersList.
 */
package com.calbetec.calbetec.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.calbetec.calbetec.R;
import com.calbetec.calbetec.adapters.PhotosImageAdapter;
import com.calbetec.calbetec.utils.ImageUtils;
import com.calbetec.calbetec.views.NotifiableActionBarActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class PickPhotoActivity extends NotifiableActionBarActivity {

    private PhotosImageAdapter mPhotosImageAdapter;
    /**
     * mAllPhotos holds every gallery path; mPhotosList is given to the adapter and grows by one
     * page at a time.
     */
    private ArrayList<String> mPhotosList,mPhotoFoldersList,mAllPhotos;
    private String mChosenPhoto = "";
    private ArrayList<String> allDirectories = new ArrayList<String>();
    /**
     * Counts the single folders that getAllPhotoFolders visits.
     */
    private int counter = 0;
    /**
     * mFromIndex and mToIndex form the half-open window of mAllPhotos last asked for; each scroll
     * trigger moves both by 50.
     */
    private int mFromIndex = 0;
    /**
     * The paging task in flight; null lets the scroll listener start another. It is cleared only
     * when a page returns items.
     */
    private ProcessQueryPhotosTaken task_process_photos = null;
    private int mToIndex = 50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_photo);

        initBlueToolbar();
        setTitle("Pick a Photo");

        GridView mGridViewPhotos = (GridView) findViewById(R.id.gridViewPhotos);
        mGridViewPhotos.setNumColumns(3);

        if (mPhotosList == null) {
            mPhotosList = new ArrayList<String>();
        }

        if (mPhotoFoldersList == null) {
            mPhotoFoldersList = new ArrayList<String>();
        }

        // The first page is queued only after this load finds at least one photo.
        new GetLastPhotosTaken().execute("");

        // The adapter is given mPhotosList itself, and pages are appended to that same list before
        // notifyDataSetChanged.
        mPhotosImageAdapter = new PhotosImageAdapter(this, mPhotosList);
        mGridViewPhotos.setAdapter(mPhotosImageAdapter);
        mGridViewPhotos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onChoosePhoto(view, position, id);
            }
        });

        mGridViewPhotos.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True once the end of the visible range passes half the loaded items. Example:
                // with 50 loaded, first 11 and 15 visible gives 26 > 25.
                boolean loadMore = (firstVisibleItem+visibleItemCount > (totalItemCount/2) ) ? true : false;

                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Starts a page when no task runs and loadMore holds, or whenever the last item is
                // on screen. With 0 items neither holds, so nothing is asked for before mAllPhotos
                // is set. After an empty page the task stays set, so only reaching the bottom
                // starts another.
                if  ((task_process_photos==null && loadMore) || (lastInScreen == totalItemCount && totalItemCount>0) ){
                    mFromIndex += 50;
                    mToIndex +=50;
                    task_process_photos = new ProcessQueryPhotosTaken(mFromIndex ,mToIndex);
                    task_process_photos.execute();
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pick_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                setActivityResult();
                finish();
                break;
            case R.id.action_change_photos_folder:
                selectPhotosFolder();
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the picker from selectPhotosFolder. Its URI becomes a file path, or
        // its string form when ImageUtils.getPath returns null, and the activity finishes at once.
        if (resultCode == Activity.RESULT_OK && data != null){
            switch (requestCode){
                case 1:
                    Uri mImageCaptureUri = data.getData();
                    mChosenPhoto = ImageUtils.getPath(this, mImageCaptureUri);
                    if (mChosenPhoto == null)
                        mChosenPhoto = mImageCaptureUri.toString();
                    setActivityResult();
                    finish();
                    break;
            }
        }
    }

    private void onChoosePhoto(View view,int position,long id){
        // The tapped cell's holder supplies the path, and any pending paging task is cancelled
        // before finishing.
        PhotosImageAdapter.ImageHolder imageHolder = (PhotosImageAdapter.ImageHolder)view.getTag();
        if (imageHolder != null){
            if (task_process_photos != null) {
                task_process_photos.cancel(true);
                task_process_photos = null;
            }
            mChosenPhoto = imageHolder.url;
            setActivityResult();
            finish();
        }
    }

    /**
     * Always RESULT_OK, so leaving by home returns the empty default path when nothing was chosen.
     */
    private void setActivityResult(){
        Intent i = new Intent();
        i.putExtra("FILE_PICTURE_KEY", mChosenPhoto );
        setResult(Activity.RESULT_OK, i);
    }

    private void selectPhotosFolder(){
        // Opens the system chooser for any image type under request code 1.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.text_choose_existing_photo)), 1);
        overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    /**
     * Depth-first walk that adds subfolder names, not full paths, to allDirectories, so equal
     * names in different places appear twice. Names containing "Android", "cache", "temp" or "tmp"
     * (case-sensitive), hidden folders and dot names are skipped with their subtrees, and
     * listFiles returning null ends that branch.
     */
    public void listAllDirectories(String path)
    {
        File tempfile = new File(path);
        File[] files = tempfile.listFiles(new FilenameFilter() {

            @Override
            public boolean accept(File dir, String name) {
                File check = new File(dir, name);
                return check.isDirectory() &&
                        !name.contains("Android") &&
                        !name.contains("cache") &&
                        !name.contains("temp") &&
                        !name.contains("tmp") &&
                        !check.isHidden() &&
                        !name.startsWith(".");

            }
        });

        if (files != null) {
            for (File checkFile : files) {
                if (checkFile.isDirectory()) {
                    allDirectories.add(checkFile.getName());
                    listAllDirectories(checkFile.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Splits the array in halves until one folder is left. For example, 5 folders become 2 and 3.
     * rootFolders must be non-empty, which is why the recursion below checks subFolders.length > 0.
     */
    private void getAllPhotoFolders(File[] rootFolders){
        int n = rootFolders.length;

        // Leaf case: the single folder is counted, its photos are listed, it is recorded and then
        // descended into.
        if ( n== 1) {
            System.out.println("XXXX inFileinFileinFile: " + rootFolders[0]);

            counter = counter + 1;

            final File[] photos = rootFolders[0].listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String name) {
                    File check = new File(dir, name);
                    // Matching is by case-sensitive substring, so "a.jpg.bak" counts and "A.JPG"
                    // does not.
                    return  (name.contains(".jpeg") || name.contains(".jpg") ) &&
                            !name.contains("cache") &&
                            !name.contains("temp") &&
                            !name.contains("tmp") &&
                            !check.isHidden() &&
                            !name.startsWith(".");

                }
            });

            if (photos.length > 0) {
                // The folder's name, not its path, is added once if it directly holds at least one
                // match.
                mPhotoFoldersList.add(rootFolders[0].getName());
            }

            System.out.println("XXXX photos.length: " + photos.length);



            if (rootFolders[0].isDirectory()) {
                final File[] subFolders = rootFolders[0].listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String name) {
                        File check = new File(dir, name);
                        return  check.isDirectory() &&
                                !name.contains("Android") &&
                                !name.contains("cache") &&
                                !name.contains("temp") &&
                                !name.contains("tmp") &&
                                !check.isHidden() &&
                                !name.startsWith(".");

                    }
                });


                System.out.println("XXXX newwwwwww directories: " + subFolders.length);

                // Subfolders pass the same name filter as in listAllDirectories.
                if (subFolders.length > 0) {
                    getAllPhotoFolders(subFolders);
                }
            }
        }else{
            // split the folders into two halves and process each recursively
            int leftIndex = 0; int rightIndex = 0;
            // The right half takes the extra item when n is odd, so 7 folders give 3 and 4, and 3
            // gives 1 and 2. Left runs before right, so folders are visited in array order.
            int half = n/2;

            int odd = n % 2;
            final File[] leftFolders = new File[half];
            final File[] rightFolders = new File[(odd==1)? half+1:half];
            for (File folder :rootFolders) {
                if (leftIndex < half) {
                    leftFolders[leftIndex] = folder;
                    leftIndex++;
                } else {
                    rightFolders[rightIndex] = folder;
                    rightIndex++;
                }
            }
            getAllPhotoFolders(leftFolders);
            getAllPhotoFolders(rightFolders);
        }

    }



    /**
     * Copies one window of mAllPhotos into a new list on a background thread.
     */
    private class ProcessQueryPhotosTaken extends AsyncTask<Void, Void, ArrayList<String>> {

        private final int from;
        private final int to;

        public ProcessQueryPhotosTaken(int from, int to ){
                this.from = from;
                this.to = to;
        }

        @Override
        protected ArrayList<String> doInBackground(Void... params) {
            ArrayList<String> page = new ArrayList<String>();
            int to =  this.to;
            // The upper bound is clamped to the list size. For 120 photos the window [100,150)
            // gives 20 items, and a start at or past the size gives an empty page.
            if (this.to >= mAllPhotos.size())
                to = mAllPhotos.size();

            for(int i= this.from; i<to; i++){
                page.add(mAllPhotos.get(i));
            }
            return page;
        }

        @Override
        protected void onPostExecute(ArrayList<String> page) {
            super.onPostExecute(page);
            if (page.size() > 0){

                // Only non-empty pages are appended, and only then is the task reference cleared.
                mPhotosList.addAll(page);
                mPhotosImageAdapter.notifyDataSetChanged();
                task_process_photos = null;

            }
        }
    }


    private class GetLastPhotosTaken extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            return ImageUtils.getPhotosFromGallery(getContentResolver(), params[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> photos) {
            super.onPostExecute(photos);
            // An empty gallery leaves mAllPhotos null and starts no paging.
            if (photos.size() > 0){
                mAllPhotos = photos;
                task_process_photos = new ProcessQueryPhotosTaken(mFromIndex,mToIndex);
                task_process_photos.execute();

            }
        }
    }
}
