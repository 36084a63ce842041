// Stand-in for a video range seek bar view: a strip of clip frames with two draggable handles choosing [left, right].
package com.github.video.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.MediaMetadataRetriever;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class VideoRangeSeekBar extends View {
    public interface VideoRangeSeekBarListener {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        void onPlayProgressChanged(float progress);

        void didStartDragging();

        void didStopDragging();
    }

    private static final int FRAME_COUNT = 8;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final float handleWidth;
    private List<Bitmap> frames = new ArrayList<>();
    private VideoRangeSeekBarListener listener;
    private float left = 0f, right = 1f;
    private int dragging; // 0 none, 1 left handle, 2 right handle, 3 handles overlap (side chosen on first move)

    public VideoRangeSeekBar(Context context) {
        super(context);
        handleWidth = 6 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnVideoRangeSeekBarListener(VideoRangeSeekBarListener l) {
        listener = l;
    }

    // Reads FRAME_COUNT evenly spaced frames off the main thread, then shows them and dismisses the dialog.
    public void setVideoPath(final String path, final Dialog dialog) {
        new Thread(() -> {
            List<Bitmap> strip = new ArrayList<>();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                String d = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                long durationUs = (d == null ? 0L : Long.parseLong(d)) * 1000L;
                for (int i = 0; i < FRAME_COUNT; i++) {
                    // Middle of each of the equal slices of the clip.
                    Bitmap frame = retriever.getFrameAtTime(durationUs * (2 * i + 1) / (2 * FRAME_COUNT));
                    if (frame != null) strip.add(frame);
                }
            } catch (Exception e) {
                Log.w("VideoRangeSeekBar", "cannot read frames of " + path, e);
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
            post(() -> {
                frames = strip;
                invalidate();
                if (dialog != null) dialog.dismiss();
            });
        }, "seekbar-frames").start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        if (!frames.isEmpty()) {
            float cell = (float) w / frames.size();
            for (int i = 0; i < frames.size(); i++) {
                rect.set(i * cell, 0, (i + 1) * cell, h);
                canvas.drawBitmap(frames.get(i), null, rect, paint);
            }
        }
        float lx = left * w, rx = right * w;
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, lx, h, paint);
        canvas.drawRect(rx, 0, w, h, paint);
        // Handles sit inside the view even at the ends.
        paint.setColor(Color.WHITE);
        float lh = Math.min(lx, w - handleWidth), rh = Math.max(rx - handleWidth, 0);
        canvas.drawRect(lh, 0, lh + handleWidth, h, paint);
        canvas.drawRect(rh, 0, rh + handleWidth, h, paint);
        paint.setColor(Color.BLACK);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int w = getWidth();
        float x = w > 0 ? Math.max(0f, Math.min(1f, event.getX() / w)) : 0f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = left == right ? 3 : Math.abs(x - left) <= Math.abs(x - right) ? 1 : 2;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) listener.didStartDragging();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging == 3 && x != left) dragging = x < left ? 1 : 2;
                if (dragging == 1) {
                    left = Math.min(x, right);
                    invalidate();
                    if (listener != null) listener.onLeftProgressChanged(left);
                } else if (dragging == 2) {
                    right = Math.max(x, left);
                    invalidate();
                    if (listener != null) listener.onRightProgressChanged(right);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (listener != null) listener.didStopDragging();
                break;
        }
        return true;
    }
}
