package com.calbetec.calbetec.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calbetec.calbetec.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid of the gallery's photo files, by path. Each cell's tag is an ImageHolder with the path, so
 * a click tells which photo was chosen.
 */
public class PhotosImageAdapter extends ArrayAdapter<String> {

    private final Activity context;

    public PhotosImageAdapter(Activity context, ArrayList<String> paths) {
        super(context, R.layout.gallery_image_item_simple, paths);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = convertView;
        ImageHolder holder;
        if (cell == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            cell = inflater.inflate(R.layout.gallery_image_item_simple, parent, false);
            holder = new ImageHolder();
            holder.img = (ImageView) cell.findViewById(R.id.item_img);
            cell.setTag(holder);
        } else {
            holder = (ImageHolder) cell.getTag();
        }

        holder.url = getItem(position);
        Glide.with(context.getApplicationContext())
                .load(new File(holder.url))
                .centerCrop()
                .into(holder.img);
        return cell;
    }

    public static final class ImageHolder {
        /**
         * The photo file's path.
         */
        public String url;
        public ImageView img;
    }
}
