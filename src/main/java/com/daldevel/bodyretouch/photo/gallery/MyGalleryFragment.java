/*
 * Loads every photo with the default grouping, splits the photos into groups and shows the groups
 * in a four-column grid, with a separate layout shown when there are no photos. Loading starts in
 * the constructor and again on each RefreshEvent; the background step replaces the photos and
 * groups fields and the post-execute step hands groups to the adapter.
 */
package com.daldevel.bodyretouch.photo.gallery;

import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import com.daldevel.bodyretouch.GalleryActivity;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.base.BaseFragments;
import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.photo.event.Events;
import com.daldevel.bodyretouch.utils.AllUtils;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyGalleryFragment extends BaseFragments.BaseFragment {

    private RecyclerView recycler;
    private GalleryActivity.GalleryAdapters.GroupAdapter groupAdapter;
    private ArrayList<AllBean.GalleryPhotoBean> photos = new ArrayList<>();
    private ArrayList<AllBean.PhotoGroup> groups = new ArrayList<>();
    private LinearLayout emptyLayout;

    public MyGalleryFragment() {
        // If loading finishes before initViews, onPostExecute skips the adapter, but initViews
        // then builds it from the already loaded groups field and shows the empty state.
        init();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.my_gallery_fragment_layout;
    }

    @Override
    public void initViews(View view) {
        recycler = view.findViewById(R.id.mygallery_rv);
        GridLayoutManager layoutManager = new GridLayoutManager(getHostContext(), 4);
        recycler.setLayoutManager(layoutManager);
        emptyLayout = view.findViewById(R.id.no_photos_layout);
        // Built from whatever groups holds at this point: the initial empty list or an already
        // loaded one.
        groupAdapter = new GalleryActivity.GalleryAdapters.GroupAdapter(groups, getHostContext());
        recycler.setAdapter(groupAdapter);
        updateEmptyState();
    }

    private void init() {
        loadGroups();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void loadGroups() {
        new AsyncTask<Void, Void, ArrayList<AllBean.PhotoGroup>>() {
            @Override
            protected ArrayList<AllBean.PhotoGroup> doInBackground(Void... params) {
                // Runs on a background thread; both fields are replaced with new lists rather than
                // filled in place.
                photos = AllUtils.MediaUtils.loadAllPhotos(getHostContext(), AllUtils.GroupBy.DEFAULT);
                groups = AllUtils.GroupUtils.groupPhotos(getHostContext(), photos);

                return groups;
            }

            @Override
            protected void onPostExecute(ArrayList<AllBean.PhotoGroup> result) {
                super.onPostExecute(result);
                // groupAdapter is set in initViews after emptyLayout, so a non-null adapter also
                // means updateEmptyState can use emptyLayout.
                if (groupAdapter != null) {
                    groupAdapter.setData(groups);
                    updateEmptyState();
                }
            }
        }.execute();
    }

    private void updateEmptyState() {
        // Emptiness is judged from the photos, not the groups, and a null list counts as not
        // empty.
        boolean isEmpty = (photos != null && photos.size() <= 0);
        emptyLayout.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)//在ui线程执行
    public void refleshDataEvent(Events.RefreshEvent event) {
        // Without a host context the reload is skipped.
        if (getHostContext() == null) {
            return;
        }
        loadGroups();
    }
}
