package com.tellator.buyplus.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.tellator.buyplus.R;
import com.tellator.buyplus.utils.IMUtils;

/**
 * One full-screen image of an image pager; a tap closes the pager.
 */
public class ImageDetailFragment extends Fragment {
    private static final String KEY_PATH = "path";
    private static final String KEY_REMOTE = "remote";

    /**
     * @param path   an http URL or a local file path
     * @param remote true when the path may be a URL (chat images), false for a local file
     */
    public static ImageDetailFragment newInstance(String path, boolean remote) {
        ImageDetailFragment fragment = new ImageDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        args.putBoolean(KEY_REMOTE, remote);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        ImageView imageView = (ImageView) v.findViewById(R.id.image);
        final ProgressBar loading = (ProgressBar) v.findViewById(R.id.loading);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });
        String path = getArguments().getString(KEY_PATH);
        // Own chat images may still be local paths, so only an http path is loaded from the net.
        String uri = getArguments().getBoolean(KEY_REMOTE) && path.startsWith("http") ? path : "file://" + path;
        ImageLoader.getInstance().displayImage(uri, imageView, IMUtils.getChatImageOptions(), new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loading.setVisibility(View.GONE);
            }
        });
        return v;
    }
}
