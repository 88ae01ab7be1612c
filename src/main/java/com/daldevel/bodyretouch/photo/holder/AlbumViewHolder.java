/*
 * View holders for the gallery lists: an album cell with a rounded cover image and a name followed
 * by its photo count, a group header that shows the group name, and a photo cell with a rounded
 * image loaded from the photo's path. Both image binds use Glide with 6 dp rounded corners, a
 * placeholder drawable and a smaller thumbnail request shown first.
 */
package com.daldevel.bodyretouch.photo.holder;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.daldevel.bodyretouch.MyApplication;
import com.daldevel.bodyretouch.R;
import com.daldevel.bodyretouch.bean.AllBean;
import com.daldevel.bodyretouch.utils.AllUtils;

public class AlbumViewHolder extends RecyclerView.ViewHolder {

    private final ImageView cover;
    private final TextView nameText;

    public AlbumViewHolder(@NonNull View itemView) {
        super(itemView);
        // The album and photo holders both look up R.id.iv_gall, so their item layouts share that
        // image id.
        this.cover = itemView.findViewById(R.id.iv_gall);
        this.nameText = itemView.findViewById(R.id.tv_gall_name);
    }

    public void bind(Context context, AllBean.Album album) {
        // The 6 dp value goes through dp2px with the application context rather than the context
        // passed to bind.
        RoundedCorners roundedCorners = new RoundedCorners(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 6.0F));
        RequestOptions options = RequestOptions.bitmapTransform(roundedCorners)
                .placeholder(R.drawable.bg_color);
        // thumbnail(0.1f) requests a version at a tenth of the target size, shown until the full
        // image is ready.
        Glide.with(context).asBitmap()
                .apply(options)
                .thumbnail(0.1f)
                .load(album.getCover()).into(cover);
        // For example, an album named Camera with 12 photos shows as "Camera(12)".
        nameText.setText(album.name + "(" + album.count + ")");
    }

    public static class GroupViewHolder extends RecyclerView.ViewHolder {

        private final TextView groupName;

        public GroupViewHolder(@NonNull View itemView) {
            super(itemView);
            groupName = itemView.findViewById(R.id.tv_group_name);
        }

        public void bind(Context context, int position, AllBean.PhotoGroup group) {
            groupName.setText(group.getName());
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {

        private final ImageView image;

        public PhotoViewHolder(@NonNull View itemView) {
            super(itemView);
            this.image = itemView.findViewById(R.id.iv_gall);
        }

        public void bind(Context context, AllBean.GalleryPhotoBean bean) {
            // Same rounding and placeholder as the album cover, with the image loaded from
            // bean.getPath().
            RoundedCorners roundedCorners = new RoundedCorners(AllUtils.DensityUtils.dp2px(MyApplication.getApplication(), 6.0F));
            RequestOptions options = RequestOptions.bitmapTransform(roundedCorners)
                    .placeholder(R.drawable.bg_color);

            Glide.with(context).asBitmap()
                    .apply(options)
                    .load(bean.getPath())
                    .thumbnail(0.1f)
                    .into(image);
        }
    }
}
