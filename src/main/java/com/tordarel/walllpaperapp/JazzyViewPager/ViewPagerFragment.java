/*
 * Shows one zoomable wallpaper page, loaded from either a bundled drawable or a URL. getInstance
 * packs the chosen source into the fragment arguments. onCreateView reads it back and checks its
 * type to pick the loader path. It then hands the source to Picasso with a callback that hides the
 * spinner and attaches pinch-zoom once the image is in place.
 */
package com.tordarel.walllpaperapp.JazzyViewPager;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordarel.walllpaperapp.Model.ModelOnline;
import com.tordarel.walllpaperapp.R;
import com.tordarel.walllpaperapp.utils.Utils;
import com.github.ybq.android.spinkit.SpinKitView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewPagerFragment extends Fragment {
    /**
     * Created on the first successful load in this fragment; later successful loads call update on
     * it instead of building a new one.
     */
    PhotoViewAttacher mAttacher;
    private View root;

    /**
     * Stores either a drawable resource id (int) or a URL (String) under the one "image" key.
     * Which one depends on whether the online list is empty. position must be a valid index into
     * that source.
     */
    public static Fragment getInstance(int position, int[] arr, ArrayList<ModelOnline> arrayList) {
        ViewPagerFragment f = new ViewPagerFragment();
        Bundle args = new Bundle();
        if(arrayList.size()<=0) {
            args.putInt("image", arr[position]);
        } else {
            args.putString("image", arrayList.get(position).url);
        }
        f.setArguments(args);
        return f;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root= inflater.inflate(R.layout.fragment_viewpager, container, false);
        Utils.ShowFullAds(getContext());
        final ImageView imgShow = root.findViewById(R.id.imgShow);
        final SpinKitView spin_kit = root.findViewById(R.id.spin_kit);
        // The stored type decides the source: a String means a URL and an Integer means a drawable
        // id. The getString or getInt call below must match how getInstance stored it.
        boolean isOnlineImage=getArguments().get("image") instanceof String;
        if(isOnlineImage){
            Callback imageLoadedCallback = new Callback() {
                @Override public void onSuccess() {
                    spin_kit.setVisibility(View.GONE);
                    if(mAttacher!=null)
                        mAttacher.update();
                    else
                        mAttacher = new PhotoViewAttacher(imgShow);
                }
                // The spinner is hidden on error as well as on success, so a failed load leaves an
                // empty image view rather than a spinner that never stops.
                @Override public void onError() {
                    spin_kit.setVisibility(View.GONE);
                }
            };
            Picasso.with(getContext()).load(getArguments().getString("image")).into(imgShow, imageLoadedCallback);
        } else {
            Callback imageLoadedCallback = new Callback() {
                @Override public void onSuccess() {
                    spin_kit.setVisibility(View.GONE);
                    if(mAttacher!=null)
                        mAttacher.update();
                    else
                        mAttacher = new PhotoViewAttacher(imgShow);
                }
                @Override public void onError() {
                    spin_kit.setVisibility(View.GONE);
                }
            };
            // Only the load source differs from the URL branch; the callback does the same work.
            Picasso.with(getContext()).load(getArguments().getInt("image")).into(imgShow, imageLoadedCallback);
        }
        return root;
    }
}
