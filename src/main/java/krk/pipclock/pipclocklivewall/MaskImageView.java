/*
 * View that composites three bitmaps. The image is drawn into an offscreen layer around the view's
 * centre, shifted by a drag offset and scaled by a pinch zoom. The mask, stretched to the view,
 * then keeps only the image under its alpha, and the frame goes on top unmasked.
 * setMaskWithImageAndFrame resets offset and zoom, and touch changes them only after
 * setTransformation(true).
 */
package krk.pipclock.pipclocklivewall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Shows an image cut to a mask's alpha, with a frame drawn over it, all at the view's size. With
 * transformation on, a drag moves the image and a pinch zooms it inside the mask.
 */
public class MaskImageView extends View {
    private Bitmap image, mask, frame;
    private boolean transformation;
    /**
     * offsetX and offsetY are view pixels from the centre. zoom is a product of all pinch factors.
     * lastX and lastY hold the previous pointer position for drag deltas.
     */
    private float offsetX, offsetY, zoom = 1f, lastX, lastY;
    private final Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public MaskImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // DST_IN keeps what is already in the layer, scaled by the mask's alpha; the mask's
        // colours are not drawn.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Factors multiply across gestures, e.g. pinches of 1.5 then 2 give zoom 3; no
                // limit is applied.
                zoom *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        });
    }

    public void setMaskWithImageAndFrame(Bitmap image, Bitmap mask, Bitmap frame) {
        this.image = image;
        this.mask = mask;
        this.frame = frame;
        offsetX = offsetY = 0;
        zoom = 1f;
        invalidate();
    }

    public void setTransformation(boolean transformation) {
        this.transformation = transformation;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (image == null || mask == null) {
            return;
        }
        Rect bounds = new Rect(0, 0, getWidth(), getHeight());
        // The offscreen layer lets DST_IN cut only the image and not what lies behind the view;
        // restoreToCount composites it back.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        // save and restore limit the translate and scale to the image, so mask and frame are
        // stretched over the unmoved bounds.
        canvas.save();
        canvas.translate(getWidth() / 2f + offsetX, getHeight() / 2f + offsetY);
        canvas.scale(zoom, zoom);
        // Drawing at minus half its size puts the image's centre on the translated origin, i.e. at
        // the view centre plus the offset.
        canvas.drawBitmap(image, -image.getWidth() / 2f, -image.getHeight() / 2f, null);
        canvas.restore();
        canvas.drawBitmap(mask, null, bounds, maskPaint);
        canvas.restoreToCount(layer);
        // Drawn after the layer is restored, so the frame itself is not masked.
        if (frame != null) {
            canvas.drawBitmap(frame, null, bounds, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!transformation) {
            // Refusing ACTION_DOWN also means the view gets no later events of that gesture.
            return false;
        }
        // The detector sees every event first, so isInProgress is current when a move is judged.
        scaleDetector.onTouchEvent(event);
        int index = 0;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only a single finger with no pinch under way pans, by the distance moved since
                // the last event.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    offsetX += event.getX() - lastX;
                    offsetY += event.getY() - lastY;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Go on from the finger that stays, so the image does not jump.
                index = event.getActionIndex() == 0 ? 1 : 0;
                break;
        }
        // Every handled event, DOWN included, records a position, so the first MOVE measures from
        // where the finger landed.
        lastX = event.getX(index);
        lastY = event.getY(index);
        return true;
    }
}
