/*
 * Builds one preview tile for a video attachment and appends it to a container. The tile's
 * background and text labels are hidden, and a looping VideoView is sized from the video's own
 * width and height. A still thumbnail of the same file waits hidden behind the video and is shown
 * only if playback reports an error. The caller's click and long-press listeners go on the whole
 * tile. An attachment marked selected fades in once, and its selected flag is cleared.
 */
package com.syvinor.shake.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.syvinor.shake.R;
import com.syvinor.shake.internal.view.ShakeTextView;
import com.syvinor.shake.internal.view.ViewUtils;
import com.syvinor.shake.presentation.ViewAnimations;

public class AttachmentViews {

    public static void addAttachment(Context context, FeedbackAttachment attachment, ViewGroup attachmentsContainer, View.OnClickListener onClick, View.OnLongClickListener onLongPress) {
        // The layout is inflated with a null parent, so it joins the container only at addView
        // below. The cast assumes the layout's root is a RelativeLayout.
        RelativeLayout view = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.shake_sdk_attachment_item, null);

        VideoView videoView = (VideoView) view.findViewById(R.id.videoAttachment);
        ImageView imageView = (ImageView) view.findViewById(R.id.attachment);
        ImageView border = (ImageView) view.findViewById(R.id.attachment_background);
        TextView typeView = (ShakeTextView) view.findViewById(R.id.attachment_type);
        TextView nameView = (ShakeTextView) view.findViewById(R.id.attachment_name);

        // ThumbnailUtils may return null for a file it cannot decode; the image view then simply
        // holds no bitmap.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(attachment.getPath(), MediaStore.Video.Thumbnails.MINI_KIND);

        // We don't need background and labels for video thumbnails
        border.setVisibility(View.INVISIBLE);
        typeView.setVisibility(View.INVISIBLE);
        nameView.setVisibility(View.INVISIBLE);

        // Set temporary bitmap thumbnail in case video player fails
        imageView.setImageBitmap(bitmap);
        // It stays hidden here; only the error listener below makes it visible.
        imageView.setVisibility(View.INVISIBLE);

        // 75 dp in pixels, for example 150 px at a density of 2.0; every video tile gets this
        // fixed width.
        float maxMediaWidth = ViewUtils.dpToPx(context, 75);

        MediaMetadataRetriever m = new MediaMetadataRetriever();
        int width;
        int height;
        try {
            m.setDataSource(attachment.getPath());
            // The metadata values arrive as strings; a parse failure propagates out of this method
            // after the finally block has released the retriever.
            width = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = Integer.parseInt(m.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            try { m.release(); } catch (java.io.IOException ignored) { } // declared to throw since API 29
        }

        // The height keeps the video's aspect ratio at the fixed width: a 1920x1080 video at 150
        // px wide gives 1080 * (150 / 1920) = 84.375, cast down to 84 px.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int) maxMediaWidth, (int) (height * (maxMediaWidth / width)));
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        // Try to show video player to preview attachment
        videoView.setVisibility(View.VISIBLE);
        videoView.setLayoutParams(layoutParams);
        videoView.invalidate();
        videoView.setVideoPath(attachment.getPath());
        // Playback starts at once with the path set just above; the tile does not need to be
        // attached to the container first.
        videoView.start();

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the preview loop for as long as the view lives.
                videoView.start();
            }
        });

        // In case video fails to start show still video thumbnail
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // GONE rather than INVISIBLE, so the failed video stops taking space and the
                // centred thumbnail shows in its place.
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                return false;
            }
        });

        // The labels are filled although they were hidden above, so only a visibility change is
        // needed to show them.
        typeView.setText(attachment.getExtension().toUpperCase());
        nameView.setText(attachment.getName());

        // Round edges of videos
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Outline clipping exists only from Lollipop (API 21), hence the version check; on
            // older devices the corners stay square.
            videoView.setClipToOutline(true);
            imageView.setClipToOutline(true);
            border.setClipToOutline(true);
        }

        attachmentsContainer.addView(view);

        // Set on click and on long click
        view.setOnClickListener(onClick);
        view.setOnLongClickListener(onLongPress);

        // Selection is one-shot: clearing the flag before the fade means only the first render
        // after selecting animates.
        if (attachment.isSelected()) {
            attachment.setSelected(false);
            ViewAnimations.fadeIn(view);
        }
    }
}
