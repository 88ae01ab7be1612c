/*
 * Shows the device's albums in a three-column grid and, once one is picked, that album's photos
 * grouped in a four-column grid, switching between the two lists by visibility. Albums and photos
 * load in AsyncTasks whose background steps fill the albums, photos and groups fields and whose
 * post-execute steps hand them to the adapters. Album loading starts in the constructor, before
 * initViews has created any views, and runs again on each RefreshEvent. Photo loading runs on each
 * album selection using albumId, and back handling or hiding the page returns to the album grid.
 */
package com.daldevel.bodyretouch.photo.gallery;

import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.daldevel.bodyretouch.GalleryActivity;
import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.base.BaseFragments;
import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.photo.event.Events;
import com.daldevel.bodyretouch.photo.holder.AppsAddItemSpaceDec;
import com.daldevel.bodyretouch.utils.AllUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AllGalleryFragment extends BaseFragments.BaseFragment {

    private RecyclerView allRecycler;
    private RecyclerView galleryRecycler;
    private GalleryActivity.GalleryAdapters.AlbumAdapter albumAdapter;
    private GalleryActivity.GalleryAdapters.GroupAdapter galleryAdapter;
    private GridLayoutManager galleryLayoutManager;
    private GridLayoutManager allLayoutManager;
    private ArrayList<AllBean.GalleryPhotoBean> photos;
    private ArrayList<AllBean.PhotoGroup> groups;
    private String albumId;
    private View emptyView;

    /**
     * Starts empty so the album adapter has a list before the first load; loadAlbums later
     * replaces the reference, which is why onPostExecute passes the new list on with setData.
     */
    private ArrayList<AllBean.Album> albums = new ArrayList<>();

    public AllGalleryFragment() {
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.all_gallery_fragment_layout;
    }

    @Override
    public void initViews(View view) {
        allRecycler = view.findViewById(R.id.all_gallery_rv);
        allRecycler.addItemDecoration(new AppsAddItemSpaceDec(MyApplication.getApplication()));
        allLayoutManager = new GridLayoutManager(getHostContext(), 3);
        allRecycler.setLayoutManager(allLayoutManager);
        albumAdapter = new GalleryActivity.GalleryAdapters.AlbumAdapter(getHostContext(), albums);
        allRecycler.setAdapter(albumAdapter);
        albumAdapter.setOnAlbumClickListener(new OnAlbumClickListener() {
            @Override
            public void onAlbumSelected(AllBean.Album album) {
                galleryRecycler.setVisibility(View.VISIBLE);
                allRecycler.setVisibility(View.GONE);

                // Null until the first album has been loaded; otherwise the previous album's
                // groups are cleared before the chosen album loads.
                if (groups != null) {
                    groups.clear();
                }
                albumId = album.id;
                loadPhotos();
            }
        });

        galleryRecycler = view.findViewById(R.id.gallery_rv);
        emptyView = view.findViewById(R.id.rl_no_photos);
        galleryLayoutManager = new GridLayoutManager(getHostContext(), 4);
        galleryRecycler.setLayoutManager(galleryLayoutManager);
        updateEmptyState();
    }

    private void loadPhotos() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Runs on a background thread; albumId was assigned just before execute, so this
                // reads the album chosen in the click handler.
                photos = AllUtils.MediaUtils.loadPhotosInAlbum(getHostContext(), albumId);
                groups = AllUtils.GroupUtils.groupPhotos(getHostContext(), photos);

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The group adapter is created on the first album selection, since the groups
                // exist only from then on; later selections reuse it through setData.
                if (galleryAdapter == null) {
                    galleryAdapter = new GalleryActivity.GalleryAdapters.GroupAdapter(groups, getHostContext());
                    galleryRecycler.setAdapter(galleryAdapter);
                } else {
                    galleryAdapter.setData(groups);
                }
            }
        }.execute();
    }

    private void init() {
        loadAlbums();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Leaving the page resets to the album grid; the null checks cover calls made before
        // initViews.
        if (!isVisibleToUser && galleryRecycler != null && allRecycler != null) {
            galleryRecycler.setVisibility(View.GONE);
            allRecycler.setVisibility(View.VISIBLE);
        }
    }

    private void loadAlbums() {
        // False when called from the constructor, before any view exists, so the visibility reset
        // is skipped there.
        if (isAdded()) {
            allRecycler.setVisibility(View.VISIBLE);
            galleryRecycler.setVisibility(View.GONE);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                albums = AllUtils.MediaUtils.loadAlbums(getHostContext());
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Null if the load finishes before initViews; initViews then builds the adapter
                // from the loaded albums field.
                if (albumAdapter != null) {
                    albumAdapter.setData(albums);
                }
                updateEmptyState();
            }
        }.execute();
    }

    private void updateEmptyState() {
        // A null list counts as not empty, so the empty view shows only for a loaded list with no
        // albums.
        boolean isEmpty = (albums != null && albums.size() <= 0);
        if (emptyView != null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refleshDataEvent(Events.RefreshEvent event) {
        // Without a host context the reload is skipped.
        if (getHostContext() == null) {
            return;
        }
        loadAlbums();
    }

    public interface OnAlbumClickListener {
        void onAlbumSelected(AllBean.Album album);
    }

    /**
     * Returns true when it took the back press by going from an album's photos to the album grid,
     * and false when the album grid is already showing, leaving the press to the caller.
     */
    public boolean handleBack() {
        if (galleryRecycler != null && galleryRecycler.getVisibility() == View.VISIBLE) {
            galleryRecycler.setVisibility(View.GONE);
            allRecycler.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }
}
