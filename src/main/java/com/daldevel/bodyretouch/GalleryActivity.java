/*
 * Shows a two-page pager of gallery fragments and asks for the image read permission if it is not
 * yet granted. When it is granted, a RefreshEvent goes out on the default EventBus so that
 * registered fragments can reload. The activity must be started with EXTRA_EDITOR holding an
 * editor's class name: openEditor reads it back from the host activity's intent and starts that
 * class with EXTRA_PHOTO set to the tapped photo's path. Back presses go to allGalleryFragment
 * first, and the nested adapters turn albums and date groups into RecyclerView rows.
 */
package com.daldevel.bodyretouch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.photo.event.Events;
import com.daldevel.bodyretouch.photo.gallery.AllGalleryFragment;
import com.daldevel.bodyretouch.photo.gallery.MyGalleryFragment;
import com.daldevel.bodyretouch.photo.holder.AlbumViewHolder;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

/**
 * Picks a photo for the editor named by EXTRA_EDITOR: a pager of the albums and of all photos.
 */
public class GalleryActivity extends FragmentActivity {

    /**
     * Holds a fully qualified class name, as MainActivity puts it with Class.getName(); openEditor
     * passes it to setClassName with this app's package.
     */
    public static final String EXTRA_EDITOR = "editor";
    /**
     * A file path, which EditorActivity decodes with BitmapFactory.decodeFile.
     */
    public static final String EXTRA_PHOTO = "photo";
    /**
     * From API 33 the image-only media permission takes the place of the general storage read
     * permission.
     */
    private static final String READ_IMAGES = Build.VERSION.SDK_INT >= 33
            ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

    /**
     * Made once per activity instance; getItem returns these same objects, and onBackPressed calls
     * allGalleryFragment directly.
     */
    private final AllGalleryFragment allGalleryFragment = new AllGalleryFragment();
    private final MyGalleryFragment myGalleryFragment = new MyGalleryFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        ViewPager pager = findViewById(R.id.view_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // With getCount at 2, position 0 is allGalleryFragment and position 1 is
                // myGalleryFragment.
                return position == 0 ? allGalleryFragment : myGalleryFragment;
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // Titles follow the same split, so allGalleryFragment is the page titled with
                // R.string.albums.
                return getString(position == 0 ? R.string.albums : R.string.all_photos);
            }
        });
        // One permission is requested, so its result is grantResults[0] in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, READ_IMAGES) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{READ_IMAGES}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result array can come back empty when the request is interrupted, so its length is
        // checked before index 0 is read; a denial posts nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().post(new Events.RefreshEvent());
        }
    }

    @Override
    public void onBackPressed() {
        // A true return means the fragment used the press; only on false does the default back
        // handling run.
        if (!allGalleryFragment.handleBack()) {
            super.onBackPressed();
        }
    }

    /**
     * Opens the editor the gallery was started for on the photo at path.
     */
    static void openEditor(Context context, String path) {
        // The cast requires an activity context whose intent carries EXTRA_EDITOR; if the extra is
        // absent, the tap opens nothing.
        String editor = ((Activity) context).getIntent().getStringExtra(EXTRA_EDITOR);
        if (editor != null) {
            // The editor gets the path under EXTRA_PHOTO and finishes itself if that file cannot
            // be decoded.
            context.startActivity(new Intent().setClassName(context, editor).putExtra(EXTRA_PHOTO, path));
        }
    }

    public static class GalleryAdapters {

        /**
         * One row per album, bound by AlbumViewHolder; taps are reported to the listener set
         * through setOnAlbumClickListener.
         */
        public static class AlbumAdapter extends RecyclerView.Adapter<AlbumViewHolder> {
            private final Context context;
            private ArrayList<AllBean.Album> albums;
            private AllGalleryFragment.OnAlbumClickListener listener;

            public AlbumAdapter(Context context, ArrayList<AllBean.Album> albums) {
                this.context = context;
                this.albums = albums;
            }

            /**
             * Keeps the caller's list itself and redraws every row.
             */
            public void setData(ArrayList<AllBean.Album> albums) {
                this.albums = albums;
                notifyDataSetChanged();
            }

            public void setOnAlbumClickListener(AllGalleryFragment.OnAlbumClickListener listener) {
                this.listener = listener;
            }

            @NonNull
            @Override
            public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
                // Made final so the click handler reports the album bound at this position.
                final AllBean.Album album = albums.get(position);
                holder.bind(context, album);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Until a listener is set, a tap on an album does nothing.
                        if (listener != null) {
                            listener.onAlbumSelected(album);
                        }
                    }
                });
            }

            @Override
            public int getItemCount() {
                // A null list shows as no rows.
                return albums == null ? 0 : albums.size();
            }
        }

        /**
         * Each group as a header (view type 1) spanning the whole row, then its photo tiles.
         */
        public static class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
            private static final int TYPE_PHOTO = 0;
            private static final int TYPE_GROUP = 1;
            private final Context context;
            /**
             * A flat list mixing PhotoGroup and GalleryPhotoBean: groups A with photos a1 and a2,
             * and B with b1, become [A, a1, a2, B, b1] at positions 0 to 4.
             */
            private final ArrayList<Object> items = new ArrayList<>();

            public GroupAdapter(ArrayList<AllBean.PhotoGroup> groups, Context context) {
                this.context = context;
                setData(groups);
            }

            /**
             * Copies the groups into rows, so a later change to the list shows only through here.
             */
            public void setData(ArrayList<AllBean.PhotoGroup> groups) {
                // A null list leaves the adapter empty.
                items.clear();
                if (groups != null) {
                    for (AllBean.PhotoGroup group : groups) {
                        items.add(group);
                        items.addAll(group.getPhotos());
                    }
                }
                notifyDataSetChanged();
            }

            @Override
            public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
                super.onAttachedToRecyclerView(recyclerView);
                // The cast requires a GridLayoutManager to be set on the RecyclerView before this
                // adapter is attached.
                final GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
                manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // With a span count of 4, a group header takes all 4 cells of its row, and
                        // each photo takes 1.
                        return getItemViewType(position) == TYPE_GROUP ? manager.getSpanCount() : 1;
                    }
                });
            }

            @Override
            public int getItemViewType(int position) {
                // The type comes from the row object's class, so header rows and photo rows can
                // never be confused.
                return items.get(position) instanceof AllBean.PhotoGroup ? TYPE_GROUP : TYPE_PHOTO;
            }

            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == TYPE_GROUP) {
                    return new AlbumViewHolder.GroupViewHolder(inflater.inflate(R.layout.item_group, parent, false));
                }
                return new AlbumViewHolder.PhotoViewHolder(inflater.inflate(R.layout.item_photo, parent, false));
            }

            @Override
            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                Object item = items.get(position);
                // The holder's class matches the view type chosen in onCreateViewHolder, so the
                // casts below hold.
                if (holder instanceof AlbumViewHolder.GroupViewHolder) {
                    ((AlbumViewHolder.GroupViewHolder) holder).bind(context, position, (AllBean.PhotoGroup) item);
                    return;
                }
                // Any row that is not a group is a photo, because setData adds only these two
                // kinds.
                final AllBean.GalleryPhotoBean photo = (AllBean.GalleryPhotoBean) item;
                ((AlbumViewHolder.PhotoViewHolder) holder).bind(context, photo);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the view's context as the activity that openEditor casts.
                        openEditor(v.getContext(), photo.getPath());
                    }
                });
            }

            @Override
            public int getItemCount() {
                // Counts headers and photos together.
                return items.size();
            }
        }
    }
}
